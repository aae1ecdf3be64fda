/*
 * Deletes review activities and keeps related data consistent. It adds the status, plan and
 * template fields to the load. It registers a delete validator and skips reference checks for the
 * grouping, tool and review-object entities. Inside the transaction it lowers the reference counts
 * of every referenced activity template and review plan. At the end of the transaction it removes
 * the groups, tools and review objects that point at the deleted activities. The counts are
 * changed with one batched call per service, so each template or plan is updated once with its
 * total delta.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityDeleteValidator;

/**
 * 删除盘点活动
 */
public class ReviewActivityDeleteOp extends HRDataBaseOp {

    /**
     * Repository for the grouping entity. Together with the tool and review-object helpers
     * declared at the bottom, it is used only to delete child rows by activity id.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added to the fields loaded for the data entities, so the transaction step
        // can read plan and template values from them.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "reviewplan", "activitytemplate"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 忽略常用反向引用实体的引用校验
        this.getOption().setVariableValue("ignorerefentityids", "oatr_colreviewgroup"
                + ",oatr_reviewgroup,oatr_reviewtool,oatr_reviewobjectf7");
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // 更新活动数据中，活动模板与盘点方案的被引用数
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
        ReviewPlanService reviewPlanService = new ReviewPlanService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Each map is keyed by the referenced template or plan object and holds a negative delta.
        // Equal keys add up, so two deleted activities that share one template give that template
        // -2.
        Map<DynamicObject, Integer> tplActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        Map<DynamicObject, Integer> planActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // region 更新活动模板被引用数
            DynamicObject activityTemplate = dataEntity.getDynamicObject("activitytemplate");
            if (activityTemplate != null) {
                // The first occurrence starts at -1, and each further occurrence subtracts one
                // more.
                if (!tplActivityNumOfRef.containsKey(activityTemplate)) {
                    tplActivityNumOfRef.put(activityTemplate, -1);
                } else {
                    Integer refNum = tplActivityNumOfRef.get(activityTemplate);
                    tplActivityNumOfRef.put(activityTemplate, refNum - 1);
                }
            }
            // endregion

            // region 更新盘点方案被引用数
            DynamicObject reviewPlan = dataEntity.getDynamicObject("reviewplan");
            if (reviewPlan != null) {
                if (!planActivityNumOfRef.containsKey(reviewPlan)) {
                    planActivityNumOfRef.put(reviewPlan, -1);
                } else {
                    Integer refNum = planActivityNumOfRef.get(reviewPlan);
                    planActivityNumOfRef.put(reviewPlan, refNum - 1);
                }
            }
            // endregion
        });

        // Each service gets its accumulated deltas in one call. The map is empty when no deleted
        // activity references a template or plan.
        reviewActivityTplService.updateTemplateActivityNumOfRef(tplActivityNumOfRef);
        reviewPlanService.updatePlanActivityNumOfRef(planActivityNumOfRef);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 手动删除活动关联的分组、工具与盘点对象数据
        List<Long> activityIds = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        REVIEWGROUP_REPOSITORY.deleteByFilter(
                new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
        REVIEWTOOL_REPOSITORY.deleteByFilter(
                new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
        REVIEWOBJECTHELPER.deleteByFilter(
                new QFilter[]{new QFilter("reviewactivity.id", "in", activityIds)});
    }

    private static final HRBaseServiceHelper REVIEWTOOL_REPOSITORY = new HRBaseServiceHelper("oatr_reviewtool");
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");
}
