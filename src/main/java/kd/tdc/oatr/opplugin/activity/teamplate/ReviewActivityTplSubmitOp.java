/*
 * Submits a review activity template using all of the template save operation's behaviour. It only
 * loads more fields: enable, contentchangetime, and the talent map entry, tag, strategy, grid
 * template and both axis dimensions.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 评估方案模板-提交,继承保存的逻辑,追加字段列表
 */
public class ReviewActivityTplSubmitOp extends ReviewActivityTplSaveOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("contentchangetime");
        e.getFieldKeys().add("talentmapentry");
        e.getFieldKeys().add("talentmapconfig_tag");
        e.getFieldKeys().add("referstrategy");
        e.getFieldKeys().add("gridtemplate");
        e.getFieldKeys().add("xaxisdim");
        e.getFieldKeys().add("yaxisdim");


    }
}
