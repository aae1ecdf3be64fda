/*
 * Operation plugin for saving a calibration session. Before the transaction commits, it reads the
 * review object ids, activity id and talent map id passed in as operation options. It stores the
 * number of review objects as the session's person count and hands these values, with the session
 * id, to the online calibration service to create and sync calibration data. After the transaction
 * it records collaboration business data for the same activity id.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSaveValidator;

/**
 * <p>
 * 校准会保存
 * </p>
 */
public class CalibrateSessionSaveOp extends HRDataBaseOp {

	private static final Log log = LogFactory.getLog(CalibrateSessionSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		e.getFieldKeys().add("reviewactivity");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
		// 获取校准会信息
		DynamicObject calibrateSessionObj = e.getDataEntities()[0];
		// 获取参评人信息
		String reviewObjIdsStr = getOption().getVariableValue("reviewObjIds");
		String activityIdStr = getOption().getVariableValue("activityId");
		// The reviewObjIds option must hold a JSON array of long ids, and its size becomes
		// calibratepersonnum; for example "[11,12,13]" gives 3.
		List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdsStr, new TypeReference<List<Long>>() {
		});
		// 校准会人数更新
		calibrateSessionObj.set("calibratepersonnum", reviewObjIds.size());
		// Only the first data entity is treated as the session, so one session is handled per
		// save.
		long calibrateSessionId = calibrateSessionObj.getLong("id");
		long activityId = Long.parseLong(activityIdStr);
		String talentMapId = getOption().getVariableValue("talentmap");
		// 新增在线校准数据并同步至测评数据中心
		calibrationApplicationService.syncOnlineCalibrationData(activityId, calibrateSessionId, reviewObjIds,
				talentMapId);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// The activity id comes from the same option used before the commit, not from the saved
		// entity, so both steps use one value.
		String activityId = getOption().getVariableValue("activityId");
		// 记录协同业务数据
		ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
		reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
	}
}
