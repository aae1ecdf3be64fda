// Stand-in of the host platform (not its code).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {
    public RollbackOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
