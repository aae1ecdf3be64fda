package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;

/** 盘点活动批量开始确认 */
public class ReviewActivityBatchStartFormService extends AbstractBatchConfirmFormService {
}
