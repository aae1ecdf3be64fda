/*
 * Deletes review objects, or detaches them instead when their activity has a participant scope.
 * onAddValidators adds the delete and review-group permission validators. It also tells the
 * platform to ignore references from the self-evaluation, superior-evaluation and
 * online-calibration entities. Inside the transaction the code terminates the objects'
 * questionnaires. It then reads the calibration sessions the objects belong to, deletes their
 * calibration rows in sessions that have not ended, and refreshes those sessions' head counts.
 * After the transaction it rebuilds the activity's admin-org tree, records collaboration data and
 * recalculates the activity's participant count.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectDeleteValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

public class ReviewObjectDeleteOp  extends HRDataBaseOp {

    /**
     * Shared across instances; used only to save the detached entities when the delete is turned
     * into a detach.
     */
    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    /**
     * Deletes the online calibration rows of the removed objects inside the transaction.
     */
    private HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");



    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base method is not called here; the field list is extended in place. The entry
        // collections must be loaded so they can be cleared, and reviewactivity.id is needed to
        // find the activity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("reviewgroup", "reviewactivity.activitystatus", "errormsgentry",
                "entryentity_eval", "entryentity_dimension", "entryentity_mapbefore", "entryentity_map",
                "reviewactivity.id","reviewstatus"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 删除时忽略以下实体的引用校验：
     *   oatr_employeeeval：员工自评问卷
     *   oatr_superioreval：上级评价问卷
     *   oatr_onlinecalibration：在线校准
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        OperateOption option = this.getOption();
        // Set before any validator is added. References from these three entities would otherwise
        // block the delete, but the transaction terminates those questionnaires and deletes those
        // calibration rows itself.
        option.setVariableValue("ignorerefentityids",
                "oatr_employeeeval,oatr_superioreval,oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectDeleteValidator());
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewQuestionService reviewQuestionService = new ReviewQuestionService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();

        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        //参评活动
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");
        //活动配置了参评人员范围时，不删除数据，改为移出参评组并清空分录
        if (reviewActivityApplicationService.activityConfigPersonScope(filterJson)) {
            // Cancels the platform delete and saves the rows as not-joined with their entries
            // cleared. The method does not return here, so the questionnaire termination and
            // calibration cleanup below run in both cases.
            beginOperationTransactionArgs.setCancelOperation(true);
            Arrays.stream(dataEntities).forEach(dataEntity -> {
                dataEntity.set("reviewgroup", null);
                dataEntity.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
                dataEntity.getDynamicObjectCollection("errormsgentry").clear();
                dataEntity.getDynamicObjectCollection("entryentity_eval").clear();
                dataEntity.getDynamicObjectCollection("entryentity_dimension").clear();
                dataEntity.getDynamicObjectCollection("entryentity_mapbefore").clear();
                dataEntity.getDynamicObjectCollection("entryentity_map").clear();

            });
            REVIEWOBJ_HELPER.save(dataEntities);
        }

        // Holds the ids of every entity in the batch, whether it is detached or deleted.
        List<Long> objIds = Arrays.stream(dataEntities).map((dataEntity) -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        //终止问卷  自评问卷 上级问卷
        reviewQuestionService.terminateQuestionByDelete(objIds);
        //删除在线校准
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", objIds);
        // Together with the object filter, this matches only rows whose session has not ended, so
        // rows in ended sessions are kept.
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "!=",
                CalibrateSessionStatusEnum.END.getCode());
        // Must run before deleteByFilter, while the rows still exist. It is not limited by session
        // status, and a session id repeats once for each matching row.
        List<Long> calibrateIds = getCalibrateIds(activityId, objIds);

        ONLINECALIBRATION_HELPER.deleteByFilter(new QFilter[]{reviewObjectQF, calibrateStatusQF});
        //更新校准环节参与人数 人员移除校准环节
        sessionApplicationService.updateCalibrateSessionPersonNum(calibrateIds);
    }


    /**
     * 获取被删除参评对象所在的校准环节
     */
    private List<Long> getCalibrateIds(Long activityId, List<Long> successIds){
        // Maps each online-calibration row found for the activity and object ids to its
        // calibratesession value; an empty id list yields an empty result only if the lookup
        // returns no rows.
        OnlineCalibrationDomainService onlineCalibrationService = new OnlineCalibrationDomainService();

        DynamicObject[] onlineCalibrationsByObj =
                onlineCalibrationService.getOnlineCalibrationDataByReviewObjIds(activityId, successIds);
        return Arrays.stream(onlineCalibrationsByObj)
                .map((obj)->obj.getLong("calibratesession"))
                .collect(Collectors.toList());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        ReviewActivityService reviewActService = new ReviewActivityService();

        //参评活动id
        DynamicObject[] dataEntities = e.getDataEntities();
        // Again takes the activity from the first entity, so the same non-empty, single-activity
        // batch is assumed.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        //更新参评对象行政组织树
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));

        //记录协同业务数据
        reviewActivityApplicationService.recordCollaborationBusinessData(activityId);
        //更新活动的参评人数
        reviewActivityApplicationService.updateReviewPersonNumber(activityId);

    }

}
