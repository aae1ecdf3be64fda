/*
 * Moves the selected review objects into another review group and ends the questionnaires that the
 * target group does not use. The target group id and activity id come from the after_reviewgroup
 * and reviewactivity options. Inside the transaction, getGroupToolMap turns the activity's inner
 * tool entries into a map from group to questionnaire ids. That map decides which kinds of
 * questionnaire to terminate, and then the group is set and the objects are saved. After the
 * transaction, collaboration data for the activity is recorded.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeGroupValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

import org.apache.commons.collections4.CollectionUtils;

public class ReviewObjectChangeGroupOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// reviewgroup is loaded so the entities carry the field when it is set and saved below.
		e.getFieldKeys().add("reviewgroup");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ReviewObjectReviewGroupPermValidator());
		e.addValidator(new ReviewObjectChangeGroupValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		super.beginOperationTransaction(beginOperationTransactionArgs);

		ReviewQuestionService reviewQuestionService = new ReviewQuestionService();
		ReviewToolQueryService reviewToolQueryService = new ReviewToolQueryService();
		ReviewObjectService reviewObjectService = new ReviewObjectService();

		// 获取调整后的盘点组及活动
		String afterReviewGroup = getOption().getVariableValue("after_reviewgroup");
		String activityId = getOption().getVariableValue("reviewactivity");

		// 获取考核工具
		DynamicObject reviewActivity = reviewToolQueryService.getReviewToolByActivityId(Long.parseLong(activityId));
		// Each inner tool entry names one questionnaire and the review groups that use it.
		DynamicObjectCollection innerToolCol = reviewActivity.getDynamicObjectCollection("entryentity_inner");

		DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
		List<Long> reviewObjIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());

		// 根据修改的盘点组终止问卷
		Map<Long, Set<Long>> groupToolMap = getGroupToolMap(innerToolCol);
		// Long.parseLong throws if after_reviewgroup is missing or not numeric.
		Set<Long> toolIds = groupToolMap.get(Long.parseLong(afterReviewGroup));
		// If the target group has no tools, every questionnaire of the moved objects is
		// terminated. Otherwise only the missing kinds are: without 1010 terminateEmpQuestion
		// runs, without 1020 terminateSuperiorQuestion runs, and with both nothing is terminated.
		if (CollectionUtils.isEmpty(toolIds)){
			reviewQuestionService.terminateQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business", new Object[0]));
		} else{
			if (!toolIds.contains(ReviewActivityApplicationService.EMP_QUESTIONNAIRE)){
				reviewQuestionService.terminateEmpQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business", new Object[0]));
			}
			if (!toolIds.contains(ReviewActivityApplicationService.SUPERIOR_QUESTIONNAIRE)){
				reviewQuestionService.terminateSuperiorQuestion(reviewObjIds, ResManager.loadKDString("基于修改盘点组执行问卷终止", "ReviewQuestionService_1", "tdc-oatr-business", new Object[0]));
			}
		}

		// 保存被考核对象
		for (DynamicObject dataEntity : dataEntities) {
			// The group is set from the raw option string. Termination runs first, so the
			// questionnaire changes and the group change fall in the same transaction.
			dataEntity.set("reviewgroup",afterReviewGroup);
		}
		reviewObjectService.save(Arrays.asList(dataEntities));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 更新协同聚合表业务数据
		String activityId = getOption().getVariableValue("reviewactivity");
		// Long.parseLong throws if reviewactivity is missing or not numeric.
		new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(activityId));
	}

	/**
	 * Inverts the tool entries into a map from group id to questionnaire ids. Example: Q1 used by
	 * G1 and G2 and Q2 used by G1 give G1→{Q1,Q2} and G2→{Q1}. Sets are never stored empty, so the
	 * isEmpty check only tells an absent group from a known one, and repeated ids collapse in the
	 * set.
	 */
	private static Map<Long, Set<Long>> getGroupToolMap(DynamicObjectCollection innerToolCol) {
		Map<Long, Set<Long>> groupToolMap = Maps.newHashMapWithExpectedSize(innerToolCol.size());
		for (DynamicObject toolEntry : innerToolCol) {
			DynamicObjectCollection groupCol = toolEntry.getDynamicObjectCollection("inner_reviewgroup");
			long questionId = toolEntry.getLong("questionnaire.id");
			for (DynamicObject dynamicObject : groupCol) {
				long groupId = dynamicObject.getLong("fbasedataid_id");
				Set<Long> tools = groupToolMap.get(groupId);
				if (CollectionUtils.isEmpty(tools)){
					tools = Sets.newHashSetWithExpectedSize(4);
					tools.add(questionId);
					groupToolMap.put(groupId, tools);
				} else{
					tools.add(questionId);
				}
			}
		}
		return groupToolMap;
	}


}
