/*
 * Sends start and stop requests for device monitoring, point subscriptions and group
 * subscriptions, each as a POST with no body to a URL built by the endpoints object. Every public
 * method goes through executeWithRetry, which shares one rate limiter across the instance, so the
 * 15-per-second budget covers all six operations together. A failed post is retried with growing
 * pauses, and the last IOException is rethrown if no attempt succeeds.
 */
package top.itembox.fbox.service;

import java.io.IOException;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;

/**
 * 订阅服务：管理设备连接（dmon）与点位/分组订阅。
 */
public class SubscribeService {
    private static final double SUBSCRIBE_RPS = 15;
    /**
     * Counts retries, not attempts: the loop makes at most 3 posts in total.
     */
    private static final int    MAX_RETRY     = 2;

    private final Transport      transport;
    private final Endpoints      endpoints;
    private final Logger         logger;
    private final RateLimiter    rateLimiter = new RateLimiter(SUBSCRIBE_RPS);

    public SubscribeService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger    = loggerFactory.createLogger("SubscribeService");
    }

    // ── 设备连接 ────────────────────────────────

    public void start(long boxId) throws IOException {
        executeWithRetry(endpoints.dmonStartUrl(boxId));
    }

    public void stop(long boxId) throws IOException {
        executeWithRetry(endpoints.dmonStopUrl(boxId));
    }

    // ── 点位订阅 ────────────────────────────────

    public void startPoint(String uid) throws IOException {
        executeWithRetry(endpoints.dmonPointStartUrl(uid));
    }

    public void stopPoint(String uid) throws IOException {
        executeWithRetry(endpoints.dmonPointStopUrl(uid));
    }

    // ── 分组订阅 ────────────────────────────────

    public void startGroup(String gid) throws IOException {
        executeWithRetry(endpoints.dmonGroupStartUrl(gid));
    }

    public void stopGroup(String gid) throws IOException {
        executeWithRetry(endpoints.dmonGroupStopUrl(gid));
    }

    // ── 内部重试逻辑 ─────────────────────────────

    private void executeWithRetry(String url) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= MAX_RETRY; attempt++) {
            // Each attempt, retries included, waits for its own permit.
            rateLimiter.blockingAcquire();
            try {
                transport.post(url, null, String.class);
                return;
            } catch (IOException e) {
                last = e;
                logger.logWarning("订阅请求失败（第 " + (attempt + 1) + " 次）：" + e.getMessage());
                if (attempt < MAX_RETRY) {
                    // Linear backoff of 500 ms after the first failure and 1000 ms after the
                    // second; there is no pause after the final attempt.
                    try { Thread.sleep(500L * (attempt + 1)); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
        }
        // Also reached when an interrupt ends the backoff early, so the caller sees the latest
        // IOException with the interrupt flag restored.
        if (last != null) throw last;
    }
}
