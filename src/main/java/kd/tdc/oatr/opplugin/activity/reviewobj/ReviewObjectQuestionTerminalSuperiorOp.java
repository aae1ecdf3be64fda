/*
 * Ends superior questionnaires that are still pending. The validator rejects any record whose
 * evalstatus is not "A". The transaction then gives every remaining record status "C" and one
 * shared termination description, saves them through ReviewSuperiorEvalQueryService, and passes
 * the same entities to ReviewEmpEvalQueryService.retractMessage. The description arrives as JSON
 * text in the "op_pop_data" option variable and is turned into a LocaleString once, before the
 * loop.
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
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * @Description 上级问卷 终止
 */
public class ReviewObjectQuestionTerminalSuperiorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // evalstatus is read by the validator and overwritten in the transaction, terminatedesc is
        // written there, and messageid is loaded so the entities handed to retractMessage carry
        // it.
        e.getFieldKeys().add("evalstatus");
        e.getFieldKeys().add("terminatedesc");
        e.getFieldKeys().add("messageid");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dycDataEntity = dataEntity.getDataEntity();
                    //问卷状态需要是待提交才能终止
                    String evalStatus = dycDataEntity.getString("evalstatus");
                    // A null status also fails this equals check, so only an exact "A" lets the
                    // record be terminated.
                    if (!"A".equals(evalStatus)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("问卷状态是“待提交”才能终止。", "ReviewObjectQuestionTerminalEmpOp_0", "tdc-oatr-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewSuperiorEvalQueryService service = new ReviewSuperiorEvalQueryService();
        ReviewEmpEvalQueryService empService = new ReviewEmpEvalQueryService();


        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        String terminateDesc = this.getOption().getVariableValue("op_pop_data", null);

        // Parsed once outside the loop, so every terminated record receives the same LocaleString
        // instance.
        LocaleString localeString = getTerminateLocalString(terminateDesc);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("evalstatus", "C");

            dataEntity.set("terminatedesc", localeString);
        }
        // The save comes before retractMessage, so status "C" and the description are written in
        // this transaction before the retraction step runs.
        service.save(dataEntities);
        //调用反调取方法
        empService.retractMessage(dataEntities);
    }

    private LocaleString getTerminateLocalString(String localString) {
        // Expects a JSON object keyed by locale, for example {"zh_CN":"...","en_US":"..."}, which
        // LocaleString.fromMap turns into one text per language.
        Map<String, String> terminateDescMap = JsonUtils.toObject(localString, new TypeReference<Map<String, String>>() {
        });
        return LocaleString.fromMap(terminateDescMap);
    }
}
