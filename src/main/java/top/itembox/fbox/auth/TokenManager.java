/*
 * Gets OAuth2 access tokens from the identity server's connect/token endpoint and reuses the
 * current one until a computed renewal time. getOrUpdateToken returns the cached token while it is
 * fresh and otherwise calls renew. renew first tries the refresh_token grant; if that is refused,
 * it drops the refresh token and asks again with the provider's grant type, adding username and
 * password for the password grant. request posts the form, checks status and body, and on success
 * updates accessToken, renewAtMillis and, when one is present, refreshToken. The mutable state is
 * touched only from the synchronized public methods and the constructor.
 */
package top.itembox.fbox.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import top.itembox.fbox.exception.FBoxAuthException;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;

/**
 * OAuth2 令牌管理：首次使用时获取，有效期内复用，过期或将要过期时续期。
 * 持有 refresh_token 时先用 refresh_token 续期，被拒绝再按凭据源的认证方式重新获取。
 * 所有服务共用一个 Transport，所以方法都是同步的。
 */
public class TokenManager implements Closeable {

    /** Renew this long before expiry at most; short-lived tokens renew at 90 % of their life. */
    private static final long RENEW_MARGIN_MS = 60_000L;

    private final CredentialProvider credentialProvider;
    private final String tokenUrl;
    private final CloseableHttpClient http;
    private final Logger logger;
    private final Gson gson = new Gson();

    private String accessToken;
    private String refreshToken;
    /**
     * Wall-clock milliseconds after which the cached token is treated as stale; it is 0 until the
     * first successful request.
     */
    private long renewAtMillis;

    /** Shape of the token endpoint's answer. */
    private static class TokenResponse {
        /**
         * Gson maps these fields by name, so they match the JSON keys; expires_in is in seconds.
         */
        String access_token;
        String refresh_token;
        long expires_in;
    }

    public TokenManager(CredentialProvider credentialProvider, String idServerUrl,
                        CloseableHttpClient httpClient, LoggerFactory loggerFactory) {
        this.credentialProvider = credentialProvider;
        // idServerUrl must end with a slash, because the path is appended directly: host +
        // "/idserver/core/" becomes host/idserver/core/connect/token.
        this.tokenUrl = idServerUrl + "connect/token";
        this.http = httpClient;
        this.logger = loggerFactory.createLogger("TokenManager");
        this.refreshToken = credentialProvider.getRefreshToken();
    }

    /**
     * 返回当前应发送的 access_token，必要时获取或续期。
     *
     * @param currentToken 调用方上次发送的令牌；持有的令牌总是最新的，有效时直接返回它
     */
    public synchronized String getOrUpdateToken(String currentToken) {
        // currentToken is never compared; the cached token wins whenever it exists and its renewal
        // time has not passed.
        if (accessToken != null && System.currentTimeMillis() < renewAtMillis) {
            return accessToken;
        }
        return renew();
    }

    /** 立即续期并返回新令牌（收到 401 后调用）。 */
    public synchronized String getOrUpdateTokenForced() {
        // Ignores renewAtMillis, so a token the server has revoked is replaced even before its
        // renewal time.
        return renew();
    }

    private String renew() {
        // A refused refresh is not fatal: it is logged, the refresh token is dropped so later
        // renewals skip this step, and control falls through to the credential grant. I/O failures
        // are also wrapped as FBoxAuthException and take this path.
        if (refreshToken != null) {
            List<NameValuePair> form = clientForm("refresh_token");
            form.add(new BasicNameValuePair("refresh_token", refreshToken));
            try {
                return request(form);
            } catch (FBoxAuthException e) {
                logger.logWarning("refresh_token 续期被拒绝，改用 " + credentialProvider.getGrantType() + "：" + e.getMessage());
                refreshToken = null;
            }
        }
        String grantType = credentialProvider.getGrantType();
        List<NameValuePair> form = clientForm(grantType);
        UserCredential user = credentialProvider.getUserCredential();
        // Username and password are sent only for the password grant, and only when the provider
        // supplies a user.
        if ("password".equals(grantType) && user != null) {
            form.add(new BasicNameValuePair("username", user.userName));
            form.add(new BasicNameValuePair("password", user.password));
        }
        // Failures of this request are not caught here, so they reach the caller as
        // FBoxAuthException.
        return request(form);
    }

    private List<NameValuePair> clientForm(String grantType) {
        ClientCredential client = credentialProvider.getClientCredential();
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", grantType));
        form.add(new BasicNameValuePair("client_id", client.clientId));
        form.add(new BasicNameValuePair("client_secret", client.clientSecret));
        return form;
    }

    private String request(List<NameValuePair> form) {
        HttpPost post = new HttpPost(tokenUrl);
        post.setHeader("Accept", "application/json");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        String body;
        int status;
        // try-with-resources closes the response once status and body are read; a missing entity
        // becomes an empty body.
        try (CloseableHttpResponse response = http.execute(post)) {
            status = response.getStatusLine().getStatusCode();
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FBoxAuthException("令牌请求失败：" + e.getMessage(), e);
        }
        // Any status other than 200 counts as a refusal. The body goes into the message, so the
        // server's error text, such as invalid_client, reaches the caller.
        if (status != 200) {
            throw new FBoxAuthException("令牌请求被拒绝（HTTP " + status + "）：" + body);
        }
        TokenResponse token;
        try {
            token = gson.fromJson(body, TokenResponse.class);
        } catch (JsonParseException e) {
            throw new FBoxAuthException("令牌响应无法解析：" + body, e);
        }
        // Gson yields null for an empty body, so token itself is checked; an empty access_token
        // also counts as missing.
        if (token == null || token.access_token == null || token.access_token.isEmpty()) {
            throw new FBoxAuthException("令牌响应缺少 access_token：" + body);
        }
        // Renews early by the smaller of one minute and a tenth of the lifetime. With expires_in
        // 3600, a tenth is 360000 ms, so the margin is 60000 and renewal comes at 3540000 ms. With
        // expires_in 1, the margin is 100 and renewal comes at 900 ms. With 0 or missing,
        // renewAtMillis is now, so the next call renews again.
        long lifeMs = token.expires_in * 1000L;
        renewAtMillis = System.currentTimeMillis() + lifeMs - Math.min(RENEW_MARGIN_MS, lifeMs / 10);
        accessToken = token.access_token;
        // A response without refresh_token keeps the previous one.
        if (token.refresh_token != null) {
            refreshToken = token.refresh_token;
        }
        logger.logTrace("已获取 access_token，有效期 " + token.expires_in + " 秒");
        return accessToken;
    }

    /** 丢弃持有的令牌；共享的 HTTP 客户端由 FBoxClient 关闭。 */
    @Override
    public synchronized void close() throws IOException {
        // This also clears the refresh token set in the constructor, so the next call starts with
        // the provider's grant type.
        accessToken = null;
        refreshToken = null;
    }
}
