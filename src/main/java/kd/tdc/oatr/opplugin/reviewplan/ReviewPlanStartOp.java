/*
 * Starts review plans. ReviewPlanStartValidator gates the operation, and
 * ReviewPlanBatchStartFormService handles the step before the transaction. Inside the transaction
 * every plan's planstatus becomes PlanStatusEnum.GOING and is saved through SaveServiceHelper.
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
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanStartValidator;

/**
 * 评估计划开始-服务操作
 */
public class ReviewPlanStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // No super call here; planstatus is appended to the given key list and the same list is
        // set back, so the status field is loaded for writing.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanStartValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchStartFormService startFormService = new ReviewPlanBatchStartFormService();
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Each entity reaching this step is set to GOING without reading its current status, and
        // the whole array is then saved in one call.
        Arrays.stream(dataEntities).forEach(dynamicObject -> dynamicObject.set("planstatus", PlanStatusEnum.GOING.getCode()));
        SaveServiceHelper.save(dataEntities);
    }
}
