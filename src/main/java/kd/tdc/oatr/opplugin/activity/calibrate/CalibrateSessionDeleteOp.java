/*
 * Operation plugin run when calibration sessions are deleted. It loads the organizer, status and
 * review activity fields. It registers the delete validator after telling the base reference
 * checks to ignore references from the online calibration entity. After the transaction it records
 * collaboration business data for the review activity.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateDeleteValidator;

/**
 * <p>
 * 校准会删除
 * </p>
 */
public class CalibrateSessionDeleteOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(Lists.newArrayList("organizers", "calibratestatus", "reviewactivity"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        // 删除校准会时忽略在线校准表 oatr_onlinecalibration 的引用关系
        getOption().setVariableValue("ignorerefentityids", "oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new CalibrateDeleteValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the first entity's activity is read, so every session deleted in one batch is
		// recorded under that single activity id.
		Long activityId = dataEntities[0].getLong("reviewactivity.id");
		//记录协同业务数据
		ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
		reviewActivityApplicationService.recordCollaborationBusinessData(activityId);
	}

}
