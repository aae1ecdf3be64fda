/*
 * Gives operation plugins a shared way to check that review objects still exist. getDataExistMap
 * sends the entities' ids to ReviewObjectService in one batch. validateDataDelete then looks each
 * entity up in the returned map.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;

public interface ReviewObjectOperate {

    default String validateDataDelete(DynamicObject dataEntity, Map<Long, Boolean> reviewObjExistMap) {
        long reviewObjId = dataEntity.getLong("id");
        Boolean objExist = reviewObjExistMap.get(reviewObjId);
        // Both a missing id and true produce the message; only an explicit false returns null. For
        // example, {5:false} passes entity 5 and fails entity 6.
        if (Objects.isNull(objExist) || objExist) {
            //并发数据被删除，参评对象数据不存在
            return ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                    "ReviewObjectOperate_0", "tdc-oatr-opplugin");
        }
        return null;
    }

    default Map<Long, Boolean> getDataExistMap(ExtendedDataEntity[] dataEntities) {
        List<Long> reviewObjIds = Arrays.stream(dataEntities)
                .map(obj->obj.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // Returns the service's map unchanged, keyed by review object id.
        return new ReviewObjectService().listReviewObjectIsDelete(reviewObjIds);
    }
}
