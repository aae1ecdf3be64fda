/*
 * Reads and writes review object records. It saves a list through the platform save service, lists
 * objects by id, reports which ids no longer exist, and lists an activity's objects whose status
 * is not UN_IN. The deletion check is built on the by-id listing.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/** 盘点对象领域服务 */
public class ReviewObjectService {

    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    public void save(List<DynamicObject> reviewObjects) {
        SaveServiceHelper.save(reviewObjects.toArray(new DynamicObject[0]));
    }

    /** 盘点对象id -> 是否已被删除 */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> ids) {
        Set<Long> existIds = Arrays.stream(listReviewObject(ids)).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // Each distinct requested id maps to true when the query did not return it; e.g. ids [4,
        // 4, 8] with only 8 stored give {4=true, 8=false}. distinct() keeps toMap from failing on
        // a repeated key.
        return ids.stream().distinct().collect(Collectors.toMap(Function.identity(), id -> !existIds.contains(id)));
    }

    public DynamicObject[] listReviewObject(List<Long> ids) {
        return REVIEWOBJ_HELPER.query("id,name,reviewgroup", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 活动下已加入（非未纳入）的盘点对象 */
    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        // Only the UN_IN code is excluded, so every other status, including ended or stopped ones,
        // counts as joined.
        return REVIEWOBJ_HELPER.query("id,reviewgroup,reviewstatus,adminorg", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId),
                new QFilter("reviewstatus", "!=", ObjectStatusEnum.UN_IN.getCode())});
    }
}
