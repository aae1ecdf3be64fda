/*
 * Stops review plans. ReviewPlanStopValidator gates the operation, and
 * ReviewPlanBatchStopFormService handles the step before the transaction. Inside the transaction
 * every plan's planstatus becomes PlanStatusEnum.STOP and is saved through SaveServiceHelper.
 */
package kd.tdc.oatr.opplugin.reviewplan;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStopFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanStopValidator;

/**
 * 停止评估计划-操作服务
 */
public class ReviewPlanStopOp extends HRDataBaseOp {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // No super call here; planstatus is added to the received key list, which is set back so
        // the field written below is loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanStopValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchStopFormService stopFormService = new ReviewPlanBatchStopFormService();
        stopFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Every entity handed to this step is set to STOP without checking its current status
        // here, then the array is saved in a single call.
        Arrays.stream(dataEntities).forEach(dynamicObject -> dynamicObject.set("planstatus", PlanStatusEnum.STOP.getCode()));
        SaveServiceHelper.save(dataEntities);
    }
}
