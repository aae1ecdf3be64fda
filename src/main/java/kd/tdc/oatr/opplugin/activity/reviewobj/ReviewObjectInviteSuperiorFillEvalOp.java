/*
 * Invites superiors to fill in an evaluation questionnaire for selected review objects. The caller
 * passes a JSON map in the "op_pop_data" option variable, keyed by review object id, with a set of
 * Long ids for each key. Only entities whose id is a key in that map are used. Those entities are
 * used both when the questionnaires are generated inside the transaction and when messages are
 * sent after it. When the variable is absent, nothing is generated or sent, but collaboration data
 * is still recorded.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectInviteSuperiorFillQuestionValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

public class ReviewObjectInviteSuperiorFillEvalOp extends HRDataBaseOp {

    /**
     * Keeps only the entities whose id is a key of superiorMap. For example, with keys {101} and
     * entities 101 and 102, only 101 is returned; an empty map returns an empty array.
     */
    private static DynamicObject[] getSelectReviewObjs(DynamicObject[] dataEntities,
                                                       Map<Long, Set<Long>> superiorMap) {
        return Arrays.stream(dataEntities)
                .filter(obj -> superiorMap.containsKey(obj.getLong("id")))
                .toArray(DynamicObject[]::new);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewactivity");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("supereval");
        // "reviewgroup" is listed twice; the duplicate is kept.
        e.getFieldKeys().add("reviewgroup");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectInviteSuperiorFillQuestionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);

        String opPopData = getOption().getVariableValue("op_pop_data", null);
        // With no popup data the whole generation step is skipped, and no error is raised.
        if (opPopData != null) {
            // The map is parsed here and parsed again in afterExecuteOperationTransaction, because
            // nothing is stored between the two phases.
            Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData,
                    new TypeReference<Map<Long, Set<Long>>>() {
                    });

            //选择的上级评价 参评对象
            DynamicObject[] reviewObjs = getSelectReviewObjs(
                    beginOperationTransactionArgs.getDataEntities(),
                    superiorMap);

            String activityIdStr = getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);

            ReviewActivityApplicationService service = new ReviewActivityApplicationService();
            //生成上级评价问卷
            service.inviteSuperiorFillQuestion(reviewObjs, superiorMap, activityId, getOption());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String activityId = getOption().getVariableValue("reviewactivity");

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // Runs whether or not op_pop_data was supplied; Long.parseLong throws if the activity
        // variable is missing.
        service.recordCollaborationBusinessData(Long.parseLong(activityId));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // The base method is not called here. The filter is rebuilt from the same option, so the
        // messages go to the same objects that were used for generation.
        String opPopData = getOption().getVariableValue("op_pop_data", null);
        if (opPopData != null) {
            Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData,
                    new TypeReference<Map<Long, Set<Long>>>() {
                    });

            DynamicObject[] reviewObjs = getSelectReviewObjs(
                    e.getDataEntities(),
                    superiorMap);

            String activityIdStr = getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);
            //发送参评问卷
            new ReviewQuestionService().sendSuperiorQuestionMessage(reviewObjs, superiorMap, activityId,
                    getOption());
        }
    }


}
