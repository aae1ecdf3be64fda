// Stand-in of the host platform (not its code): how bad a validation error is; a fatal one stops the whole operation.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
