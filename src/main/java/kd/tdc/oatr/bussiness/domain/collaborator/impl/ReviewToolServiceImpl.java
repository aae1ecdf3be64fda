/*
 * Rebuilds the evaluation item snapshot table of each activity's review tool from the activity's
 * dimension entries. For every activity it reloads the full activity, finds the tool linked to it
 * and gathers item ids with current names in dimension order. It then replaces the tool's
 * "entryentity_itemsnap" rows and saves the tool.
 */
package kd.tdc.oatr.bussiness.domain.collaborator.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;

/** 盘点工具服务实现 */
public class ReviewToolServiceImpl implements ReviewToolService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    @Override
    public void evaluationItemSnapshot(DynamicObject[] activities) {
        for (DynamicObject dataEntity : activities) {
            DynamicObject activity = ACTIVITY_HELPER.loadDynamicObject(dataEntity.getPkValue());
            DynamicObject tool = TOOL_HELPER.queryOne("entryentity_itemsnap",
                    new QFilter[]{new QFilter("reviewactivity", "=", dataEntity.getPkValue())});
            // An activity whose record or tool cannot be found is skipped without touching
            // anything.
            if (activity == null || tool == null) {
                continue;
            }
            // 评价项id -> 当前名称，按维度顺序去重
            Map<Long, String> items = new LinkedHashMap<>();
            for (DynamicObject dimension : activity.getDynamicObjectCollection("dimesionentry")) {
                // putIfAbsent keeps the first occurrence of an item shared by several dimensions;
                // e.g. an item in dimensions 1 and 3 yields one row at its first position.
                dimension.getDynamicObjectCollection("dimevaluation").forEach(item ->
                        items.putIfAbsent(item.getLong("fbasedataid_id"), item.getString("fbasedataid.name")));
            }
            DynamicObjectCollection snapshot = tool.getDynamicObjectCollection("entryentity_itemsnap");
            // Clearing first makes the snapshot a full replacement, so items no longer in any
            // dimension do not remain as stale rows.
            snapshot.clear();
            items.forEach((itemId, name) -> {
                DynamicObject row = snapshot.addNew();
                row.set("evaluationitem", itemId);
                row.set("itemname", name);
            });
            TOOL_HELPER.save(tool);
        }
    }
}
