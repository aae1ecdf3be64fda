// Stand-in of the host platform (not its code): permission grants are rows of entity permgrant (user, permitem, org or allorgs).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String bizAppId, String entity, String permItem) {
        List<DynamicObject> grants = Store.query("permgrant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("permitem", "=", permItem)});
        return new HasPermOrgResult(grants.stream().anyMatch(grant -> grant.getBoolean("allorgs")),
                grants.stream().map(grant -> grant.getLong("org")).collect(Collectors.toList()));
    }
}
