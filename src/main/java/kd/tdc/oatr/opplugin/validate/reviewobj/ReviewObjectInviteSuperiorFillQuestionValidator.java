/*
 * Validates inviting superiors to fill the superior questionnaire for the selected review objects.
 * Checks run only when the pop_submit variable is present. The op_pop_data variable carries JSON
 * mapping each review object id to the selected superior evaluator ids. During validation,
 * superiors already filling a questionnaire are removed from that map. The pruned map is then
 * written back to op_pop_data, so later steps see only the remaining superiors.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 盘点对象操作，邀请上级填写问卷校验【上级评价】
 *
 */
public class ReviewObjectInviteSuperiorFillQuestionValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    /**
     * Uses the same grouping as the employee invitation, except that only questionnaire id 1020 is
     * added. Groups without that questionnaire map to an empty set and fail the no-questionnaire
     * check.
     */
    private static Map<Long, Set<Long>> getGroupToolMap(DynamicObjectCollection innerToolCol) {
        Map<Long, Set<Long>> groupToolMap = Maps.newHashMapWithExpectedSize(innerToolCol.size());

        for (DynamicObject toolEntry : innerToolCol) {
            DynamicObjectCollection groupCol = toolEntry.getDynamicObjectCollection("inner_reviewgroup");
            long questionId = toolEntry.getLong("questionnaire.id");
            for (DynamicObject dynamicObject : groupCol) {
                long groupId = dynamicObject.getLong("fbasedataid_id");
                Set<Long> tools = groupToolMap.get(groupId);
                if (CollectionUtils.isEmpty(tools)) {
                    tools = Sets.newHashSetWithExpectedSize(4);
                    groupToolMap.put(groupId, tools);
                }
                if (questionId == ReviewActivityApplicationService.SUPERIOR_QUESTIONNAIRE) {
                    tools.add(questionId);
                }
            }
        }

        return groupToolMap;
    }

    @Override
    public void validate() {
        super.validate();
        ReviewSuperiorEvalQueryService superiorEvalQueryService = new ReviewSuperiorEvalQueryService();
        ReviewToolQueryService toolQueryService = new ReviewToolQueryService();
        OperateOption option = getOption();
        // Without pop_submit nothing below runs: no record gets an error and op_pop_data is left
        // untouched.
        if (!option.containsVariable("pop_submit")) {
            return;
        }

        String activityId = this.getOption().getVariableValue("reviewactivity");
        DynamicObject reviewActivity = toolQueryService.getReviewToolByActivityId(Long.parseLong(activityId));

        DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");
        Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        List<Long> ids = Arrays.stream(extendedDataEntities).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Each object id maps to a set of its latest superior questionnaire records, each carrying
        // evalstatus and evaluator.
        Map<Long,  Set<DynamicObject>> reviewObjectLastQuestion = superiorEvalQueryService.getReviewObjectLastQuestion(ids);

        Map<Long, Boolean> dataExistMap = this.getDataExistMap(this.getDataEntities());
        String opPopData = getOption().getVariableValue("op_pop_data", null);
        // This map instance is the one pruned per record and serialized back after the loop.
        Map<Long, Set<Long>> superiorMap = JsonUtils.toObject(opPopData, new TypeReference<Map<Long, Set<Long>>>() {});
        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 校验数据是否存在
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            long groupId = dataEntity.getLong("reviewgroup.id");
            Set<Long> toolIds = groupToolMap.get(groupId);
            if (CollectionUtils.isEmpty(toolIds)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工所属的盘点组无可用的上级问卷。", "ReviewObjectInviteEmpFillEvalValidator_5", "tdc-oatr-opplugin", new Object[0]));
            }

            // Called for every existing record regardless of the group check, so pruning of the
            // selection happens even when other checks fail.
            superiorQuestionValidate(reviewObjectLastQuestion, superiorMap, extendedData, dataEntity);

            String reviewStatus = dataEntity.getString("reviewstatus");
            if (ObjectStatusEnum.STOP_REVIEW.getCode().equals(reviewStatus) || ObjectStatusEnum.ACTIVITY_STOP.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已终止。", "ReviewObjectInviteEmpFillEvalValidator_2", "tdc-oatr-opplugin", new Object[0]));
            }

            if (ObjectStatusEnum.END.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已完成。", "ReviewObjectInviteEmpFillEvalValidator_3", "tdc-oatr-opplugin", new Object[0]));
            }

            // An object with no superior evaluators in its supereval collection cannot be invited.
            DynamicObjectCollection superiors = dataEntity.getDynamicObjectCollection("supereval");
            if (CollectionUtils.isEmpty(superiors)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("选中数据无上级评价人，可通过“修改评价人”按钮修改数据。", "ReviewObjectInviteEmpFillEvalValidator_4", "tdc-oatr-opplugin", new Object[0]));
            }
        }

        // Written back after the loop, so the stored selection excludes every selected superior
        // found in status A on a latest record.
        this.getOption().setVariableValue("op_pop_data", JsonUtils.toString(superiorMap));
    }

    /**
     * Compares the superiors picked for one object against its latest records in status A. Those
     * evaluators are removed from the selected set in place, and an error is added only when
     * nothing selected remains. For example, selected {11, 12} with 11 in status A leaves {12} and
     * no error; selected {11} leaves an empty set and an error.
     */
    private void superiorQuestionValidate(Map<Long,  Set<DynamicObject>> reviewObjectLastQuestion, Map<Long, Set<Long>>
            superiorMap, ExtendedDataEntity extendedData, DynamicObject dataEntity) {
        long reviewObjectId = dataEntity.getLong("id");
        Set<DynamicObject> questionObjs = reviewObjectLastQuestion.get(reviewObjectId);
        if (CollectionUtils.isNotEmpty(questionObjs)) {
            List<DynamicObject> waitSubmitObjs = questionObjs.stream().filter(obj -> "A".equals(obj.getString("evalstatus"))).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(waitSubmitObjs)) {
                List<Long> waitSubmitEvaluatorIds = waitSubmitObjs.stream().map(obj -> obj.getLong("evaluator.id")).collect(Collectors.toList());
                // 检测这些选中的上级中，是否正在进行上级评价填写
                Set<Long> selectSuperiorEvaluatorIds = superiorMap.get(reviewObjectId);
                // An object with no selection in the map is neither pruned nor reported here.
                if (CollectionUtils.isNotEmpty(selectSuperiorEvaluatorIds)) {
                    // 移除正在填写中的上级id
                    waitSubmitEvaluatorIds.forEach(selectSuperiorEvaluatorIds::remove);
                    if (CollectionUtils.isEmpty(selectSuperiorEvaluatorIds)) {
                        // Names come from every status A record of the object, not only the
                        // selected ones, joined with 、.
                        String superiorNames = waitSubmitObjs.stream().map(obj -> obj.getString("evaluator.name")).collect(Collectors.joining("、"));
                        this.addErrorMessage(extendedData, String.format(ResManager.loadKDString("上级%s正在进行上级评价问卷填写，请勿重复邀请。", "ReviewObjectInviteSuperiorFillQuestionValidator_1", "tdc-oatr-opplugin", new Object[0]), superiorNames));
                    }
                }
            }
        }
    }

}
