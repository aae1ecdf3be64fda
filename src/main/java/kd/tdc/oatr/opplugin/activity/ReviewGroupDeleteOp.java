/*
 * Deletes review groups. Before validation it lists three tool entities whose references the
 * delete checks should ignore. After the transaction it collects the deleted group ids and asks
 * the tool application service to remove the data linked to them.
 */
package kd.tdc.oatr.opplugin.activity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;

public class ReviewGroupDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加忽略实体，排除检验
        getOption().setVariableValue("ignorerefentityids", String.join(",", "oatr_reviewtool", "oatr_outertoolentity", "oatr_innertoolentity"));
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 删除盘点组后，删除相关的关联数据
        List<Long> reviewGroupIds = Arrays.stream(e.getDataEntities()).map(entity -> entity.getLong("id")).collect(Collectors.toList());

        ReviewToolApplicationService reviewToolApplicationService = new ReviewToolApplicationService();
        reviewToolApplicationService.deleteRelReviewGroup(reviewGroupIds);
    }

}
