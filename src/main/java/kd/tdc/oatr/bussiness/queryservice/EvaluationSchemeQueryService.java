/*
 * Returns a flat original-array query of evaluation schemes by id. A scheme with three evaluation
 * items comes back as three rows, each pairing the scheme id with one item id.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 评价方案查询服务 */
public class EvaluationSchemeQueryService {

    /** 平铺查询：每个方案评价项一行（id, entryentity.evaluationitem.id） */
    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        return new HRBaseServiceHelper("oatr_evalscheme").queryOriginalArray("id,entryentity.evaluationitem.id",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }
}
