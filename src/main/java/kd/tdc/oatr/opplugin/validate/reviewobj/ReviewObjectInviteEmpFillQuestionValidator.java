/*
 * Validates inviting review objects' employees to fill the employee questionnaire. The activity's
 * inner tool entries are turned into a map from review group id to usable questionnaire ids. Each
 * object's latest questionnaire record is fetched in one batch by object id. For each record that
 * passes the existence check, errors are added independently for: a group with no usable
 * questionnaire, a latest questionnaire still in status A, and a review status that is stopped,
 * activity-stopped or ended.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 盘点对象操作，邀请员工填写问卷校验
 *
 */
public class ReviewObjectInviteEmpFillQuestionValidator extends HRDataBaseValidator implements ReviewObjectOperate {
    @Override
    public void validate() {
        super.validate();

        String activityId = this.getOption().getVariableValue("reviewactivity");
        // The returned object is read as the activity's tool configuration; its entryentity_inner
        // entries link questionnaires to review groups.
        DynamicObject reviewActivity = new ReviewToolQueryService().getReviewToolByActivityId(Long.parseLong(activityId));

        DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");
        Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Ids are collected from every record, including ones later found missing, so one batch
        // lookup covers the whole selection.
        List<Long> ids = Arrays.stream(extendedDataEntities).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> reviewObjectLastQuestion = new ReviewEmpEvalQueryService().getReviewObjectLastQuestion(ids);

        Map<Long, Boolean> dataExistMap = this.getDataExistMap(this.getDataEntities());
        for (ExtendedDataEntity extendedData :  extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 校验数据是否存在
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            long groupId = dataEntity.getLong("reviewgroup.id");
            // A group absent from the map yields null. isEmpty treats null and an empty set alike,
            // so both cases raise the no-questionnaire error.
            Set<Long> toolIds = groupToolMap.get(groupId);
            if (CollectionUtils.isEmpty(toolIds)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工所属的盘点组无可用的员工问卷。", "ReviewObjectInviteEmpFillEvalValidator_0", "tdc-oatr-opplugin", new Object[0]));
            }

            long reviewObjectId = dataEntity.getLong("id");
            DynamicObject questionObj = reviewObjectLastQuestion.get(reviewObjectId);
            // Only the latest questionnaire per object is checked; status A on it blocks a repeat
            // invitation.
            if (questionObj != null && questionObj.getString("evalstatus").equals("A")) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工正在进行员工问卷填写，请勿重复邀请。", "ReviewObjectInviteEmpFillEvalValidator_1", "tdc-oatr-opplugin", new Object[0]));
            }

            String reviewStatus = dataEntity.getString("reviewstatus");
            if (ObjectStatusEnum.STOP_REVIEW.getCode().equals(reviewStatus) || ObjectStatusEnum.ACTIVITY_STOP.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已终止。", "ReviewObjectInviteEmpFillEvalValidator_2", "tdc-oatr-opplugin", new Object[0]));
            }

            if (ObjectStatusEnum.END.getCode().equals(reviewStatus)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("该员工盘点已完成。", "ReviewObjectInviteEmpFillEvalValidator_3", "tdc-oatr-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Builds a map from group id to questionnaire ids using the inner tool entries. Every group
     * listed under any entry gets a set, but only questionnaire id 1010 is added. A group tied
     * only to other questionnaires therefore maps to an empty set. For example, entries (1010,
     * groups {7}) and (1020, groups {7, 8}) give {7: {1010}, 8: {}}.
     */
    private static Map<Long, Set<Long>> getGroupToolMap(DynamicObjectCollection innerToolCol) {
        Map<Long, Set<Long>> groupToolMap = Maps.newHashMapWithExpectedSize(innerToolCol.size());

        for (DynamicObject toolEntry : innerToolCol) {
            DynamicObjectCollection groupCol = toolEntry.getDynamicObjectCollection("inner_reviewgroup");
            long questionId = toolEntry.getLong("questionnaire.id");
            for (DynamicObject dynamicObject : groupCol) {
                long groupId = dynamicObject.getLong("fbasedataid_id");
                Set<Long> tools = groupToolMap.get(groupId);
                // Creates the set the first time a group is seen. An existing empty set is also
                // replaced, which loses nothing because it held no ids.
                if (CollectionUtils.isEmpty(tools)) {
                    tools = Sets.newHashSetWithExpectedSize(4);
                    groupToolMap.put(groupId, tools);
                }
                if (questionId == ReviewActivityApplicationService.EMP_QUESTIONNAIRE) {
                    tools.add(questionId);
                }
            }
        }
        return groupToolMap;
    }


}
