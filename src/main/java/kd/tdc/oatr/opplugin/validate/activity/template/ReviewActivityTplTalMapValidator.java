/*
 * Checks every talent map row of the activity template. A row missing its grid template or either
 * axis gets a "fill in" error. A complete row whose two axes are equal gets a "must differ" error.
 * Messages carry the 1-based row number, and an empty talentmapentry yields no error.
 */
package kd.tdc.oatr.opplugin.validate.activity.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/** 人才地图配置校验：宫格模板与横纵轴必填且横纵轴不同 */
public class ReviewActivityTplTalMapValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection talentMaps = dataEntity.getDataEntity().getDynamicObjectCollection("talentmapentry");
            // The index drives the row number in the message, so the loop counts by position
            // instead of iterating the collection.
            for (int i = 0; i < talentMaps.size(); i++) {
                DynamicObject talentMap = talentMaps.get(i);
                String xAxis = talentMap.getString("xaxisdim");
                String yAxis = talentMap.getString("yaxisdim");
                // Any one of the three fields being empty is enough to report the row.
                if (HRStringUtils.isEmpty(talentMap.getString("gridtemplate")) || HRStringUtils.isEmpty(xAxis)
                        || HRStringUtils.isEmpty(yAxis)) {
                    // i + 1 turns the 0-based index into the row number users see: the first row,
                    // index 0, reports as row 1.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("人才地图第{0}行：请填写宫格模板、横轴维度与纵轴维度。",
                            "ReviewActivityTplTalMapValidator_0", "tdc-oatr-opplugin", String.valueOf(i + 1)));
                } else if (HRStringUtils.equals(xAxis, yAxis)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("人才地图第{0}行：横轴维度与纵轴维度不能相同。",
                            "ReviewActivityTplTalMapValidator_1", "tdc-oatr-opplugin", String.valueOf(i + 1)));
                }
            }
        }
    }
}
