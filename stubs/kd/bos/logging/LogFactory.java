// Stand-in of the host platform (not its code): logs go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                System.err.println(type.getSimpleName() + ": " + message + " " + throwable);
            }
        };
    }
}
