package kd.tdc.oatr.bussiness.domain.collaborator;

import kd.bos.dataentity.entity.DynamicObject;

/** 盘点工具服务 */
public interface ReviewToolService {

    /** 快照评价项 */
    void evaluationItemSnapshot(DynamicObject[] activities);
}
