/*
 * Checks token handling against the test server from the base class. The client-credentials client
 * keeps working after the server revokes its tokens. A password client with a refused refresh
 * token falls back to the password grant. A custom CredentialProvider is used. A manager renews
 * once a one-second token runs out. A wrong secret surfaces as FBoxAuthException carrying the
 * server's invalid_client error.
 */
package top.itembox.fbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

import top.itembox.fbox.auth.ClientCredential;
import top.itembox.fbox.auth.CredentialProvider;
import top.itembox.fbox.auth.TokenManager;
import top.itembox.fbox.auth.UserCredential;
import top.itembox.fbox.exception.FBoxAuthException;
import top.itembox.fbox.logging.ConsoleLoggerFactory;

public class AuthTest extends StandInSupport {

    @Test
    public void clientCredentialsCallTheApiAndRenewAfterRevocation() throws Exception {
        FBoxClient fbox = client();
        assertEquals(2, fbox.boxes().getBoxes().size());
        standIn.command("revoke");
        // The call gets a 401, renews the token once and succeeds.
        assertEquals(2, fbox.boxes().getBoxes().size());
    }

    @Test
    public void passwordGrantFallsBackWhenTheRefreshTokenIsRefused() throws Exception {
        // The refresh token given here is tried on the first renewal and refused, so this test
        // reaches the fallback to the password grant before the revoke.
        client = FBoxClient.builder().host(host).clientId("my-client").httpClient(HttpClients.createDefault())
                .password(standIn.clientId, standIn.clientSecret, standIn.user, standIn.password, "stale-refresh-token")
                .build();
        assertEquals(2, client.boxes().getBoxes().size());
        standIn.command("revoke");
        assertEquals(2, client.boxes().getBoxes().size());
    }

    @Test
    public void credentialProviderIsUsed() throws Exception {
        client = FBoxClient.builder().host(host).credential(new CredentialProvider() {
            public ClientCredential getClientCredential() { return new ClientCredential(standIn.clientId, standIn.clientSecret); }
            public UserCredential getUserCredential() { return new UserCredential(standIn.user, standIn.password); }
            // Null means no refresh token, so the first renewal goes straight to the password
            // grant.
            public String getRefreshToken() { return null; }
            public String getGrantType() { return "password"; }
        }).build();
        assertEquals(2, client.boxes().getBoxGroups().size());
    }

    @Test
    public void tokenIsRenewedWhenItRunsOut() throws Exception {
        // A one-second lifetime gives a 100 ms margin, so the token turns stale after about 900
        // ms, and the 1100 ms sleep passes that point.
        standIn.tokenTtlSeconds = 1;
        // try-with-resources closes the manager, which clears its tokens but leaves the HTTP
        // client open.
        try (TokenManager tm = new TokenManager(new top.itembox.fbox.auth.StaticCredentialProvider(
                standIn.clientId, standIn.clientSecret), host + "/idserver/core/", HttpClients.createDefault(),
                new ConsoleLoggerFactory())) {
            String first = tm.getOrUpdateToken(null);
            // While the token is fresh the same one comes back; the argument plays no part in the
            // decision.
            assertEquals(first, tm.getOrUpdateToken(first));
            Thread.sleep(1100);
            assertNotEquals(first, tm.getOrUpdateToken(first));
        }
    }

    @Test
    public void wrongCredentialsEndInAuthException() throws Exception {
        client = FBoxClient.builder().host(host).clientCredentials(standIn.clientId, "wrong").build();
        try {
            client.boxes().getBoxes();
            fail();
        } catch (FBoxAuthException e) {
            assertEquals(true, e.getMessage().contains("invalid_client"));
        }
    }
}
