/*
 * Checks where the client's warnings are written, using a forced 401 answer. It also tests
 * RateLimiter on its own: a refused permit carries the caller's wait, a blocking acquire waits out
 * the interval, and concurrent callers get one permit per interval.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import top.itembox.fbox.exception.FBoxRateLimitException;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.logging.ConsoleLoggerFactory;
import top.itembox.fbox.logging.Slf4jLoggerFactory;

public class LoggingAndRateLimiterTest extends StandInSupport {

    /**
     * Runs one client with System.out or System.err redirected into a buffer and returns what was
     * printed. The revoke between the two getBoxes calls clears every token on the server, so the
     * second call first gets a 401 with "no live token". The test relies on that call still
     * succeeding, which the server allows only once a new token has been fetched.
     */
    private String captured(boolean err, FBoxClient.Builder b) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (err) System.setErr(new PrintStream(buf, true)); else System.setOut(new PrintStream(buf, true));
        try (FBoxClient c = b.build()) {
            c.boxes().getBoxes();
            standIn.command("revoke");
            c.boxes().getBoxes();
        } finally {
            // The stream is restored even when a call throws, so later tests print to the real
            // console again.
            if (err) System.setErr(old); else System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void logsGoToTheConsoleOrToSlf4j() throws Exception {
        // The test expects the console format "[WARN ] Transport - 401": a padded level tag, then
        // the logger name, then the status.
        assertTrue(captured(false, builder().loggerFactory(new ConsoleLoggerFactory())).contains("[WARN ] Transport - 401"));
        // slf4j-simple (test scope) writes to System.err.
        assertTrue(captured(true, builder().loggerFactory(new Slf4jLoggerFactory())).contains("WARN Transport - 401"));
    }

    @Test
    public void rateLimiterRefusesOrWaitsWithinTheInterval() {
        // The test treats 2.0 as two permits a second, one every 500 ms.
        RateLimiter limiter = new RateLimiter(2.0);
        limiter.acquire(1234);
        try {
            // A second permit inside the same interval is refused at once. The exception carries
            // the wait the caller passed (1234), not the time left in the interval.
            limiter.acquire(1234);
            fail();
        } catch (FBoxRateLimitException e) {
            assertEquals(1234, e.getRetryAfterMs());
        }
        // blockingAcquire must wait for the next interval instead of throwing. The 400 ms bound
        // leaves slack below 500 ms for the time already spent since the first permit.
        long start = System.nanoTime();
        limiter.blockingAcquire();
        assertTrue(System.nanoTime() - start > 400_000_000L);
    }

    @Test
    public void concurrentAcquiresGetOnePermitPerInterval() throws Exception {
        // 300 rounds give a race many chances to show. At 0.1 permits a second the next permit is
        // 10 s away. So within a round only one of the four callers, released together by the
        // barrier, may succeed, and the refused ones are not counted.
        for (int round = 0; round < 300; round++) {
            RateLimiter limiter = new RateLimiter(0.1);
            AtomicInteger granted = new AtomicInteger();
            CyclicBarrier barrier = new CyclicBarrier(4);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        barrier.await();
                        limiter.acquire(0);
                        granted.incrementAndGet();
                    } catch (FBoxRateLimitException refused) {
                    } catch (Exception e) {
                        // Any other failure ends that thread with an IllegalStateException rather
                        // than counting as a refusal.
                        throw new IllegalStateException(e);
                    }
                });
                threads[i].start();
            }
            for (Thread t : threads) t.join();
            assertEquals(1, granted.get());
        }
    }
}
