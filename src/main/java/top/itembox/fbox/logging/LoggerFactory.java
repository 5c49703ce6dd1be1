/*
 * Creates the Logger a component writes to, labelled with a name.
 */
package top.itembox.fbox.logging;

/**
 * 日志工厂接口
 */
public interface LoggerFactory {
    Logger createLogger(String name);
}
