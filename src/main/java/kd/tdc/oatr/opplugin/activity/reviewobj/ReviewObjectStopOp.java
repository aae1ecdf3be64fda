/*
 * Stops review objects and clears what depends on them. Two validators gate the stop. Inside the
 * transaction each record's reviewstatus becomes ObjectStatusEnum.STOP_REVIEW and is saved through
 * the oatr_reviewobject helper. After the transaction the code records collaboration data for the
 * first record's activity and terminates the objects' questionnaires. It then deletes their online
 * calibration rows in sessions not yet ended and refreshes the head counts of the affected
 * calibration sessions. Session ids are collected before the delete so that this last step can
 * still find them.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectStopValidator;

/**
 * 被评估人-停评
 */
public class ReviewObjectStopOp extends HRDataBaseOp {
    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // This hook does not call super; it appends to the list it receives and sets that same
        // list back.
        fieldKeys.addAll(Lists.newArrayList("reviewactivity.activitystatus", "reviewstatus", "reviewgroup"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectStopValidator());
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        Arrays.stream(dataEntities).forEach(dataEntity -> dataEntity.set("reviewstatus", ObjectStatusEnum.STOP_REVIEW.getCode()));
        REVIEWOBJ_HELPER.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewQuestionService reviewQuestionService = new ReviewQuestionService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        // 终止被评估人的问卷
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first record's activity is read, so all records in one call are treated as
        // belonging to that activity, both for the collaboration record and for the calibration
        // lookup.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        // 记录协同业务数据
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        reviewActivityApplicationService.recordCollaborationBusinessData(activityId);
        // Every entity that reached this stage is included; for example, three stopped objects
        // give three ids for the questionnaire, lookup and delete steps.
        List<Long> successIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        reviewQuestionService.terminateQuestionByTerminal(successIds);
        // 删除未结束校准会话中的在线校准数据
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", successIds);
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "!=", CalibrateSessionStatusEnum.END.getCode());
        // Runs before the delete below, while the calibration rows for these objects still exist.
        // The result keeps one session id per matching row, so a session can appear more than
        // once, and it is not limited to sessions that have not ended.
        List<Long> calibrateIds = this.getCalibrateIds(activityId, successIds);
        // Both filters must hold, so rows whose session calibratestatus equals END are left in
        // place.
        this.ONLINECALIBRATION_HELPER.deleteByFilter(new QFilter[]{reviewObjectQF, calibrateStatusQF});
        //更新校准会话人数
        sessionApplicationService.updateCalibrateSessionPersonNum(calibrateIds);
    }

    private List<Long> getCalibrateIds(Long activityId, List<Long> successIds) {
        OnlineCalibrationDomainService onlineCalibrationService = new OnlineCalibrationDomainService();
        DynamicObject[] onlineCalibrationsByObj = onlineCalibrationService.getOnlineCalibrationDataByReviewObjIds(activityId, successIds);
        // Reads the calibratesession value of each returned row as a long, giving one entry per
        // row.
        return Arrays.stream(onlineCalibrationsByObj).map(obj -> obj.getLong("calibratesession")).collect(Collectors.toList());
    }

    /**
     * Instance field used only by endOperationTransaction, unlike the static REVIEWOBJ_HELPER.
     */
    private HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
}
