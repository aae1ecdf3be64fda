// Stand-in of the host platform (not its code): the start of the transaction, which may cancel the host's own action.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
