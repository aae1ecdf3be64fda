/*
 * Joins review objects to a review group. Validators check group permission and whether each
 * object may join. The group and activity ids come from option variables. Before the objects are
 * handed to the join service with the activity status, each person who has left gets a single
 * "objNotPersonScope" error entry. After the transaction, the activity's admin-org tree is
 * rebuilt.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectJoinValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * 参评对象加入参评
 */
public class ReviewObjectJoinOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ReviewObjectJoinOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("person");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("talentfile");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("evaltool");
        e.getFieldKeys().add("evaluationitem");

        //参评时标记人员是否离职
        e.getFieldKeys().add("errormsgentry");
        e.getFieldKeys().add("errormsgtype");
        e.getFieldKeys().add("errormsgcontent");
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("reviewactivity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectJoinValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ReviewActivityService reviewActivityService = new ReviewActivityService();

        //参评组
        OperateOption option = this.getOption();
        String groupIdStr = option.getVariableValue("reviewgroup");
        // Long.parseLong throws NumberFormatException if the option variable is missing or not
        // numeric, so the operation fails before anything is changed.
        long groupId = Long.parseLong(groupIdStr);
        //活动id
        String activityIdStr = option.getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();

        // Only the activity status is read from the activity; it is passed on so the join service
        // can act on it.
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        //活动状态
        String activityStatus = reviewActivity.getString("activitystatus");

        // A fixed-size view over the same array, so changes made by markQuitMsg are seen by the
        // join service.
        List<DynamicObject> joinedObjs = Arrays.asList(e.getDataEntities());
        //标记为离职
        markQuitMsg(joinedObjs);

        service.reviewObjectChangeJoined(joinedObjs, groupId, activityStatus, activityId);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewActivityService reviewActService = new ReviewActivityService();

        String activityIdStr = getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);

        // Runs after the join has committed, so the tree is built from the new group membership.
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));
    }


    private static void markQuitMsg(List<DynamicObject> joinedObjs) {
        // Reads person.id from every object, so each must have a person loaded.
        List<Long> personIds = joinedObjs.stream().map(obj -> obj.getLong("person.id"))
                .collect(Collectors.toList());
        //人员是否离职信息
        Map<Long, Boolean> personIsQuit = new PersonAboutQueryService().getPersonInAndQuit(personIds);

        for (DynamicObject joinedObj : joinedObjs) {
            long personId = joinedObj.getLong("person.id");
            // A person missing from the result map gets null and is treated as not having left.
            Boolean isQuit = personIsQuit.get(personId);

            //已经离职
            if (Objects.nonNull(isQuit) && isQuit) {
                DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
                // Checks for an existing entry of the same type, so re-joining the same object
                // does not stack duplicates. For example, two joins leave one entry.
                boolean hasErrorInfo = errorMsgEntry.stream()
                        .anyMatch((obj) -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                //避免重复添加
                if (!hasErrorInfo) {
                    // The new row takes the collection's own entry type, so it has the
                    // errormsgtype and errormsgcontent fields.
                    DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                    msgEntry.set("errormsgtype", "objNotPersonScope");
                    msgEntry.set("errormsgcontent", ResManager.getLocaleString(
                            "已离职",
                            "CommUserQuitService_6",
                            "tdc-oatr-mservice"));
                    errorMsgEntry.add(msgEntry);
                }
            }
        }
    }
}
