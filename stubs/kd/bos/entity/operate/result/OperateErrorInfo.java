// Stand-in of the host platform (not its code): one error of an operation, on one row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private Object pkValue;
    private String errorLevel;
    private String message;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "pk=" + pkValue + " level=" + errorLevel + " message=" + message;
    }
}
