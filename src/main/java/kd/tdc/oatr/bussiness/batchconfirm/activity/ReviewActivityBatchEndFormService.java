package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;

/** 盘点活动批量完成确认 */
public class ReviewActivityBatchEndFormService extends AbstractBatchConfirmFormService {
}
