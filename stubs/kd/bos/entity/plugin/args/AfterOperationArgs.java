// Stand-in of the host platform (not its code).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
