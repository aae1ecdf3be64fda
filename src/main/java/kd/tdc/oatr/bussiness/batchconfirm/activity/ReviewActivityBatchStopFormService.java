package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;

/** 盘点活动批量停止确认 */
public class ReviewActivityBatchStopFormService extends AbstractBatchConfirmFormService {
}
