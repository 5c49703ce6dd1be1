/*
 * Unchecked error raised on the client side of the SDK, with an optional cause; only its type sets
 * it apart from the base class.
 */
package top.itembox.fbox.exception;

/**
 * FBox SDK 客户端异常
 */
public class FBoxClientException extends FBoxException {
    private static final long serialVersionUID = 1L;

    public FBoxClientException(String message) {
        super(message);
    }

    public FBoxClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
