package kd.tdc.oatr.bussiness.batchconfirm;

/** 评估计划批量开始确认 */
public class ReviewPlanBatchStartFormService extends AbstractBatchConfirmFormService {
}
