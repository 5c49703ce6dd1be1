/*
 * Wraps the SLF4J logger registered under the same name.
 */
package top.itembox.fbox.logging;

/**
 * 适配 SLF4J 的日志工厂
 */
public class Slf4jLoggerFactory implements LoggerFactory {
    @Override
    public Logger createLogger(String name) {
        return new Slf4jLogger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
