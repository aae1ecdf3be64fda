/*
 * Saves a review group within a review activity. The save is rejected when the activity identified
 * by the activityId option has ended. Inside the transaction it applies tool-use flags passed in a
 * Base64-serialized toolEntryMap option, then sends work-order notifications to collaborators. On
 * a new form every collaborator is notified, using a copy with all entry statuses reset. After the
 * transaction it recomputes the activity's collaborator count, again from the activityId option,
 * so that option must be set for validation and for the end step.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;
import kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

import org.apache.commons.lang.StringUtils;

/**
 *  @description 盘点组保存插件
 *  1、处理盘点组关联的内部工具和外部工具
 *  2、保存盘点组后增加工单待办
 *  3、设置盘点人员的汇总数
 */
public class ReviewGroupSaveOp extends HRDataBaseOp {
    private final static Log LOG = LogFactory.getLog(ReviewGroupSaveOp.class);

    /**
     * 添加需要更新的字段
     * 
     * @param preparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        // The entry collections and collaborator fields are loaded so the tool handling and
        // notifications below can read them.
        super.onPreparePropertys(preparePropertysEventArgs);
        // 添加添加时更新需要校验的字段
        preparePropertysEventArgs.getFieldKeys().addAll(Arrays.asList("collaborator", "reviewobjnum", "colstatus", "reviewactivity", "adminorg", "position", "job", "std_position",
            "entryentity", "entryentity_inner", "entryentity_outer"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 加入无效盘点活动校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The activity id comes from an operation option, not from the group entity, and
                // is parsed as a long.
                String activityId = getOption().getVariableValue("activityId");
                ReviewActivityQueryService service = new ReviewActivityQueryService();
                boolean flag = service.getReviewActivityEnd(Long.parseLong(activityId));
                // When the activity is reported as ended, every entity in the batch gets a fatal
                // error, so no group in it is saved.
                if (flag) {
                    for (ExtendedDataEntity dataEntity : getDataEntities()) {
                        addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能保存盘点组。", "ReviewGroupSaveOp_0", "tdc-oatr-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        ReviewToolApplicationService reviewToolApplicationService = new ReviewToolApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before any tool update or notification, but
        // endOperationTransaction still recomputes the collaborator count.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Only the first entity's id is used as the group key in both tool maps below.
        DynamicObject dataEntity = dataEntities[0];

        // 处理分录中内部工具和外部工具
        String toolEntryMapStr = getOption().getVariableValue("toolEntryMap", "");
        if (!StringUtils.isBlank(toolEntryMapStr)) {
            Map<String, List<Map<String, Object>>> toolEntryMap = (Map<String, List<Map<String, Object>>>)SerializationUtils.deSerializeFromBase64(toolEntryMapStr);
            List<Map<String, Object>> pageEntryInnerList = toolEntryMap.get("entryentity_inner");
            if (!CollectionUtils.isEmpty(pageEntryInnerList)) {
                // Builds tool id to group id to use flag, e.g. rows {innertoolentity=5,
                // innertooluse=true} and {innertoolentity=7, innertooluse=false} for group 100
                // give {5={100=true}, 7={100=false}}; a repeated tool id keeps the last row's
                // flag.
                Map<Long, Map<Long, Boolean>> groupOfInnerTool = Maps.newHashMapWithExpectedSize(pageEntryInnerList.size());
                pageEntryInnerList.forEach(
                    innerMap -> groupOfInnerTool.computeIfAbsent((Long)innerMap.get("innertoolentity"), v -> Maps.newHashMapWithExpectedSize(1)).put(dataEntity.getLong("id"), (Boolean)innerMap.get("innertooluse")));
                reviewToolApplicationService.updateReviewInnerTool(groupOfInnerTool);
            }

            List<Map<String, Object>> pageEntryOuterList = toolEntryMap.get("entryentity_outer");
            if (!CollectionUtils.isEmpty(pageEntryOuterList)) {
                Map<Long, Map<Long, Boolean>> groupOfOuterTool = Maps.newHashMapWithExpectedSize(pageEntryOuterList.size());
                // Same grouping as the inner tools, keyed by outertoolentity and outertooluse.
                pageEntryOuterList
                    .forEach(outer -> groupOfOuterTool.computeIfAbsent((Long)outer.get("outertoolentity"), v -> Maps.newHashMapWithExpectedSize(1)).put(dataEntity.getLong("id"), (Boolean)outer.get("outertooluse")));
                reviewToolApplicationService.updateReviewOuterTool(groupOfOuterTool);
            }
        }

        String formStatus = getOption().getVariableValue("formstatus", "");
        // Only the exact form status "addnew" takes the new-group path; any other or missing value
        // sends the plain notification.
        if (HRStringUtils.equals(formStatus, "addnew")) {
            // 新增form表单状态 需要发送工单的是所有的盘点人员
            DynamicObject copyDataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dataEntity, copyDataEntity);
            // 再次赋值id
            copyDataEntity.set("id", dataEntity.getLong("id"));
            DynamicObjectCollection entryEntity = copyDataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // Setting every row to "0" makes the copy present all collaborators in that status
                // to the notification service.
                entry.set("colstatus", "0");
            }
            // 发送工单待办
            reviewApplicationService.sendMsgNotifyCollaborator(dataEntities, new DynamicObject[] {copyDataEntity});
        } else {
            // Edits pass only the saved entities.
            reviewApplicationService.sendMsgNotifyCollaborator(dataEntities);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Runs after the transaction, so the count reflects the group just saved.
        new ReviewCollaboratorServiceImpl().updateActivityCollaboratorNum(Long.parseLong(getOption().getVariableValue("activityId")));
    }
}
