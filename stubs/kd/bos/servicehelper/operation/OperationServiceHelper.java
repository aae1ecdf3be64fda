// Stand-in of the host platform (not its code): runs an operation on an entity's rows through the plugins and validators
// that metadata.json names for it, then does the host's own action (save, submit, delete or nothing).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;

@SuppressWarnings("unchecked")
public class OperationServiceHelper {

    /** Runs the operation on rows to save (DynamicObject) or on stored ids. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] targets, OperateOption option) {
        Map<String, Object> operation = EntityMetadataCache.getOperation(entity, opKey);
        OperationResult result = new OperationResult();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object target : targets) {
            DynamicObject row = target instanceof DynamicObject ? (DynamicObject) target
                    : Store.load(entity, Long.parseLong(target.toString()));
            if (row == null) {
                throw new KDBizException("No " + entity + " row " + target);
            }
            Store.assignIds(row);
            rows.add(row);
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) operation.getOrDefault("plugins", new ArrayList<>())) {
            AbstractOperationServicePlugIn plugin = newInstance(name);
            plugin.initialize(option, opKey, result);
            plugins.add(plugin);
        }
        // No database transaction is opened here: on an exception the rollback only calls each
        // plugin's rollbackOperation, and rows already passed to Store.save or Store.delete keep
        // that change.
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            ((List<String>) operation.getOrDefault("validators", new ArrayList<>()))
                    .forEach(name -> validatorArgs.addValidator(newInstance(name)));
            plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
            if (!validate(rows, validatorArgs.getValidators(), option, opKey, result)) {
                return result;
            }
            DynamicObject[] dataEntities = rows.toArray(new DynamicObject[0]);
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
            plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));
            if (beforeArgs.isCancel()) {
                result.setMessage(beforeArgs.getCancelMessage());
                return result;
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(beginArgs));
            if (!beginArgs.isCancelOperation()) {
                hostAction((String) operation.get("type"), entity, dataEntities);
            }
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(dataEntities)));
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities)));
            rows.forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
            result.setSuccess(result.getAllErrorInfo().isEmpty());
        } catch (RuntimeException e) {
            plugins.forEach(plugin -> plugin.rollbackOperation(new RollbackOperationArgs(rows.toArray(new DynamicObject[0]))));
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** Runs every validator; rows with an error leave the operation, a fatal error stops it whole. */
    private static boolean validate(List<DynamicObject> rows, List<AbstractValidator> validators, OperateOption option,
                                    String opKey, OperationResult result) {
        ExtendedDataEntity[] extendedData = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<Object> failed = new HashSet<>();
        boolean fatal = false;
        for (AbstractValidator validator : validators) {
            validator.initialize(extendedData, option, opKey);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getPkValue());
                fatal |= ErrorLevel.FatalError.name().equals(error.getErrorLevel());
            }
        }
        rows.removeIf(row -> failed.contains(row.getPkValue()));
        // an operation run on no rows (runner target "-") still runs its hooks
        return !fatal && (failed.isEmpty() || !rows.isEmpty());
    }

    private static void hostAction(String type, String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if ("submit".equals(type)) {
                row.set(EntityMetadataCache.getStatusField(entity), "B");
            }
            if ("delete".equals(type)) {
                Store.delete(entity, row.getLong("id"));
            } else if (!"donothing".equals(type)) {
                Store.save(row);
            }
        }
    }

    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot load " + className + ": " + e);
        }
    }
}
