/*
 * Validates completing review activities. All activity ids are gathered first, so ongoing
 * calibration sessions are fetched in one query and grouped by activity id. Each entity must then
 * be in the going status and must have no entry in that map. A failed status check skips the
 * session check for that entity.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class ReviewActivityEndValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        CalibrateSessionQueryService calibrateSessionQueryService = new CalibrateSessionQueryService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Null or empty input returns before the query, so no lookup runs with an empty id list.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Long> reviewActivityIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Only sessions in the going status are returned, keyed by their reviewactivity reference,
        // so a key that is present means the activity still has a running session.
        Map<Long, List<DynamicObject>> calibrateSessionMap = calibrateSessionQueryService.getCalibrateSessionByActivityIds(reviewActivityIds, CalibrateSessionStatusEnum.GOING.getCode(), "reviewactivity");

        Arrays.stream(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String activityStatus = dataEntity.getString("activitystatus");
            if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("仅可完成状态为“进行中”的盘点活动。", "ReviewActivityEndValidator_0", "tdc-oatr-opplugin"));
                // Returning from the lambda ends work only for this entity; the stream goes on to
                // the next one.
                return;
            }

            // A present key alone raises the error, whatever the number of sessions under it.
            if (calibrateSessionMap.containsKey(dataEntity.getLong("id"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("盘点活动下所有校准会均为“待启动、已完成”才能完成盘点活动。", "ReviewActivityEndValidator_1", "tdc-oatr-opplugin"));
            }
        });
    }
}
