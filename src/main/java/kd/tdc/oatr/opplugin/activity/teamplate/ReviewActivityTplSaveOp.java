/*
 * Save operation for activity templates. It loads the change-time and talent-map fields, registers
 * the talent-map validator, and stamps the save time on every template when the transaction
 * begins.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/** 盘点活动模板-保存 */
public class ReviewActivityTplSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields must be listed here to be loaded onto the operation's data entities; the
        // timestamp is written below.
        e.getFieldKeys().add("contentchangetime");
        e.getFieldKeys().add("talentmapentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // One Date is taken before the loop, so all templates saved together get the same time.
        Date now = new Date();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("contentchangetime", now);
        }
    }
}
