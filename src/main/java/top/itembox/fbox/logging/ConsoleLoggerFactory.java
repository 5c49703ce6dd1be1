/*
 * Gives each caller a new ConsoleLogger labelled with the requested name.
 */
package top.itembox.fbox.logging;

/**
 * 简单的控制台日志工厂
 */
public class ConsoleLoggerFactory implements LoggerFactory {
    @Override
    public Logger createLogger(String name) {
        return new ConsoleLogger(name);
    }
}
