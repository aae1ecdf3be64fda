/*
 * Imports review objects into one review activity inside the save transaction, using serialized
 * batch-import data from the operation options. beginOperationTransaction reads the activity id,
 * the successful import rows and the talent file ids. For each talent file it reuses an ungrouped
 * review object or generates a new one, then assigns the review group and status, flags people who
 * have left, and saves everything in one call. endOperationTransaction then refreshes the
 * activity's org tree, collaboration data and person count. Both methods parse the same activityId
 * option, so it must be present and numeric or Long.parseLong throws.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 被考核对象-导入回填保存
 * */
public class ReviewObjImportSaveOp extends HRDataBaseOp {
	/**
	 * Static helpers bound to the review object, review activity and review group entities, shared
	 * by every instance of this operation.
	 */
	private static final HRBaseServiceHelper REVIEWOBJECT_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");
	private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
	private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		super.beginOperationTransaction(beginOperationTransactionArgs);
		OperateOption option = getOption();
		// 获取批量导入参数信息
		String activityId = option.getVariableValue("activityId");
		// Only the activity status is loaded, and it later decides the starting status of every
		// object. The lookup runs before the empty-data checks, so it happens even when nothing is
		// imported.
		DynamicObject activity = REVIEW_ACTIVITY_HELPER.queryOne("activitystatus",
				new QFilter[]{new QFilter("id", "=", Long.parseLong(activityId))});
		String activityStatus = activity.getString("activitystatus");
		String successDataStr = option.getVariableValue("successData");
		// With no successful rows there is no group assignment to apply, so the step ends without
		// saving anything.
		if (HRStringUtils.isEmpty(successDataStr)) {
			return;
		}
		List<JSONObject> successData = SerializationUtils.fromJsonStringToList(successDataStr, JSONObject.class);
		// Maps each imported object number to the number of the review group given in its row.
		// When a number appears twice, the first row wins: rows (E1,G1) and (E1,G2) give E1→G1.
		Map<String, String> num2group = successData.stream().collect(Collectors.toMap(
				k -> k.getString("number"),
				v -> v.getJSONObject("reviewgroup").getString("number"),
				(k1, k2) -> k1));
		// 组
		QFilter activityQF = new QFilter("reviewactivity", "=", Long.parseLong(activityId));
		DynamicObject[] groups = REVIEW_GROUP_HELPER.query("number,id", new QFilter[]{activityQF});
		// Maps group number to id, limited to groups of this activity so a group number from
		// another activity cannot match; duplicate numbers keep the first id.
		Map<String, Long> num2id = Arrays.stream(groups).collect(Collectors.toMap(
				k -> k.getString("number"),
				v -> v.getLong("id"),
				(k1, k2) -> k1));
		// 导入保存
		String talentFilesStr = option.getVariableValue("talentFiles");
		if (HRStringUtils.isEmpty(talentFilesStr)) {
			return;
		}
		List<DynamicObject> dynamicObjects = Lists.newArrayListWithExpectedSize(successData.size());
		List<Long> talentFiles = SerializationUtils.fromJsonStringToList(talentFilesStr, Long.class);
		// 按人员范围获取活动的人才档案
		Pair<Boolean, DynamicObject[]> talentFileRange = new ReviewActivityApplicationService().listActivityTalentFilesByPersonScope(Long.parseLong(activityId));
		// When the pair's key is false and files were given, every file gets a freshly generated
		// object. Otherwise existing ungrouped objects are reused first and only the remaining
		// files get generated objects.
		if (!talentFileRange.getKey() && talentFiles.size() > 0) {
			DynamicObject[] talentFileList = new TalentFileQueryService().listTalentFile(talentFiles);
			dynamicObjects = new ReviewActivityApplicationService().generatorNotJoinedReviewObject(
					talentFileList, Long.parseLong(activityId));
		} else {
			QFilter activityFilter = new QFilter("reviewactivity.id", "=", Long.parseLong(activityId));
			QFilter talentFileIdFilter = new QFilter("talentfile.id", "in", talentFiles);
			// Group id 0 selects objects of this activity that have no group yet, so objects
			// already placed in a group are neither reused nor moved here.
			QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "=", 0L);
			DynamicObject[] notJoinedObj = REVIEWOBJECT_REPOSITORY.query("number,reviewgroup,reviewstatus,person,talentfile.id,errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent",
					new QFilter[]{activityFilter, talentFileIdFilter, reviewGroupFilter});
			List<Long> notJoinedFileIds = Arrays.stream(notJoinedObj).map(o -> o.getLong("talentfile.id")).collect(Collectors.toList());
			dynamicObjects.addAll(Arrays.asList(notJoinedObj));
			List<Long> newReviewObjFiles = Lists.newArrayListWithExpectedSize(talentFiles.size());
			for (Long fileId : talentFiles) {
				// Example: files [1,2,3] with ungrouped objects for 1 and 3 give newReviewObjFiles
				// [2], so objects 1 and 3 are updated and one object is generated for file 2.
				if (!notJoinedFileIds.contains(fileId)) {
					newReviewObjFiles.add(fileId);
				}
			}
			DynamicObject[] talentFileList = new TalentFileQueryService().listTalentFile(newReviewObjFiles);
			List<DynamicObject> generateReviewObjs = new ReviewActivityApplicationService().generatorNotJoinedReviewObject(
					talentFileList, Long.parseLong(activityId));
			dynamicObjects.addAll(generateReviewObjs);
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			String num = dynamicObject.getString("number");
			// Two lookups chain object number to group number to group id; when either map misses,
			// get returns null and reviewgroup is set to null.
			dynamicObject.set("reviewgroup", num2id.get(num2group.get(num)));
			// Objects follow the activity: a waiting activity gives waiting objects, and any other
			// activity status gives in-progress, unchecked objects.
			if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)) {
				dynamicObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
			} else {
				dynamicObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
			}
		}
		//如果人员为已离职状态，增加错误信息 标识为不纳入考核范围
		markQuitMsg(dynamicObjects);
		// The quit check runs before this save, so the error entries it adds are stored by the
		// same call.
		REVIEWOBJECT_REPOSITORY.save(dynamicObjects.toArray(new DynamicObject[0]));
	}


	/**
	 * 如果人员为已离职状态，增加错误信息 标识为不纳入考核范围
	 * @param joinedObjs: 被考核对象
	 */
	private static void markQuitMsg(List<DynamicObject> joinedObjs) {
		// Looks up leaving status for all persons in one query, then adds a not-in-scope error
		// entry to each object whose person has left. A person missing from the map counts as not
		// left. The check on the entry type means an object that is already flagged gets no second
		// entry when it is imported again.
		List<Long> personIds = joinedObjs.stream().map(obj -> obj.getLong("person.id")).collect(Collectors.toList());
		Map<Long, Boolean> personIsQuit = new PersonAboutQueryService().getPersonInAndQuit(personIds);
		for (DynamicObject joinedObj : joinedObjs) {
			long personId = joinedObj.getLong("person.id");
			Boolean isQuit = personIsQuit.get(personId);
			if (Objects.nonNull(isQuit)  && isQuit) {
				//已离职，则增加错误信息 标识为不纳入考核范围
				DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
				boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
				//已经进行了标记，忽略
				if (!hasErrorInfo) {
					DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
					msgEntry.set("errormsgtype", "objNotPersonScope");
					msgEntry.set("errormsgcontent", ResManager.getLocaleString("已离职", "CommUserQuitService_6", "tdc-oatr-mservice"));
					errorMsgEntry.add(msgEntry);
				}
			}
		}
	}

	/**
	 * Runs after the transaction with the same activityId option: it rebuilds the review object
	 * org tree, records collaboration data and updates the review person count, whether or not the
	 * begin step saved anything.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		ReviewActivityService reviewActService = new ReviewActivityService();
		ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
		OperateOption option = getOption();
		String activityId = option.getVariableValue("activityId");
		reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(Long.parseLong(activityId)));
		reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
		// 更新审核对象人数
		reviewActivityApplicationService.updateReviewPersonNumber(Long.parseLong(activityId));
	}

}
