/*
 * Queries review group records of the "oatr_reviewgroup" entity. It checks existence by id, lists
 * one activity's groups with their counters and entry rows, and maps group ids to the collaborator
 * ids in their entries.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 盘点组领域服务 */
public class ReviewGroupService {

    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    public boolean isExists(long groupId) {
        return GROUP_HELPER.isExists(groupId);
    }

    /** 活动下的盘点组 */
    public DynamicObject[] listReviewGroupByCollId(long activityId) {
        return GROUP_HELPER.query("id,reviewobjnum,evalnum,calibratenum,entryentity", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    /** 盘点组id -> 协同人用户id */
    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> groupIds) {
        DynamicObject[] groups = GROUP_HELPER.query("id,entryentity.collaborator", new QFilter[]{new QFilter("id", "in", groupIds)});
        // Ids with no stored group are absent from the map. Each list keeps entry order and is not
        // deduplicated, so a collaborator listed twice in one group appears twice.
        return Arrays.stream(groups).collect(Collectors.toMap(group -> group.getLong("id"),
                group -> group.getDynamicObjectCollection("entryentity").stream()
                        .map(row -> row.getLong("collaborator")).collect(Collectors.toList())));
    }
}
