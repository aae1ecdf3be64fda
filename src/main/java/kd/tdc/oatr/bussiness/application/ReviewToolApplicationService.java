/*
 * Maintains which review groups each review tool entry applies to, with inner and outer entries
 * that each hold a multi-select of groups. The update methods take a map from tool entry id to
 * group id to use flag, and they add or remove groups to match. deleteRelReviewGroup strips the
 * given groups from every entry. Every path scans all tools and saves only the tools it changed.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 盘点工具应用服务 */
public class ReviewToolApplicationService {

    private static final HRBaseServiceHelper TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    /** 工具分录id -> 盘点组id -> 是否使用 */
    public void updateReviewInnerTool(Map<Long, Map<Long, Boolean>> groupOfInnerTool) {
        updateTool("entryentity_inner", "inner_reviewgroup", groupOfInnerTool);
    }

    public void updateReviewOuterTool(Map<Long, Map<Long, Boolean>> groupOfOuterTool) {
        updateTool("entryentity_outer", "outer_reviewgroup", groupOfOuterTool);
    }

    /** 从所有工具分录中移除盘点组 */
    public void deleteRelReviewGroup(List<Long> groupIds) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject tool : TOOL_HELPER.query("id,entryentity_inner,entryentity_outer", null)) {
            boolean change = false;
            for (DynamicObject entry : tool.getDynamicObjectCollection("entryentity_inner")) {
                // removeIf reports whether it removed anything, and |= keeps change true once any
                // entry has lost a group.
                change |= entry.getDynamicObjectCollection("inner_reviewgroup").removeIf(row -> groupIds.contains(row.getLong("fbasedataid_id")));
            }
            for (DynamicObject entry : tool.getDynamicObjectCollection("entryentity_outer")) {
                change |= entry.getDynamicObjectCollection("outer_reviewgroup").removeIf(row -> groupIds.contains(row.getLong("fbasedataid_id")));
            }
            if (change) {
                changed.add(tool);
            }
        }
        // Only tools that lost a group are saved, and an empty array is passed when none did.
        TOOL_HELPER.save(changed.toArray(new DynamicObject[0]));
    }

    /** 按使用标识在工具分录的盘点组中加入或移除盘点组 */
    private void updateTool(String entryName, String groupField, Map<Long, Map<Long, Boolean>> groupOfTool) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject tool : TOOL_HELPER.query("id," + entryName, null)) {
            boolean change = false;
            for (DynamicObject entry : tool.getDynamicObjectCollection(entryName)) {
                // Entries whose id is not in the map are left unchanged.
                Map<Long, Boolean> groupUse = groupOfTool.get(entry.getLong("id"));
                if (groupUse == null) {
                    continue;
                }
                DynamicObjectCollection groups = entry.getDynamicObjectCollection(groupField);
                for (Map.Entry<Long, Boolean> use : groupUse.entrySet()) {
                    // Group rows are matched on fbasedataid_id, and the Long key is unboxed for
                    // the comparison.
                    boolean has = groups.stream().anyMatch(row -> row.getLong("fbasedataid_id") == use.getKey());
                    // A true flag adds the group if it is missing, and false or null removes it if
                    // it is present. For example, {G1:true,G2:false} on an entry holding [G2]
                    // leaves [G1].
                    if (Boolean.TRUE.equals(use.getValue()) && !has) {
                        groups.addNew().set("fbasedataid", use.getKey());
                        change = true;
                    } else if (!Boolean.TRUE.equals(use.getValue()) && has) {
                        groups.removeIf(row -> row.getLong("fbasedataid_id") == use.getKey());
                        change = true;
                    }
                }
            }
            if (change) {
                changed.add(tool);
            }
        }
        TOOL_HELPER.save(changed.toArray(new DynamicObject[0]));
    }
}
