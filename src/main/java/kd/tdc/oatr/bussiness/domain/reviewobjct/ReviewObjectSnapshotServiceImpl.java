/*
 * Copies name, administrative organization, position and job from each joined review object's
 * talent file onto the object itself, for all objects of the given activities. All objects are
 * then saved together. Objects with status UN_IN are left out of the query and so are not touched.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/** 盘点对象快照服务实现 */
public class ReviewObjectSnapshotServiceImpl implements ReviewObjectSnapshotService {

    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper("oatr_reviewobject");
        Object[] activityIds = Arrays.stream(activities).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] objects = objectHelper.query("talentfile,name,adminorg,position,job", new QFilter[]{
                new QFilter("reviewactivity", "in", activityIds),
                new QFilter("reviewstatus", "!=", ObjectStatusEnum.UN_IN.getCode())});
        for (DynamicObject object : objects) {
            DynamicObject talentFile = object.getDynamicObject("talentfile");
            // An object without a talent file keeps its current values but is still passed to the
            // save call.
            if (talentFile != null) {
                // The four field names are the same on both records, so one loop copies them all.
                for (String field : new String[]{"name", "adminorg", "position", "job"}) {
                    object.set(field, talentFile.get(field));
                }
            }
        }
        objectHelper.save(objects);
    }
}
