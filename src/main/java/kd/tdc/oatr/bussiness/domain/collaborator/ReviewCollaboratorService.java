package kd.tdc.oatr.bussiness.domain.collaborator;

import kd.bos.dataentity.entity.DynamicObject;

/** 盘点协同人服务 */
public interface ReviewCollaboratorService {

    /** 快照协同人姓名 */
    void personInfoSnapshot(DynamicObject[] activities);

    /** 更新活动协同人数 */
    void updateActivityCollaboratorNum(long activityId);
}
