/*
 * Applies signed increments to the stored "activitynum" count of referenced records. Each map key
 * is reloaded by primary key, its delta is added and the record is saved. The shared static
 * routine takes the helper as a parameter, so the template method passes the template helper and
 * other services can pass their own.
 */
package kd.tdc.oatr.bussiness.domain.activitytpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 盘点活动模板领域服务 */
public class ReviewActivityTemplateService {

    private static final HRBaseServiceHelper TPL_HELPER = new HRBaseServiceHelper("oatr_activitytpl");

    /** 按增量更新模板被引用数 */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> numOfRef) {
        addActivityNum(TPL_HELPER, numOfRef);
    }

    /** 按增量更新被引用数（活动数） */
    public static void addActivityNum(HRBaseServiceHelper helper, Map<DynamicObject, Integer> numOfRef) {
        numOfRef.forEach((ref, delta) -> {
            DynamicObject stored = helper.loadDynamicObject(ref.getPkValue());
            // Records that no longer load and zero deltas are skipped, so no save happens for
            // them; e.g. a stored count of 5 with delta -2 is saved as 3.
            if (stored != null && delta != 0) {
                stored.set("activitynum", stored.getInt("activitynum") + delta);
                helper.save(stored);
            }
        });
    }
}
