/*
 * Rechecks, in collaboration mode only, that the current user is still a collaborator on the
 * review groups a review-object operation touches. It loads collaborator user IDs for the relevant
 * groups in one call. It then checks each row's own group, or the target group from the
 * "reviewgroup" variable when the operation is a join. A group change also checks the destination
 * group given in "after_reviewgroup". Each missing permission adds a refresh-the-page error to
 * that row.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

/**
 * 功能描述: 盘点分组协同人权限变化校验,加入盘点组、解散盘点组、修改至其他盘点组需要再次校验当前用户是否拥有操作权限,
 * 否则禁止操作
 */
public class ReviewObjectReviewGroupPermValidator extends HRDataBaseValidator
        implements ReviewObjectOperate {

    @Override
    public void validate() {
        super.validate();
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        // 协同模式下的二度校验
        String collaborationFlag =
                this.getOption().getVariableValue("collaboration_flag");
        // If collaboration_flag is anything but "1", including absent, no check runs and every row
        // passes.
        if ("1".equals(collaborationFlag)) {
            // 获取盘点活动下的所有盘点组
            String activityIdStr = this.getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);
            DynamicObject[] reviewGroupObjs = reviewGroupService.listReviewGroupByCollId(activityId);
            List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
            // 此处针对 加入 操作需特殊处理
            if ("donothing_joinreviewobj".equals(getOperateKey())) {
                String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                // For a join, only the target group's collaborators are loaded. The loop also uses
                // that group as every row's group, in place of the row's own reviewgroup.
                reviewGroupIds = Lists.newArrayList(Long.parseLong(joinReviewGroupIdStr));
            }
            // 获取协同人
            Map<Long, List<Long>> reviewGroupCollaborationIdMap = reviewGroupService.listReviewGroupCollaboratorMap(reviewGroupIds);
            for (ExtendedDataEntity extendedData : this.getDataEntities()) {
                DynamicObject dataEntity = extendedData.getDataEntity();
                long reviewGroupId = dataEntity.getLong("reviewgroup.id");
                if ("donothing_joinreviewobj".equals(getOperateKey())) {
                    String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                    reviewGroupId = Long.parseLong(joinReviewGroupIdStr);
                }
                // A group with no entry in the map yields null, and null counts as no permission.
                List<Long> collaborationIds = reviewGroupCollaborationIdMap.get(reviewGroupId);
                long currUserId = RequestContext.get().getCurrUserId();

                // The flag skips the destination check for a row that already failed, so each row
                // gets at most one permission error.
                boolean needContinueCheck = true;
                // 当前用户无协同权限
                if (CollectionUtils.isEmpty(collaborationIds) || !collaborationIds.contains(currUserId)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin",
                            new Object[0]));
                    needContinueCheck = false;
                }
                // 修改盘点分组
                if ("donothing_changegroup".equals(getOperateKey()) && needContinueCheck) {
                    String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
                    // The destination group's collaborators are found only if that group is among
                    // the activity's groups loaded above. Otherwise afterCollaborationIds is null
                    // and the row fails.
                    long afterGroupId = Long.parseLong(afterReviewGroup);
                    List<Long> afterCollaborationIds =
                            reviewGroupCollaborationIdMap.get(afterGroupId);
                    // 修改后的分组当前用户无协同权限
                    if (CollectionUtils.isEmpty(afterCollaborationIds) || !afterCollaborationIds.contains(currUserId)) {
                        this.addErrorMessage(extendedData,
                                ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                        "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin",
                                        new Object[0]));
                    }
                }
            }

        }

    }
}
