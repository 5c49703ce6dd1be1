/*
 * Logging contract for the library, with five methods across four levels.
 */
package top.itembox.fbox.logging;

/**
 * 日志接口
 */
public interface Logger {
    void logInformation(String message);
    void logWarning(String message);
    void logError(String message);
    void logError(String message, Throwable throwable);
    void logTrace(String message);
}
