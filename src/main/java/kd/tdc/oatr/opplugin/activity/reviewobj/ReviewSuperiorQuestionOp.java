/*
 * Submits superior questionnaires. The validator checks each record: choosing "3" in titlefive
 * needs a non-blank titlefiveother, and a record already stored is re-read by id and must have a
 * stored evalstatus of "A". The transaction step only stamps the current user as modifier on each
 * entity and saves nothing itself.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 上级问卷-提交
 */
public class ReviewSuperiorQuestionOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("evalstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String titleFive = dataEntity.getString("titlefive");
                    // Only the value "3" requires the free-text field, and a blank or
                    // whitespace-only titlefiveother then fails. Other choices skip this check.
                    if ("3".equals(titleFive)) {
                        String other = dataEntity.getString("titlefiveother");
                        if (StringUtils.isBlank(other)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("请按要求填写“5、适合发展路线”。", "ReviewSuperiorQuestionOp_0",
                                            "tdc-oatr-opplugin", new Object[0]));
                        }
                    }
                    // New records skip the status check because there is no stored row to read.
                    // For stored ones the status comes from the database copy, not from the
                    // submitted entity, which costs one query per record.
                    if (dataEntity.getDataEntityState().getFromDatabase()) {
                        DynamicObject dbDataEntity =
                                new ReviewSuperiorEvalQueryService().getQuestionById(dataEntity.getLong("id"));
                        String evalStatus = dbDataEntity.getString("evalstatus");
                        if (!"A".equals(evalStatus)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("仅可提交状态为“待提交”的问卷。", "ReviewEmpQuestionOp_0",
                                            "tdc-oatr-opplugin", new Object[0]));
                        }
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Only the field is set here; no save call is made in this method.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
