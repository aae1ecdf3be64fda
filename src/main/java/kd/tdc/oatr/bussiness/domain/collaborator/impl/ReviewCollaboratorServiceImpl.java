/*
 * Snapshots collaborator names into review group entries and recounts an activity's distinct
 * collaborators. The snapshot copies each entry's referenced collaborator name into
 * "collaboratorname" for every group of the given activities, then saves all groups in one call.
 * The count reads groups through ReviewGroupService and writes the result onto the activity
 * record.
 */
package kd.tdc.oatr.bussiness.domain.collaborator.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;

/** 盘点协同人服务实现 */
public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {

    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        Object[] activityIds = Arrays.stream(activities).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] groups = groupHelper.query("entryentity.collaborator,entryentity.collaboratorname",
                new QFilter[]{new QFilter("reviewactivity", "in", activityIds)});
        for (DynamicObject group : groups) {
            // Each entry keeps the name as read at this moment; a later rename of the referenced
            // collaborator shows up only when this runs again.
            group.getDynamicObjectCollection("entryentity")
                    .forEach(row -> row.set("collaboratorname", row.getString("collaborator.name")));
        }
        groupHelper.save(groups);
    }

    @Override
    public void updateActivityCollaboratorNum(long activityId) {
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = activityHelper.loadDynamicObject(activityId);
        // A missing activity leaves nothing to update, so the method returns without saving.
        if (activity == null) {
            return;
        }
        // Id 0 is filtered out and repeats across groups count once; e.g. groups with
        // collaborators {7, 9} and {9, 0} give 2.
        long num = Arrays.stream(new ReviewGroupService().listReviewGroupByCollId(activityId))
                .flatMap(group -> group.getDynamicObjectCollection("entryentity").stream())
                .map(row -> row.getLong("collaborator")).filter(id -> id != 0L).distinct().count();
        activity.set("collaboratornum", num);
        activityHelper.save(activity);
    }
}
