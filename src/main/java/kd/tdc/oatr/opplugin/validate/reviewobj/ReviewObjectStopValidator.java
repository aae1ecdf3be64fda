/*
 * Checks stopping evaluation of a review object with two separate tests. The object's activity,
 * read through the reviewactivity.activitystatus path, must be in progress. The object's
 * reviewstatus must be one of the two in-progress codes, unchecked or checked. A failing object
 * can receive both messages.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/** 盘点对象停评校验：活动进行中，对象为进行中（未校准或已校准） */
public class ReviewObjectStopValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // The dotted property path reads the status from the referenced activity without
            // loading it separately.
            if (!HRStringUtils.equals(dataEntity.getString("reviewactivity.activitystatus"), ActivityStatusEnum.GOING.getCode())) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”，才能停评盘点对象。",
                        "ReviewObjectStopValidator_0", "tdc-oatr-opplugin", new Object[0]));
            }
            String reviewStatus = dataEntity.getString("reviewstatus");
            // Both codes are the receivers of equals, so a null reviewstatus matches neither and
            // is refused.
            if (!ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewStatus)
                    && !ObjectStatusEnum.GOING_CHECK.getCode().equals(reviewStatus)) {
                // The localized text holds a %s that String.format fills with the object's name,
                // so each error identifies the object.
                this.addErrorMessage(extendedData, String.format(ResManager.loadKDString("“%s”不在盘点中，无法停评。",
                        "ReviewObjectStopValidator_1", "tdc-oatr-opplugin", new Object[0]), dataEntity.getString("name")));
            }
        }
    }
}
