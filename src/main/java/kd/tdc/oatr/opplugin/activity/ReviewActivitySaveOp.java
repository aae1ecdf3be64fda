/*
 * Saves review activities and adds validators for the talent-map template and the creating org.
 * Inside the transaction, each activity is passed to the application service together with this
 * operation's option. At the end of the transaction, review objects are refreshed from the first
 * data entity. On rollback, reference-count deltas stored in the option as Base64-serialised maps
 * are negated. They are then sent back to the template and plan services so the earlier changes
 * are reversed.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityCreateOrgValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 保存盘点活动
 */
public class ReviewActivitySaveOp extends HRDataBaseOp {
    private static final Log log = LogFactory.getLog(ReviewActivitySaveOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only createorg is added to the fields the base operation already loads.
        fieldKeys.addAll(Lists.newArrayList("createorg"));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplTalMapValidator());
        // This runs after the base validators and the talent-map template validator.
        e.addValidator(new ReviewActivityCreateOrgValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The operation's option is passed to the service. rollbackOperation later reads its
            // update_num_flag variables from that same option instance.
            service.saveReviewActivity(dataEntity, this.getOption());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 更新被盘点对象信息
        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // Only element 0 of the data entities is passed to the service.
        DynamicObject dataEntity = e.getDataEntities()[0];
        service.updateReviewObjMapBeforePos(dataEntity);
    }

    /**
     * 回滚操作：恢复活动模板与盘点方案的被引用数
     *
     * @param e 单据操作回滚事件
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // 回滚已更新的活动模板与盘点方案的被引用数
        OperateOption option = this.getOption();
        // When this variable is absent, template reference counts are left untouched on rollback.
        if (option.containsVariable("update_num_flagactivitytemplate")) {
            String variableValue = option.getVariableValue("update_num_flagactivitytemplate");

            // The Base64 string is deserialised back into the template-to-delta map.
            @SuppressWarnings("unchecked") final Map<DynamicObject, Integer> activityTplNumOfRef = (Map<DynamicObject, Integer>) SerializationUtils.deSerializeFromBase64(variableValue);

            // 活动模板被引用次数加上本次活动引用的模板数，需要回滚，恢复原数据
            final Map<DynamicObject, Integer> activityTplNumOfRefRollBack = Maps.newHashMapWithExpectedSize(activityTplNumOfRef.size());
            // Each delta is negated to undo it. For example, a template recorded with +1 is sent
            // -1, which cancels that increment.
            activityTplNumOfRef.forEach((key, val) -> {
                activityTplNumOfRefRollBack.put(key, -val);
            });

            ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
            reviewActivityTplService.updateTemplateActivityNumOfRef(activityTplNumOfRefRollBack);
        }
        // Plan counts are undone the same way under their own variable, so either side can be
        // rolled back without the other.
        if (option.containsVariable("update_num_flagreviewplan")) {
            String variableValue = option.getVariableValue("update_num_flagreviewplan");

            @SuppressWarnings("unchecked") final Map<DynamicObject, Integer> planNumOfRef = (Map<DynamicObject, Integer>) SerializationUtils.deSerializeFromBase64(variableValue);

            // 盘点方案被引用次数加上本次活动引用的方案数，需要回滚，恢复原数据
            final Map<DynamicObject, Integer> planNumOfRefRollBack = Maps.newHashMapWithExpectedSize(planNumOfRef.size());
            planNumOfRef.forEach((key, val) -> {
                planNumOfRefRollBack.put(key, -val);
            });

            // The negated plan deltas go through the same update method used to apply them, so the
            // counts move back by the same amounts.
            ReviewPlanService reviewPlanService = new ReviewPlanService();
            reviewPlanService.updatePlanActivityNumOfRef(planNumOfRefRollBack);
        }
    }
}
