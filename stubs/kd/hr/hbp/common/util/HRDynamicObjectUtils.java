// Stand-in of the host platform (not its code).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** Copies every value, entry rows deeply, from one row to another. */
    public static void copy(DynamicObject source, DynamicObject target) {
        target.getValues().putAll(source.copy().getValues());
    }
}
