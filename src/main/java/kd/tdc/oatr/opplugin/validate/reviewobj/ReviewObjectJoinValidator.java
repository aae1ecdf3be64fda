/*
 * Checks a batch of review objects being added to a review activity, first against business rules
 * and then against the license. validate() loads shared lookups once for the whole batch: each
 * object's current review group, the objects already joined to the activity, whether the activity
 * is in progress or pending start, and the talent files inside the activity's person scope. It
 * then checks every row against these lookups and records the person ID of each row that fails any
 * rule. certValidate runs last and checks only the persons that passed, so the business loop must
 * finish before it is called.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述: 加入
 *
 */
public class ReviewObjectJoinValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // The base HR validator checks run before the custom ones, so their errors are already on
        // the rows.
        super.validate();
        ReviewObjectService objectService = new ReviewObjectService();
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        ReviewActivityApplicationService activityAppService = new ReviewActivityApplicationService();
        // IDs are collected up front so the group lookup below is one batched query rather than
        // one query per row.
        List<Long> objIds = Arrays.stream(this.getDataEntities())
                .map(obj -> obj.getDataEntity().getLong("id"))
                .collect(Collectors.toList());


        // 批量获取当前数据是否已加入分组
        DynamicObject[] reviewObjects = objectService.listReviewObject(objIds);
        // Maps object ID to its review group. A null group is still stored under its key, so get
        // returns null both for an ungrouped object and for an unknown one, and the loop treats
        // these two cases the same way.
        Map<Long, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjects).collect(HashMap::new,
                (m, obj) -> m.put(obj.getLong("id"), obj.getDynamicObject("reviewgroup")),
                HashMap::putAll);

        // 获取已添加的数据ID
        String activityIdStr =
                this.getOption().getVariableValue("reviewactivity");
        // The activity ID comes from the "reviewactivity" operation variable. Long.parseLong
        // throws NumberFormatException if the variable is absent or not numeric, which stops the
        // whole validation.
        long activityId = Long.parseLong(activityIdStr);
        DynamicObject[] reviewObjArr = objectService.listJoinedReviewObjects(activityId);
        Set<Long> joinedReviewObjs =
                Arrays.stream(reviewObjArr).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 判断盘点活动是否是进行中、待启动
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        // The state is computed once, and the same flag is applied to every row in the loop.
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);

        // 获取人员范围的人才档案
        List<Long> orgIds = activityAppService.getActivityAdminorgIds(reviewActivity);
        // The activity's person-scope filter tag and admin org IDs decide which talent files are
        // eligible. Only their IDs are kept, for the contains check in the loop.
        DynamicObject[] talentFilesByPersonScope = activityAppService.listActivityTalentFilesByPersonScope(
                reviewActivity.getString("perscopefilter_tag"), orgIds);
        Set<Long> personScopeTalentFileIds = Arrays.stream(talentFilesByPersonScope).map(
                obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 记录未通过业务校验的人员，这些人员不再执行许可校验
        List<Long> haveBusinessPersonList = Lists.newArrayList();

        // 执行验证
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String name = dataEntity.getString("name");

            long objId = dataEntity.getLong("id");

            // 判断是否已经添加到其他分组
            DynamicObject joinedGroup = reviewObjectMap.get(objId);
            // A row fails if it is in the activity's joined set or already has a group. When only
            // the first condition holds, the group slot in the message is filled with an empty
            // string.
            if (joinedReviewObjs.contains(objId) || joinedGroup != null) {
                String groupName = joinedGroup == null ? "" : joinedGroup.getString("name");
                addErrorMessage(extendedData, String.format(
                        ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。", "ReviewObjectJoinValidator_0",
                                "tdc-oatr-opplugin", new Object[0]),
                        name, groupName));
                // The same person can be recorded several times when several rules fail. removeAll
                // in certValidate drops every occurrence, so the duplicates change nothing.
                haveBusinessPersonList.add(dataEntity.getLong("person_id"));
            }

            // 判断人才档案数据是否准确
            if (!StringUtils.equals(dataEntity.getString("talentfile.datastatus"), "1")) {
                addErrorMessage(extendedData, MessageFormat.format(ResManager.loadKDString(
                        "{0}的人事事务发生变化，请至【盘点人员范围配置】中点击“获取范围下人员”，更新人员信息。",
                        "ReviewObjectJoinValidator_3", "tdc-oatr-opplugin",
                        new Object[0]),
                        name));
                haveBusinessPersonList.add(dataEntity.getLong("person_id"));
            } else {
                if (!personScopeTalentFileIds.contains(dataEntity.getLong("talentfile.id"))) {
                    addErrorMessage(extendedData,
                            String.format(
                                    ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。",
                                            "ReviewObjectJoinValidator_2",
                                            "tdc-oatr-opplugin", new Object[0]),
                                    name));
                    haveBusinessPersonList.add(dataEntity.getLong("person_id"));
                }
            }

            // 判断盘点活动状态是否是进行中、待启动
            if (!reviewActivityIng) {
                addErrorMessage(extendedData,
                        ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能添加盘点对象。",
                                "ReviewObjectJoinValidator_1",
                                "tdc-oatr-opplugin", new Object[0]));
                // 盘点活动状态判断不通过，也不能执行加入了
                haveBusinessPersonList.add(dataEntity.getLong("person_id"));
            }
        }

        // 许可校验
        certValidate(this.getDataEntities(), haveBusinessPersonList);
    }

    /**
     * 目标：阻断不合法用户，单个时直接显示失败信息，批量时参考批量校验

     * @param extendedDataEntities 待校验的数据
     * @param haveBusinessPersonList 未通过业务校验的人员ID
     */
    private void certValidate(ExtendedDataEntity[] extendedDataEntities,
                              List<Long> haveBusinessPersonList) {
        // A null or empty batch needs no license call.
        if (null == extendedDataEntities || extendedDataEntities.length == 0) {
            return;
        }
        // 获取所有人员IDS
        List<Long> personIdList = Arrays
                .stream(extendedDataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity()
                        .getLong("person_id"))
                .collect(Collectors.toList());
        // 排除没有通过业务验证的人员
        personIdList.removeAll(haveBusinessPersonList);
        // 说明全部未通过业务校验，无需执行许可校验
        if (CollectionUtils.isEmpty(personIdList)) {
            return;
        }
        // Only persons that passed business validation are sent. The returned STATE is handled as
        // NORMAL, FORBID or FAIL; any other value adds no messages and lets the batch through.
        Map<String, Object> certResultMap =
                TDCSCertCommonHelper.verifyCertByPersonId("32J2T2KEXE6T", "oatr_reviewobject", personIdList);

        // 校验结果标识
        Object state = certResultMap.get("STATE");
        // 校验通过时说明无需任何处理
        if ("NORMAL".equals(state)) {
            return;
            // 直接报错并阻断执行
        } else if ("FORBID".equals(state)) {
            // 这里将data转换为map
            Map<String, Object> data =
                    (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("DATA")), Map.class);
            // FORBID carries one shared message inside DATA. The JSON round-trip turns DATA into a
            // Map whatever its runtime type is, and a missing message becomes an empty string.
            String message = data.get("message") == null ? StringUtils.EMPTY : data.get("message").toString();
            // 封装所有人员的行，然后循环信息执行，默认人员没有重复信息
            Map<Long, ExtendedDataEntity> personMappingMap = Arrays.stream(extendedDataEntities).collect(Collectors
                            .toMap(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person_id"), extendedDataEntity -> extendedDataEntity, (v1, v2) -> v1));

            // Every remaining person gets the same fatal message. The map keeps the first row per
            // person ID, so when two rows share a person, only the first row receives the message.
            personIdList.forEach(personId -> addFatalErrorMessage(personMappingMap.get(personId), message));

        } else if ("FAIL".equals(state)) {
            // 封装所有人员的行，然后循环信息执行，默认人员没有重复信息
            Map<Long, ExtendedDataEntity> personMappingMap = Arrays.stream(extendedDataEntities).collect(Collectors
                    .toMap(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person_id"), extendedDataEntity -> extendedDataEntity, (v1, v2) -> v1));
            // 获取失败的人员IDS
            List<Object> nExistIdList =
                    (List<Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
            // For FAIL, the person IDs listed under NEXISTID and under EXCEPTID are merged into
            // one list. Either list may be missing or empty, and the null checks below cover both
            // cases.
            List<Object> exceptIdList =
                    (List<Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
            // 全部认为是失败信息
            List<Object> allFailList = Lists.newArrayList();
            if (!CollectionUtils.isEmpty(nExistIdList)) {
                allFailList.addAll(nExistIdList);
            }
            if (!CollectionUtils.isEmpty(exceptIdList)) {
                allFailList.addAll(exceptIdList);
            }
            if (!CollectionUtils.isEmpty(allFailList)) {
                allFailList.forEach(failId -> {
                    // 仅处理Long类型的ID
                    if (!(failId instanceof Long)) {
                        return;
                    }
                    ExtendedDataEntity extendedDataEntity = personMappingMap.get(failId);
                    DynamicObject person =
                            extendedDataEntity.getDataEntity().getDynamicObject("person");
                    // A row without a linked person object gets no message, because the message is
                    // built from the person's name.
                    if (null == person) {
                        return;
                    }
                    // 打印提醒出错信息
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "ReviewObjectJoinValidator_4",
                                    "tdc-oatr-opplugin", new Object[]{person.getString("name")}));
                });
            }

        }

    }

}
