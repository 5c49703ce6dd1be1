/*
 * Unchecked error for authentication failures, with an optional cause; only its type sets it apart
 * from the base class.
 */
package top.itembox.fbox.exception;

/**
 * FBox 认证相关异常
 */
public class FBoxAuthException extends FBoxException {
    private static final long serialVersionUID = 1L;

    public FBoxAuthException(String message) {
        super(message);
    }

    public FBoxAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
