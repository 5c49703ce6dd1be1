/*
 * Logger that forwards each message unchanged to an SLF4J logger, so output follows the host
 * application's SLF4J configuration.
 */
package top.itembox.fbox.logging;

/**
 * 适配 SLF4J 的日志实现
 */
public class Slf4jLogger implements Logger {
    private final org.slf4j.Logger delegate;

    public Slf4jLogger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void logInformation(String message) {
        delegate.info(message);
    }

    @Override
    public void logWarning(String message) {
        delegate.warn(message);
    }

    @Override
    public void logError(String message) {
        delegate.error(message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        delegate.error(message, throwable);
    }

    @Override
    public void logTrace(String message) {
        // SLF4J's debug level is used for trace messages.
        delegate.debug(message);
    }
}
