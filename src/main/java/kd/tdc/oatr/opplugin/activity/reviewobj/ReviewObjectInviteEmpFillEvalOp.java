/*
 * Invites the selected review objects to fill in a self-evaluation questionnaire. Validators check
 * review-group permission and whether the invitation is allowed. The transaction generates the
 * questionnaires for the activity whose id is passed in the "reviewactivity" option variable. The
 * same id is used afterwards to record collaboration data. Questionnaire messages are sent only
 * after the transaction has finished.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectInviteEmpFillQuestionValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

public class ReviewObjectInviteEmpFillEvalOp extends HRDataBaseOp{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The key "reviewgroup" is added twice. Duplicates in the field list are kept as given.
        e.getFieldKeys().add("reviewactivity");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("talentfile");
        e.getFieldKeys().add("user");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("reviewgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectInviteEmpFillQuestionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        // The activity id comes from the operation option, not from the entities. Long.parseLong
        // throws NumberFormatException when the variable is missing or not numeric, which fails
        // the operation.
        String activityIdStr = getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();

        //生成 员工自评问卷
        service.inviteEmpFillQuestion(dataEntities, activityId, getOption());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String activityId = getOption().getVariableValue("reviewactivity");

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // Parses the same option variable again, so a missing value fails here as well.
        service.recordCollaborationBusinessData(Long.parseLong(activityId));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //发送参评问卷的消息
        new ReviewQuestionService().sendEmpQuestionMessage(e.getDataEntities(), getOption());
    }
}
