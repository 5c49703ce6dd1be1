/*
 * Signals rate limiting and carries the suggested wait before retrying, in milliseconds, fixed
 * when the exception is built.
 */
package top.itembox.fbox.exception;

/**
 * 限流异常（服务端 429 或客户端限流器拒绝），带建议的等待毫秒数。
 */
public class FBoxRateLimitException extends FBoxException {
    private static final long serialVersionUID = 1L;

    private final long retryAfterMs;

    public FBoxRateLimitException(String message, long retryAfterMs) {
        super(message);
        this.retryAfterMs = retryAfterMs;
    }

    /** 建议的重试等待毫秒数。 */
    public long getRetryAfterMs() {
        return retryAfterMs;
    }
}
