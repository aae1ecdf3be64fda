package kd.tdc.oatr.bussiness.domain.reviewobjct;

import kd.bos.dataentity.entity.DynamicObject;

/** 盘点对象快照服务 */
public interface ReviewObjectSnapshotService {

    /** 快照已加入盘点对象的人员信息 */
    void personInfoSnapshot(DynamicObject[] activities);
}
