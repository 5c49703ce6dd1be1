/*
 * Drives three failure paths of the client against a fresh CloudStandIn and checks which exception
 * type each one becomes and what it carries. The three paths are an error status with its
 * X-FBox-Code header and body, a 429 answer with its wait, and a 200 answer whose body cannot be
 * read as the requested type.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

import top.itembox.fbox.auth.StaticCredentialProvider;
import top.itembox.fbox.auth.TokenManager;
import top.itembox.fbox.exception.FBoxApiException;
import top.itembox.fbox.exception.FBoxClientException;
import top.itembox.fbox.exception.FBoxRateLimitException;
import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.ConsoleLoggerFactory;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.driver.DeviceSpec;

public class ErrorsTest extends StandInSupport {

    @Test
    public void errorStatusBecomesApiExceptionWithCodeAndBody() throws Exception {
        try {
            // Box id 42 does not exist, so the server's boxById throws ApiError(404, 1001, "no box
            // 42"). handle turns that into status 404, the header X-FBox-Code: 1001 and the body
            // {"error":"no box 42"}.
            client().dmon().getMonitorGroups(BoxRef.byId(42));
            fail();
        } catch (FBoxApiException e) {
            assertEquals(404, e.getHttpStatus());
            assertEquals(1001, e.getFboxCode());
            assertTrue(e.getResponseBody().contains("no box 42"));
        }
    }

    @Test
    public void tooManyRequestsBecomeRateLimitExceptionWithItsWait() throws Exception {
        // With a limit of 0, rateLimited counts the first request of every second as 1 > 0, so
        // every REST call is refused with 429 and Retry-After: 1. The token request is answered
        // before that check, so authentication still succeeds.
        standIn.ratePerSecond = 0;
        try {
            client().subscribe().startPoint("101");
            fail();
        } catch (FBoxRateLimitException e) {
            // The header's one second is expected here as 1000 milliseconds.
            assertEquals(1000, e.getRetryAfterMs());
        }
    }

    @Test
    public void unreadableAnswerBecomesClientException() throws Exception {
        // Building the token manager and transport by hand lets get be called with any response
        // class. The server hands out tokens at every path that ends in /connect/token.
        TokenManager tm = new TokenManager(new StaticCredentialProvider(standIn.clientId, standIn.clientSecret),
                host + "/idserver/core/", HttpClients.createDefault(), new ConsoleLoggerFactory());
        try (Transport t = new Transport(tm, "cid", new ConsoleLoggerFactory())) {
            // The grouped-boxes URL answers with a JSON array of box groups, which cannot be read
            // as one DeviceSpec object. The test expects the exception message to quote that body,
            // whose first group is named "Plant A".
            t.get(Endpoints.host(host).boxGroupedUrl(), DeviceSpec.class);
            fail();
        } catch (FBoxClientException e) {
            assertTrue(e.getMessage().contains("Plant A"));
        }
    }
}
