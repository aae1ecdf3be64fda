// Stand-in of the host platform (not its code): the base of the operation plugins; on delete it adds the host's reference check.
package kd.hr.hbp.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.Store;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if ("delete".equals(getOperateKey())) {
            e.addValidator(new RefCheckValidator());
        }
    }

    /** A row still referenced from an entity not named in ignorerefentityids can't be deleted. */
    private static class RefCheckValidator extends AbstractValidator {
        @Override
        public void validate() {
            Set<String> ignored = Arrays.stream(getOption().getVariableValue("ignorerefentityids", "").split(","))
                    .map(name -> EntityMetadataCache.canonical(name.trim())).collect(Collectors.toSet());
            Map<String, List<DynamicObject>> others = EntityMetadataCache.getEntityNames().stream()
                    .filter(other -> !ignored.contains(other)).collect(Collectors.toMap(other -> other, other -> Store.query(other, null)));
            for (ExtendedDataEntity extendedData : getDataEntities()) {
                DynamicObject row = extendedData.getDataEntity();
                String entity = EntityMetadataCache.canonical(row.getDynamicObjectType().getName());
                EntityMetadataCache.getEntityNames().stream().filter(others::containsKey)
                        .filter(other -> others.get(other).stream().anyMatch(ref -> Store.refersTo(ref, entity, row.getLong("id"))))
                        .findFirst().ifPresent(other -> addErrorMessage(extendedData,
                                ResManager.loadKDString("数据已被“{0}”引用，不能删除。", "HRDataBaseOp_0", "hrmp-hbp-opplugin", other)));
            }
        }
    }
}
