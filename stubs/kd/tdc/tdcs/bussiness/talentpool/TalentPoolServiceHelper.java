// Stand-in of the host platform (not its code) of the talent-pool service: pool members are rows of entity poolmember.
package kd.tdc.tdcs.bussiness.talentpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class TalentPoolServiceHelper {

    /** Puts the employee into the pool; returns null, or why it failed. */
    public static String addToPool(long employeeId, long poolId) {
        if (Store.load("talentpool", poolId) == null) {
            return "储备池不存在";
        }
        if (!Store.query("poolmember", new QFilter[]{new QFilter("employee", "=", employeeId),
                new QFilter("talentpool", "=", poolId)}).isEmpty()) {
            return "该员工已在储备池中";
        }
        DynamicObject member = new DynamicObject(EntityMetadataCache.getDataEntityType("poolmember"));
        member.set("employee", employeeId);
        member.set("talentpool", poolId);
        Store.save(member);
        return null;
    }
}
