// Stand-in of the host platform (not its code): a log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable throwable);
}
