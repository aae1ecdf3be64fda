// Stand-in of the host platform (not its code): a validator run by the operation on its rows.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, ErrorLevel.Error, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addError(dataEntity, ErrorLevel.FatalError, message);
    }

    private void addError(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setPkValue(dataEntity.getDataEntity().getPkValue());
        error.setErrorLevel(level.name());
        error.setMessage(message);
        errors.add(error);
    }
}
