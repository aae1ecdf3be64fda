/*
 * Replaces the superior evaluators of the selected review objects with the ones chosen in a popup,
 * which arrive as JSON in the op_pop_data option. Validators check group permission and the change
 * itself. Inside the transaction, each object's supereval collection is rebuilt, questionnaires of
 * evaluators who are no longer present are terminated, and the objects are saved. After the
 * transaction, collaboration data is recorded for the activity named in the reviewactivity option.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeEvaluatorValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReviewObjectChangeEvaluatorOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads reviewgroup and supereval onto the data entities so both are present when later
		// steps read them.
		e.getFieldKeys().add("reviewgroup");
		e.getFieldKeys().add("supereval");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ReviewObjectReviewGroupPermValidator());
		e.addValidator(new ReviewObjectChangeEvaluatorValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		super.beginOperationTransaction(beginOperationTransactionArgs);
		String newEvaluatorStr = getOption().getVariableValue("op_pop_data",null);
		// 无弹窗回传数据则不执行
		if (newEvaluatorStr == null) {
			// A missing option ends the step with nothing changed. A blank value passes this check
			// but is then skipped by the isNotBlank test.
			return;
		}
		DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
		if (StringUtils.isNotBlank(newEvaluatorStr)) {
			// Keys are review object ids and values are the new evaluator person ids, for example
			// {"101":[7,9]}.
			Map<Long, List<Long>> newEvaluatorMap = JsonUtils.toObject(newEvaluatorStr,new TypeReference<Map<Long,List<Long>>>(){});
			Map<Long, Set<Long>> allOldEvalIds = Maps.newHashMapWithExpectedSize(16);
			for (DynamicObject dataEntity : dataEntities) {
				long reviewObjectId = dataEntity.getLong("id");
				List<Long> superiorPersonIds = newEvaluatorMap.get(reviewObjectId);
				DynamicObjectCollection superEvalCol = dataEntity.getDynamicObjectCollection("supereval");
				// Old evaluators are the current ones that are not in the new list; when an object
				// has no entry, all of its current evaluators count. Example: current {5,7} and
				// new [7,9] give {5}.
				Set<Long> oldEvalIds = superEvalCol.stream().map(obj -> obj.getLong("fbasedataid_id"))
						.filter(personId -> superiorPersonIds == null || !superiorPersonIds.contains(personId)).collect(Collectors.toSet());
				if(CollectionUtils.isNotEmpty(oldEvalIds)){
					allOldEvalIds.put(reviewObjectId, oldEvalIds);
				}

				// The collection is rebuilt for every object, so the evaluators recorded as old leave
				// it; an object with no entry or an empty list keeps none. The recorded map then
				// drives questionnaire termination before the save.
				superEvalCol.clear();
				if(!CollectionUtils.isEmpty(superiorPersonIds)){
					for (Long personId : superiorPersonIds) {
						DynamicObject superEvalObj = new DynamicObject(superEvalCol.getDynamicObjectType());
						superEvalObj.set("fbasedataid_id",personId);
						superEvalCol.add(superEvalObj);
					}
				}
			}
			// 终止符合条件的问卷
			new ReviewQuestionService().terminateQuestionByPerson(allOldEvalIds);
			// 保存被考核对象
			new ReviewActivityService().save(dataEntities);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 更新协同聚合表业务数据
		String activityId = getOption().getVariableValue("reviewactivity");
		// Long.parseLong throws if the reviewactivity option is missing or not numeric.
		new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(activityId));
	}
}
