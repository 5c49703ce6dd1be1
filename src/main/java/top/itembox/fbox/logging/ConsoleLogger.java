/*
 * Logger that writes lines shaped "timestamp [LEVEL] name - message", with information, warning
 * and trace going to standard output and errors to standard error.
 */
package top.itembox.fbox.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 简单的控制台日志输出器
 */
public class ConsoleLogger implements Logger {
    private final String name;

    public ConsoleLogger(String name) {
        this.name = name;
    }

    private String format(String level, String message) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String ts = sdf.format(new Date());
        return ts + " [" + level + "] " + name + " - " + message;
    }

    @Override
    public void logInformation(String message) {
        // Level labels are padded to five characters, so "INFO " lines up with "ERROR" and
        // "TRACE".
        System.out.println(format("INFO ", message));
    }

    @Override
    public void logWarning(String message) {
        System.out.println(format("WARN ", message));
    }

    @Override
    public void logError(String message) {
        System.err.println(format("ERROR", message));
    }

    @Override
    public void logError(String message, Throwable throwable) {
        System.err.println(format("ERROR", message));
        if (throwable != null) {
            // printStackTrace writes the trace to standard error, after the message line.
            throwable.printStackTrace();
        }
    }

    @Override
    public void logTrace(String message) {
        System.out.println(format("TRACE", message));
    }
}
