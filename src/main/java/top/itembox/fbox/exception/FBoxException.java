/*
 * Root unchecked exception of the SDK; the three other exception types shown extend it, so one
 * catch of this type covers them.
 */
package top.itembox.fbox.exception;

/**
 * fbox-sdk 顶层运行时异常基类
 */
public class FBoxException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FBoxException(String message) {
        super(message);
    }

    public FBoxException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Null gives null, an instance of this type is returned as is, and anything else is wrapped
     * with its own message and kept as the cause.
     */
    public static FBoxException wrap(Throwable t) {
        if (t == null) return null;
        if (t instanceof FBoxException) return (FBoxException) t;
        return new FBoxException(t.getMessage(), t);
    }
}
