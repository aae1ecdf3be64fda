/*
 * Starts review activities. After validation and a batch-start hook, the transaction step gathers
 * the evaluation schemes used in each activity's dimension entries. It loads those schemes once
 * and builds a map from scheme id to evaluation item ids. Each activity is then set to GOING, and
 * every dimension whose scheme has items gets its dimevaluation list replaced by those items.
 * Finally the activities are saved, and their review objects waiting to start move to
 * GOING_UNCHECK.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.queryservice.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStartValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 盘点活动启动操作
 */
public class ReviewActivityStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The talent-map and dimension entry fields are loaded for the validators and for the
        // dimension rewrite below. That rewrite reads dimesionentry.evaluationscheme and rewrites
        // dimevaluation.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "talentmapentry",
                "talentmapentry.referstrategy", "talentmapentry.gridtemplate", "talentmapentry.xaxisdim", "talentmapentry.yaxisdim",
                "talentmapentry.talentmapconfig_tag", "dimesionentry", "dimesionentry.evaluationscheme", "dimesionentry.dimevaluation"));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityStartValidator());
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    /**
     * 批量开始盘点
     *
     * @param e 事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base hook is not called here. The step is handed to the batch-start form service
        // together with this plugin instance.
        ReviewActivityBatchStartFormService startFormService = new ReviewActivityBatchStartFormService();
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    /**
     * 启动盘点活动
     * 步骤：
     * 1. 评价维度，默认带出评价方案的所有评价项
     * 2. 设置为进行状态
     * 3. 状态为“待启动”的被盘点对象更新为“未完成”
     *
     * @param beginOperationTransactionArgs 事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        EvaluationSchemeQueryService evaluationSchemeQueryService = new EvaluationSchemeQueryService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // A set removes duplicates, so a scheme used by several dimensions or activities is
        // queried only once.
        Set<Long> evalSchemeIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            // 评价维度，默认带出所有评价项
            DynamicObjectCollection dimEntry = dataEntity.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                evalSchemeIds.add(schemeId);
            }
        }

        List<Long> evalSchemeIdList = new ArrayList<>(evalSchemeIds);
        // 查询评价方案
        DynamicObject[] evaluationSchemes = evaluationSchemeQueryService.listEvaluationSchemes(evalSchemeIdList);
        // 封装为 方案ID -> 评价项ID集合
        Map<Long, List<Long>> evaluationIdMap = new HashMap<>(evaluationSchemes.length);
        // The result may hold several rows per scheme, one per evaluation item, so rows are folded
        // into the list already stored for that scheme id. For example, rows (scheme 5, item 11)
        // and (scheme 5, item 12) give 5 -> [11, 12].
        for (DynamicObject evaluationScheme : evaluationSchemes) {
            long schemeId = evaluationScheme.getLong("id");
            List<Long> evaluationIds = evaluationIdMap.get(schemeId);
            // An empty list is treated like a missing one and replaced with a new list.
            if (HRCollUtil.isEmpty(evaluationIds)) {
                evaluationIds = new ArrayList<>(10);
            }

            long evaluationId = evaluationScheme.getLong("entryentity.evaluationitem.id");

            // A zero item id is skipped. A scheme without items still gets a map entry, but its
            // list is empty.
            if (evaluationId != 0L) {
                evaluationIds.add(evaluationId);
            }
            evaluationIdMap.put(schemeId, evaluationIds);
        }

        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // 设置为进行状态
            dynamicObject.set("activitystatus", ActivityStatusEnum.GOING.getCode());

            // 收集活动id
            ids.add(dynamicObject.getLong("id"));

            DynamicObjectCollection dimEntry = dynamicObject.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                List<Long> evaluationIds = evaluationIdMap.get(schemeId);
                // Dimensions whose scheme has no items keep their current dimevaluation rows.
                // Otherwise the rows are cleared and refilled, which overwrites any earlier
                // selection.
                if (HRCollUtil.isNotEmpty(evaluationIds)) {
                    DynamicObjectCollection dimEvaluation = entry.getDynamicObjectCollection("dimevaluation");
                    dimEvaluation.clear();

                    for (Long evaluationId : evaluationIds) {
                        // Each new row stores the evaluation item id in fbasedataid.
                        dimEvaluation.addNew().set("fbasedataid", evaluationId);
                    }
                }
            }
        });
        // The activities are saved before their review objects are updated, in the same
        // transaction.
        SaveServiceHelper.save(dataEntities);

        // 状态为“待启动”的被盘点对象更新为“未完成”
        QFilter reviewStatusQF = new QFilter("reviewstatus", "=", ObjectStatusEnum.WAIT_START.getCode());
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // Only reviewstatus is loaded, because it is the only field changed before the objects are
        // saved.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER.query("reviewstatus", new QFilter[]{reviewStatusQF, activityQF});
        // 更新被盘点对象状态为“未完成”
        Arrays.stream(reviewObjs)
                .forEach(reviewObj -> reviewObj.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode()));
        REVIEWOBJECTHELPER.save(reviewObjs);
    }

    // 盘点对象
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");
}
