// Stand-in of the host platform (not its code): saves rows of any entity.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        return Arrays.stream(rows).map(Store::save).toArray();
    }
}
