/*
 * Completes review activities. Before the transaction, a batch-end form service gets the event and
 * this plugin. Inside the transaction, each activity is marked ended with one shared finish time
 * and saved. Collaborator, tool and review-object snapshots are then taken from those entities.
 * Review objects still in an unchecked or checking state are closed and their questionnaires
 * terminated, and the admin-org tree is snapshotted. After the transaction, review results are
 * synchronised for the same activity ids.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewToolService;
import kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewToolServiceImpl;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotServiceImpl;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityEndValidator;

/**
 * 盘点活动完成操作
 */
public class ReviewActivityEndOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The template and tool-control fields are loaded with status and finish time, so they are
        // present on the entities handed to the snapshot services.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "finishtime", "activitytemplate", "toolsctlstg"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityEndValidator());
    }

    /**
     * 批量完成
     *
     * @param args 事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The base hook is not called here. The whole step is handed to the batch-end form service
        // together with this plugin instance.
        ReviewActivityBatchEndFormService service = new ReviewActivityBatchEndFormService();
        service.cancelOpBeforeExecuteOperationTransaction(args, this);
    }

    /**
     * 活动完成
     * 业务：
     * 1. 更新活动状态为“已完成”
     * 2. 更新实际完成时间
     * 3. 更新干部快照
     * 4. 更新评价工具项快照
     * 5. 未完成、盘点中状态的被盘点对象更新为已完成，并终止其问卷
     * 6. 快照行政组织树
     *
     * @param beginOperationTransactionArgs 事务前事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewQuestionService questionService = new ReviewQuestionService();
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        ReviewObjectSnapshotService reviewObjectSnapshotService = new ReviewObjectSnapshotServiceImpl();
        ReviewActivityService reviewActService = new ReviewActivityService();
        ReviewToolService reviewToolService = new ReviewToolServiceImpl();

        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        // One timestamp is taken before the loop, so every activity in the batch gets the same
        // finish time.
        Date currentDate = new Date();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // 1. 更新活动状态为“已完成”
            dynamicObject.set("activitystatus", ActivityStatusEnum.END.getCode());
            // 2. 更新实际完成时间
            dynamicObject.set("finishtime", currentDate);

            // 收集活动id
            ids.add(dynamicObject.getLong("id"));
        });
        // 保存活动修改
        SaveServiceHelper.save(dataEntities);
        // 3. 更新干部快照
        reviewCollaboratorService.personInfoSnapshot(dataEntities);
        // 4. 更新评价工具项快照
        reviewToolService.evaluationItemSnapshot(dataEntities);
        // The snapshots run after the save, on the same entities that already carry the ended
        // status and finish time. The review-object snapshot comes after the collaborator and tool
        // snapshots.
        reviewObjectSnapshotService.personInfoSnapshot(dataEntities);

        // 5. 未完成&盘点中状态的被盘点对象更新为已完成
        List<String> reviewStatusList = Lists.newArrayList(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode());
        // Only objects in GOING_UNCHECK or GOING_CHECK are closed. Objects that are already ended
        // or still waiting to start keep their status.
        QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // Both filters apply together, so an object must belong to one of the collected activities
        // and also be in one of the two statuses.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER.query("reviewactivity,adminorg,reviewstatus",
                new QFilter[]{reviewStatusQF, activityQF});
        // 更新被盘点对象状态为“已完成”
        Arrays.stream(reviewObjs).forEach(reviewObj -> reviewObj.set("reviewstatus", ObjectStatusEnum.END.getCode()));

        // The ids come from the matched rows only. If nothing matched, terminateQuestion gets an
        // empty list and save gets an empty array.
        List<Long> reviewObjIds = Arrays.stream(reviewObjs).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // 结束盘点对象的问卷调查
        questionService.terminateQuestion(reviewObjIds, ResManager.loadKDString("基于完成盘点执行问卷终止",
                "ReviewQuestionService_4", "tdc-oatr-business", new Object[0]));
        // The new object status is saved after the questionnaires are terminated, in the same
        // transaction as the activity save.
        REVIEWOBJECTHELPER.save(reviewObjs);

        // 6. 快照干部组织的行政组织封装树
        reviewActService.saveReviewObjAdminorgTree(ids);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Result syncing is done in the after-transaction hook, using the ids of the completed
        // activities.
        super.afterExecuteOperationTransaction(args);
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        DynamicObject[] entities = args.getDataEntities();

        List<Long> activityIdList = Arrays.stream(entities).map(HRDyObjectPropUtil::getId).collect(Collectors.toList());
        // Review results are synced first, and then each review object's result is updated for the
        // same ids.
        reviewApplicationService.syncReviewResult(activityIdList);
        reviewApplicationService.updateReviewObjReviewResult(activityIdList);
    }

    // 盘点对象
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");
}
