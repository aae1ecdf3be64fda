/*
 * Validates moving review objects into another review group. The target group id comes from the
 * after_reviewgroup option and the activity from reviewactivity. Both are parsed and looked up
 * once before the loop, so target-group existence and activity state are shared by all records. An
 * existing record can collect several errors: a missing target group, already being in that group,
 * and an activity that is not in progress. A record that no longer exists gets only the not-found
 * message.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * 盘点对象操作，移组校验
 *
 */
public class ReviewObjectChangeGroupValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    @Override
    public void validate() {
        super.validate();
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
        // Both option values must be numeric ids; Long.parseLong throws on null or other text,
        // which stops validation for the whole batch.
        long afterGroupId = Long.parseLong(afterReviewGroup);
        boolean exists = reviewGroupService.isExists(afterGroupId);
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);
        Map<Long, Boolean> dataExistMap = this.getDataExistMap(this.getDataEntities());
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 校验数据是否存在
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            // This is the record's current group, which is compared with the target below. For
            // example, a record in group 100 with target 100 triggers the already-joined error.
            long reviewGroupId = dataEntity.getLong("reviewgroup.id");

            // 检查要移入的盘点组是否存在
            if (!exists) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点组已不存在，无法继续操作，请刷新页面。", "ReviewObjectChangeGroupValidator_1", "tdc-oatr-opplugin", new Object[0]));
            }

            // 检查该员工是不是已经在该组了
            if (afterGroupId == reviewGroupId) {
                String objName = dataEntity.getString("name");
                String groupName = dataEntity.getString("reviewgroup.name");
                // The template takes the object's name, then its current group name. Since the
                // current group equals the target here, that is also the target group's name.
                this.addErrorMessage(extendedData, String.format(ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。", "ReviewObjectChangeGroupValidator_0", "tdc-oatr-opplugin", new Object[0]), objName, groupName));
            }

            if (!reviewActivityIng) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能修改盘点组。", "ReviewObjectChangeGroupValidator_2", "tdc-oatr-opplugin", new Object[0]));
            }

        }
    }
}
