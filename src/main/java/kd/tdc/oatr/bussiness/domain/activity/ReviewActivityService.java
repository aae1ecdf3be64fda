/*
 * Loads and saves review activities and stores, for each activity, a JSON snapshot of the
 * administrative org tree. The tree covers the orgs of the activity's joined review objects and
 * all their ancestors. The snapshot is a flat list of id and parent id pairs, built by walking
 * each object's org upward.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.common.utils.JsonUtils;

/** 盘点活动领域服务 */
public class ReviewActivityService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    public DynamicObject getReviewActivity(long id) {
        return ACTIVITY_HELPER.loadDynamicObject(id);
    }

    public void save(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }

    /** 快照已加入盘点对象的行政组织树（含所有上级） */
    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("adminorg");
        for (Long activityId : activityIds) {
            DynamicObject activity = getReviewActivity(activityId);
            // Ids with no stored activity are skipped.
            if (activity == null) {
                continue;
            }
            DynamicObject[] objects = new ReviewObjectService().listJoinedReviewObjects(activityId);
            // 组织id -> 上级组织id，逐级向上补齐
            Map<Long, Long> orgParents = new LinkedHashMap<>();
            for (DynamicObject object : objects) {
                long orgId = object.getLong("adminorg");
                // The walk stops at parent 0 or at an org already recorded, so each org is loaded
                // at most once per activity. For example, objects in D1 and D2, both under C under
                // R, record D1, C and R, then only D2.
                while (orgId != 0L && !orgParents.containsKey(orgId)) {
                    DynamicObject org = orgHelper.loadDynamicObject(orgId);
                    // An org that cannot be loaded is recorded with parent 0, which ends the walk.
                    long parentId = org == null ? 0L : org.getLong("parent");
                    orgParents.put(orgId, parentId);
                    orgId = parentId;
                }
            }
            List<Map<String, Long>> tree = new ArrayList<>(orgParents.size());
            // LinkedHashMap keeps the pairs in discovery order, and an object with org 0 adds
            // nothing.
            orgParents.forEach((id, parentId) -> tree.add(ImmutableMap.of("id", id, "parentid", parentId)));
            activity.set("objorgtree_tag", JsonUtils.toString(tree));
            // Each activity is saved as soon as its tree is built.
            ACTIVITY_HELPER.save(activity);
        }
    }
}
