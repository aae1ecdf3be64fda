/*
 * Checks, for each review activity being saved, that the current user holds the save permission on
 * the activity's creating organization, and fails that entity fatally otherwise. The permission
 * item is picked per entity from whether it was loaded from the database, then the user's
 * permitted organizations are fetched and matched against createorg.id.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ReviewActivityCreateOrgValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
            // 新增与修改使用不同的权限项
            String permit = "47156aff000000ac";
            // Entities loaded from the database are edits, so they take the second permission
            // item, while new entities keep the first.
            if(fromDatabase) {
                permit = "4715a0df000000ac";
            }
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().
                            getCurrUserId(),
                    "34", "23I=0+6+0DLX", "oatr_reviewactivity", permit);
            // Permission on all organizations passes without consulting the list; otherwise the
            // creating organization's id must be in the permitted set.
            if(!result.hasAllOrgPerm() && !result.getHasPermOrgs().contains(dataEntity.getDataEntity().getLong("createorg.id"))) {
                String errorMsg = ResManager.loadKDString("无“我管理的盘点活动”的“保存”权限，请联系管理员。",
                        "ReviewActivityCreateOrgValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(dataEntity, errorMsg);
            }
        }


    }
}
