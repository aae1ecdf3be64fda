/*
 * Stops review activities. The plugin asks for three extra fields, keeps the base validators and
 * adds a stop validator, then passes the pre-transaction event to a batch stop form service.
 * Inside the transaction it marks each activity stopped and saves it, then takes collaborator,
 * evaluation-item and review-object snapshots. Next it moves that activity's review objects that
 * are still in one of three open statuses to the activity-stopped status, terminates their
 * questions and saves them. Last, it rebuilds the admin-org tree for each stopped activity.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStopFormService;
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
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStopValidator;

/**
 *  @description 停止盘点事件
 */
public class ReviewActivityStopOp extends HRDataBaseOp {

    /**
     * One static helper for the review object entity, used both to query and to save review
     * objects in beginOperationTransaction.
     */
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     *  @description 添加字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are added to the loaded field list so the entities reaching later stages
        // carry them; activitystatus must be loaded because beginOperationTransaction overwrites
        // it.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "activitytemplate", "toolsctlstg"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators run first, and the stop validator is appended after them.
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityStopValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The event and this plugin are handed to the batch stop form service, which decides what
        // happens before the transaction.
        ReviewActivityBatchStopFormService stopFormService = new ReviewActivityBatchStopFormService();
        stopFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewQuestionService questionService = new ReviewQuestionService();
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        ReviewObjectSnapshotService reviewObjectSnapshotService = new ReviewObjectSnapshotServiceImpl();
        ReviewActivityService reviewActService = new ReviewActivityService();
        ReviewToolService reviewToolService = new ReviewToolServiceImpl();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // Activity ids gathered here drive both the review object filter and the admin-org tree
        // rebuild at the end.
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        /*
         *  @description 设置盘点活动状态，并生成协作人、评估项、盘点对象快照
         */
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("activitystatus", ActivityStatusEnum.STOP.getCode());
            ids.add(dynamicObject.getLong("id"));
        });
        // Activities are saved with the stop status before the snapshot services run, so all three
        // snapshot calls receive entities already marked as stopped.
        SaveServiceHelper.save(dataEntities);
        reviewCollaboratorService.personInfoSnapshot(dataEntities);
        reviewToolService.evaluationItemSnapshot(dataEntities);
        reviewObjectSnapshotService.personInfoSnapshot(dataEntities);
        // 盘点活动停止时，将未盘点、盘点中和待启动的盘点对象状态都置为盘点活动终止
        List<String> reviewStatusList = Lists.newArrayList(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.WAIT_START.getCode());
        // Only objects in the uncheck, check or wait-start status are picked, so objects in any
        // other status keep it.
        QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // Both filters in the array apply, so an object must belong to one of the stopping
        // activities and be in one of the listed statuses.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER.query("reviewactivity,adminorg,reviewstatus", new QFilter[]{reviewStatusQF, activityQF});
        Arrays.stream(reviewObjs).forEach(reviewObj -> {
            reviewObj.set("reviewstatus", ObjectStatusEnum.ACTIVITY_STOP.getCode());
        });

        // 终止这些盘点对象对应的问题
        List<Long> reviewObjIds = Arrays.stream(reviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Questions are terminated by review object id before the objects themselves are saved;
        // when no objects match, an empty list is passed.
        questionService.terminateQuestionByTerminal(reviewObjIds);
        // Persists the activity-stopped status set on each matched review object above.
        REVIEWOBJECTHELPER.save(reviewObjs);
        // Rebuilt from the activity ids rather than the review objects, so it runs even when no
        // review object changed.
        reviewActService.saveReviewObjAdminorgTree(ids);
    }
}
