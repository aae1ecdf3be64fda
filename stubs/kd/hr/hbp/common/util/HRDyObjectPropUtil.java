// Stand-in of the host platform (not its code).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {
    public static long getId(DynamicObject dynamicObject) {
        return dynamicObject.getLong("id");
    }
}
