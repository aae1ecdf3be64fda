/*
 * Cancels a multi-record operation until it is confirmed: if more than one record is being
 * processed and the option lacks the 'batchconfirm' variable, the operation is cancelled with a
 * message giving the record count.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** 批量操作确认服务基类：未确认的批量操作先取消并返回待处理条数 */
public abstract class AbstractBatchConfirmFormService {

    public void cancelOpBeforeExecuteOperationTransaction(BeforeOperationArgs args,
            AbstractOperationServicePlugIn plugin) {
        int size = args.getDataEntities().length;
        // A single record always proceeds. For example, 5 records without the variable are
        // cancelled with 5 in the message, while the same records with the variable set proceed.
        if (size > 1 && !plugin.getOption().containsVariable("batchconfirm")) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("本次将处理{0}条数据，确认后继续执行。",
                    "AbstractBatchConfirmFormService_0", "tdc-oatr-business", String.valueOf(size)));
        }
    }
}
