/*
 * Operation plugin that finishes online calibration and then pushes recommended talent into talent
 * pools. Inside the transaction it sends all records to the calibration service's finish step and
 * records collaboration business data for the first record's activity. After the transaction it
 * syncs the recommended pools for the record ids and labels each record by person name in the
 * operation result. Each per-employee, per-pool failure from the sync becomes a fatal error on
 * that record, and a failed or empty sync result is thrown as a business exception.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;

/**
 * <p>
 * 在线校准结束操作服务
 * </p>
 */
public class OnlineCalibrationFinishOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The employee, person name and recommended pool entries are loaded here because the
		// after-transaction step builds its error keys and messages from them.
		fieldKeys.addAll(Lists.newArrayList("person", "calibratebefore", "calibrateresult", "calibratereason",
				"reviewactivity", "reviewobject", "calibratesession", "modifier", "modifytime", "employee",
				"entryentity_rectalentpool.talentpool"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
		// 获取要校准的数据
		DynamicObject[] dataEntities = e.getDataEntities();
		// An empty batch skips both the finish step and the collaboration record.
		if (dataEntities.length == 0) {
			return;
		}
		List<DynamicObject> calibrateObjs = Arrays.stream(dataEntities).collect(Collectors.toList());
		// 进行校准结束
		calibrationApplicationService.finishCalibrate(calibrateObjs);
		// 记录协同业务数据，只存在同一个测评引入的参评人校准，不存在混数据情况
		DynamicObject activityObj = calibrateObjs.get(0).getDynamicObject("reviewactivity");
		if (activityObj != null) {
			long activityId = HRDyObjectPropUtil.getId(activityObj);
			calibrationApplicationService.recordCollaborationBusinessData(activityId);
		}
	}

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
			return;
		}
		List<Long> ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
				.collect(Collectors.toList());
		//推荐人才入池
        OnlineCalibrationApplicationService onlineCalibrationApplicationService = new OnlineCalibrationApplicationService();
        // The result is read three ways below. An empty map means the call failed with a default
        // message. A non-null errorMsg means it failed with that text. Otherwise data lists the
        // failed employee and pool pairs.
        Map<String,Object> syncResult = onlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent(ids);
        OperationResult operationResult = getOperationResult();
        //处理推送人才库结果，以人员姓名作为单据标识
        Map<Object,String> billNoMap = Arrays.stream(dataEntities).collect(Collectors.toMap(dataEntity -> dataEntity.getPkValue(), dataEntity-> dataEntity.getString("person.name"), (v1,v2)->v2));
        operationResult.setBillNos(billNoMap);
        if (!syncResult.isEmpty() && syncResult.get("errorMsg") == null){
            //调用成功,处理失败情况 以员工id+储备池id为key
            List<Map<String, Object>> errorInfoList = (List<Map<String, Object>>) syncResult.get("data");
            if(CollectionUtils.isEmpty(errorInfoList)){
            	return;
			}
            // The key is the employee text followed by the pool text with no separator, so
            // employee 101 and pool 7 give "1017". When two entries share a key, the first one is
            // kept.
            Map<String,Map<String,Object>> errorResultMap = 
                    errorInfoList.stream().collect(Collectors.toMap(errorInfoMap -> {
                        Object employee = errorInfoMap.get("employee");
                        Object recommendIntoPool = errorInfoMap.get("recommendintopool");
                        return employee + String.valueOf(recommendIntoPool);
                    } ,errorInfoMap -> errorInfoMap , (v1,v2)-> v1));
            //逐条校准数据记录推荐入池失败信息
            Arrays.stream(dataEntities).forEach(dataEntity -> {
	            //推荐入池人才列表
				DynamicObjectCollection recTalentPoolEntry = dataEntity.getDynamicObjectCollection("entryentity_rectalentpool");
                // Records with no recommended pool entries produce no errors.
                if(recTalentPoolEntry.isEmpty()){
                    return;
                }
	            String employeeId = dataEntity.getString("employee.id");
	            String personName = dataEntity.getString("person.name");
	            recTalentPoolEntry.forEach(recTalentPool -> {
		            String talentPoolId = recTalentPool.getString("talentpool.id");
		            String talentPoolName = recTalentPool.getString("talentpool.name");
                    // This builds the same key shape as the map, employee id text followed by pool
                    // id text, so a pair that synced without error finds no entry and is skipped.
                    Map<String, Object> errorResult = errorResultMap.get(employeeId + talentPoolId);
                    if(errorResult == null){
                        return;
                    }
		            String errorMsgContent = (String) errorResult.get("errorMsg");
		            String recommendFailMsg =  MessageFormat.format(ResManager.loadKDString("“{0}”推荐至储备池“{1}”失败。原因：{2}。","ReviewObjectList_3", "tdc-oatr-formplugin"),
				         personName,talentPoolName,errorMsgContent);
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		            operateErrorInfo.setPkValue(dataEntity.getPkValue());
		            // Each failed pair becomes a separate fatal error on the record's primary key,
		            // so one record can carry several messages.
		            operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
		            operateErrorInfo.setMessage(recommendFailMsg);
		            operationResult.addErrorInfo(operateErrorInfo);
	            });
            });
            // A successful call that contains failures still returns normally; those failures are
            // reported only through the operation result.
            return;
        }
        //调用失败 抛错误到客户端
        String errorMsg = syncResult.isEmpty() ? ResManager.loadKDString("同步人才池接口异常，请联系管理员。","OnlineCalibrationApplicationService_0", "tdc-oatr-business") : syncResult.get("errorMsg").toString();
        throw new KDBizException(errorMsg);
    }

}
