/*
 * Operation plugin that starts online calibration for a batch of calibration records. It loads the
 * person, before, result, reason, activity, review object and session fields, and it adds a begin
 * validator. Inside the transaction it passes all records to the calibration service's begin step.
 * It then records collaboration business data for the activity of the first record.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.OnlineCalibrateBeginValidator;

/**
 * <p>
 * 在线校准开始操作服务
 * </p>
 */
public class OnlineCalibrationBeginOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// These fields must be loaded so that the service and the activity lookup below can read
		// them from the entities.
		fieldKeys.addAll(Lists.newArrayList("person", "calibratebefore", "calibrateresult", "calibratereason",
				"reviewactivity", "reviewobject", "calibratesession"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new OnlineCalibrateBeginValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
		// 获取要校准的数据
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty batch skips both the begin step and the collaboration record.
		if (dataEntities.length == 0) {
			return;
		}
		List<DynamicObject> calibrateObjs = Arrays.stream(dataEntities).collect(Collectors.toList());
		// 进行校准开始
		calibrationApplicationService.beginCalibrate(calibrateObjs);
		// 记录协同业务数据，只存在同一个测评引入的参评人校准，不存在混数据情况
		DynamicObject activityObj = calibrateObjs.get(0).getDynamicObject("reviewactivity");
		// The first record's activity stands for the whole batch; if that record has no activity,
		// no collaboration data is recorded.
		if (activityObj != null) {
			long activityId = HRDyObjectPropUtil.getId(activityObj);
			calibrationApplicationService.recordCollaborationBusinessData(activityId);
		}
	}

}
