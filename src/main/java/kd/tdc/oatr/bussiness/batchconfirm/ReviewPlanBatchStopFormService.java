package kd.tdc.oatr.bussiness.batchconfirm;

/** 评估计划批量停止确认 */
public class ReviewPlanBatchStopFormService extends AbstractBatchConfirmFormService {
}
