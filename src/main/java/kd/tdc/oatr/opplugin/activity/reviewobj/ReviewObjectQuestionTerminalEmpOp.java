/*
 * Terminates employee self-evaluation questionnaires. An inline validator rejects any
 * questionnaire whose status is not "A". The transaction sets each one to "C" and stores a
 * localized termination note. The note is read from a JSON map in the "op_pop_data" option
 * variable. The questionnaires are saved first, and then their messages are retracted.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.common.utils.JsonUtils;

public class ReviewObjectQuestionTerminalEmpOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evalstatus");
        e.getFieldKeys().add("terminatedesc");
        // messageid is loaded so retractMessage can find the message sent for each questionnaire.
        e.getFieldKeys().add("messageid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    String evalStatus = dataEntity.getDataEntity().getString("evalstatus");

                    //待提交才能终止
                    if (!"A".equals(evalStatus)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("问卷状态是“待提交”才能终止。",
                                        "ReviewObjectQuestionTerminalEmpOp_0", "tdc-oatr-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // The termination note supplied by the caller, expected as a JSON object.
        String terminateDesc = getOption().getVariableValue("op_pop_data", null);

        // Built once and assigned to every questionnaire in the batch.
        LocaleString localeString = getTerminateLocalString(terminateDesc);

        for (DynamicObject dataEntity : dataEntities) {
            // Only entities that passed the validator reach this point, so every change here is
            // from "A" to "C".
            dataEntity.set("evalstatus", "C");
            dataEntity.set("terminatedesc", localeString);
        }
        //保存问卷
        new ReviewEmpEvalQueryService().save(dataEntities);
        //撤回消息
        new ReviewEmpEvalQueryService().retractMessage(dataEntities);
    }

    private LocaleString getTerminateLocalString(String localString) {
        // Parses JSON such as {"zh_CN":"text"} into a map from locale code to text, which
        // LocaleString.fromMap turns into one localized value.
        Map<String, String> terminateDescMap = JsonUtils.toObject(localString,
                new TypeReference<Map<String, String>>() {
                });
        return LocaleString.fromMap(terminateDescMap);
    }
}
