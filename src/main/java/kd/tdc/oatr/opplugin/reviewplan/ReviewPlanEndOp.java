/*
 * Ends review plans. ReviewPlanEndValidator gates the operation, and ReviewPlanBatchEndFormService
 * handles the step before the transaction. Inside the transaction every plan's planstatus becomes
 * PlanStatusEnum.END and is saved through SaveServiceHelper.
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
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchEndFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanEndValidator;

/**
 * @Description 评估计划-结束
 */
public class ReviewPlanEndOp extends HRDataBaseOp {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // No super call here; planstatus is appended to the given key list, which is set back so
        // the field the transaction writes is loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanEndValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchEndFormService endFormService = new ReviewPlanBatchEndFormService();
        endFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Every entity handed to this step is set to END with no check of its current status here,
        // then all are saved in one call.
        Arrays.stream(dataEntities).forEach(dynamicObject -> dynamicObject.set("planstatus", PlanStatusEnum.END.getCode()));
        SaveServiceHelper.save(dataEntities);
    }
}
