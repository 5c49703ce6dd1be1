package top.itembox.fbox.http;

import java.util.concurrent.atomic.AtomicLong;

import top.itembox.fbox.exception.FBoxRateLimitException;

/**
 * 客户端限流器 —— 基于平均间隔的简单模型：
 * <ul>
 *   <li>{@link #acquire(long)} 抢不到就抛出 {@link FBoxRateLimitException}，立即返回</li>
 *   <li>{@link #blockingAcquire()} 阻塞等到下一次配额可用，等待后执行</li>
 * </ul>
 * <p>
 * 算法（无突发版本）：维护"下次可用的纳秒时间戳"。
 * 每次请求把时间戳向前推 {@code 1/permitsPerSecond} 秒。
 */
public class RateLimiter {

    private final double permitsPerSecond;
    private final long minIntervalNanos;

    /** 下次可以发请求的纳秒时刻（用 AtomicLong 做 CAS 避免锁） */
    private final AtomicLong nextAllowedNanos = new AtomicLong(0);

    public RateLimiter(double permitsPerSecond) {
        this(permitsPerSecond, 1.0);
    }

    public RateLimiter(double permitsPerSecond, double burst) {
        // burst 此处未使用（本实现不允许突发）
        this.permitsPerSecond = permitsPerSecond;
        // For example, 5 permits per second gives 200,000,000 ns, which is one request every 200
        // ms.
        this.minIntervalNanos = (long) (1_000_000_000.0 / permitsPerSecond);
        // Starting at now lets the first call through without waiting.
        this.nextAllowedNanos.set(System.nanoTime());
    }

    /**
     * 非阻塞尝试 —— 抢不到就抛 {@link FBoxRateLimitException}。
     *
     * @param retryAfterMs 异常里带回的建议重试等待毫秒数
     */
    public void acquire(long retryAfterMs) {
        long now = System.nanoTime();
        long next = nextAllowedNanos.get();
        // Compares a difference of nanoTime values, since nanoTime is only meaningful relative to
        // itself.
        long waitNs = next - now;
        if (waitNs > 0) {
            // 还没到下次可用窗口 → 拒绝
            throw new FBoxRateLimitException(
                    "Rate limited: max " + permitsPerSecond + " req/s, try later.",
                    retryAfterMs);
        }
        long updated = now + minIntervalNanos;
        // 其他线程已占到配额时拒绝，不覆盖它的占位
        while (!nextAllowedNanos.compareAndSet(next, updated)) {
            // The CAS failed because another thread moved the time. If that thread reserved the
            // slot, this call is refused like any other early call.
            next = nextAllowedNanos.get();
            if (next - now > 0) {
                throw new FBoxRateLimitException(
                        "Rate limited: max " + permitsPerSecond + " req/s, try later.",
                        retryAfterMs);
            }
        }
    }

    /**
     * 阻塞到下一次配额可用。返回实际等待毫秒数。
     */
    public long blockingAcquire() {
        long waited = 0;
        while (true) {
            long now = System.nanoTime();
            long next = nextAllowedNanos.get();
            long gapNs = next - now;
            if (gapNs <= 0) {
                if (nextAllowedNanos.compareAndSet(next, now + minIntervalNanos)) {
                    return waited / 1_000_000L;
                }
                continue;
            }
            // 先占位再睡（避免被其他线程抢走）
            long targetNext = next + minIntervalNanos;
            if (nextAllowedNanos.compareAndSet(next, targetNext)) {
                // Sleeps only for the gap to the slot already reserved. The reservation stays even
                // if the sleep is interrupted.
                sleepNanos(gapNs);
                // Reports the planned gap, not the measured sleep time. A gap of 1,500,000 ns
                // returns 1.
                waited += gapNs;
                return waited / 1_000_000L;
            }
        }
    }

    private static void sleepNanos(long ns) {
        if (ns <= 0) return;
        long millis = ns / 1_000_000L;
        // Thread.sleep needs the nanos part in 0..999,999, so 1,500,000 ns splits into 1 ms and
        // 500,000 ns.
        int nanos = (int) (ns % 1_000_000L);
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the caller then returns as if the wait had
            // finished.
            Thread.currentThread().interrupt();
        }
    }
}
