package kd.tdc.oatr.bussiness.batchconfirm;

/** 评估计划批量结束确认 */
public class ReviewPlanBatchEndFormService extends AbstractBatchConfirmFormService {
}
