/*
 * Sends HTTP requests carrying a bearer token and client id, and turns JSON responses into the
 * caller's type with Gson. Each public verb method builds a request and hands it to execute, which
 * sets timeouts and headers and gets a token from TokenManager, passing in the token last sent. It
 * then maps the status: 401 forces one token refresh and a single retry, 429 becomes
 * FBoxRateLimitException, any other status of 400 or more becomes FBoxApiException, and anything
 * else is parsed. currentToken is shared across calls and threads, and close shuts only a client
 * this class built itself.
 */
package top.itembox.fbox.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import top.itembox.fbox.auth.TokenManager;
import top.itembox.fbox.exception.FBoxApiException;
import top.itembox.fbox.exception.FBoxClientException;
import top.itembox.fbox.exception.FBoxRateLimitException;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;

/**
 * 统一 HTTP 传输层：
 *  1) 每次请求前 TokenManager#getOrUpdateToken(currentToken)
 *  2) 自动设置 Authorization / X-FBox-ClientId / Accept(application/json)
 *  3) 401 自动刷新一次令牌并重试；429 转 FBoxRateLimitException；>=400 转 FBoxApiException
 *  4) 支持注入自定义 {@link CloseableHttpClient}；默认每个实例独立连接池
 *
 * ⚠ 仅超时保护：不做并发限流或队列，由调用方自行控制并发。
 */
public class Transport implements AutoCloseable {

    /**
     * Timeouts in milliseconds used only by postWithTimeout, through longTimeout=true: 40 s to
     * connect or to lease a pooled connection, and 60 s of socket inactivity.
     */
    public static final int WRITE_CONNECT_TIMEOUT = 40000;
    public static final int WRITE_SOCKET_TIMEOUT = 60000;

    /**
     * Timeouts for every other call: 10 s to connect or to lease a connection, and 30 s of socket
     * inactivity.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;

    private final TokenManager tokenManager;
    private final String clientId;
    private final Logger logger;

    private final Gson gson = new GsonBuilder().create();
    private final CloseableHttpClient http;
    /**
     * True only when the constructor built the client; close checks it so an injected client stays
     * open for its owner to close.
     */
    private final boolean owned;

    /**
     * Token sent on the previous request, null before the first one, and passed back into
     * getOrUpdateToken; volatile so a token stored by one thread is visible to the others.
     */
    private volatile String currentToken;

    /**
     * Passes a null client, so the constructor builds and owns a pooled client.
     */
    public Transport(TokenManager tokenManager, String clientId, LoggerFactory lf) {
        this(tokenManager, clientId, null, lf);
    }

    /**
     * @param httpClient 若为 null，则内部创建独立实例（有自己的连接管理器）；否则使用传入客户端
     */
    public Transport(TokenManager tokenManager, String clientId, CloseableHttpClient httpClient, LoggerFactory lf) {
        this.tokenManager = tokenManager;
        this.clientId = clientId;
        this.logger = lf.createLogger("Transport");
        if (httpClient != null) {
            this.http = httpClient;
            this.owned = false;
        } else {
            // Pool limits are 64 connections in total and 32 per route; idle connections are
            // evicted after 30 s.
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            cm.setMaxTotal(64);
            cm.setDefaultMaxPerRoute(32);
            this.http = HttpClients.custom()
                    .setConnectionManager(cm)
                    .evictIdleConnections(30, TimeUnit.SECONDS)
                    .build();
            this.owned = true;
        }
    }

    /**
     * Uses the default timeouts; type controls how the body is returned (see parse).
     */
    public <T> T get(String urlStr, Class<T> type) throws IOException {
        HttpGet req = new HttpGet(urlStr);
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * A non-null body is serialised by Gson and sent as application/json; a null body sends the
     * POST with no entity.
     */
    public <T> T post(String urlStr, Object body, Class<T> type) throws IOException {
        HttpPost req = new HttpPost(urlStr);
        if (body != null) {
            req.setEntity(new StringEntity(gson.toJson(body), ContentType.APPLICATION_JSON));
        }
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * Sends a caller-built entity unchanged, with no JSON conversion.
     */
    public <T> T post(String urlStr, HttpEntity body, Class<T> type) throws IOException {
        HttpPost req = new HttpPost(urlStr);
        if (body != null) {
            req.setEntity(body);
        }
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * Same JSON handling as post, but with the write timeouts: 40 s connect and 60 s socket.
     */
    public <T> T postWithTimeout(String urlStr, Object body, Class<T> type) throws IOException {
        HttpPost req = new HttpPost(urlStr);
        if (body != null) {
            req.setEntity(new StringEntity(gson.toJson(body), ContentType.APPLICATION_JSON));
        }
        return execute(req, type, WRITE_SOCKET_TIMEOUT, true);
    }

    /**
     * Sends a caller-built entity unchanged; a null body sends no entity.
     */
    public <T> T put(String urlStr, HttpEntity body, Class<T> type) throws IOException {
        HttpPut req = new HttpPut(urlStr);
        if (body != null) req.setEntity(body);
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * A non-null body is serialised to JSON by Gson.
     */
    public <T> T put(String urlStr, Object body, Class<T> type) throws IOException {
        HttpPut req = new HttpPut(urlStr);
        if (body != null) req.setEntity(new StringEntity(gson.toJson(body), ContentType.APPLICATION_JSON));
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * Sends no body; uses the default timeouts.
     */
    public <T> T delete(String urlStr, Class<T> type) throws IOException {
        HttpDelete req = new HttpDelete(urlStr);
        return execute(req, type, DEFAULT_SOCKET_TIMEOUT, false);
    }

    /**
     * socketTimeout sets the read timeout, and longTimeout separately picks the connect and
     * pool-lease timeout, 40 s or 10 s. The request must be an HttpRequestBase for the config cast
     * to succeed.
     */
    private <T> T execute(HttpUriRequest request, Class<T> type, int socketTimeout, boolean longTimeout) throws IOException {
        int connectTimeout = longTimeout ? WRITE_CONNECT_TIMEOUT : DEFAULT_CONNECT_TIMEOUT;
        RequestConfig cfg = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .build();
        ((HttpRequestBase) request).setConfig(cfg);

        // 公共头
        request.setHeader("Accept", "application/json");
        // addHeader appends rather than replaces; the 401 retry reuses the request without passing
        // it back through here, so the header is not duplicated.
        request.addHeader("X-FBox-ClientId", clientId);

        // Token 注入
        String token = tokenManager.getOrUpdateToken(currentToken);
        // The token comes from the manager on every call; currentToken is updated only after the
        // header is set.
        request.setHeader("Authorization", "Bearer " + token);
        currentToken = token;

        // try-with-resources closes the response. The body is read before any status check, so it
        // is available to FBoxApiException and the entity is consumed.
        try (CloseableHttpResponse response = http.execute(request)) {
            final StatusLine statusLine = response.getStatusLine();
            // A missing status line gives 0, which passes all the checks below and is parsed as a
            // success.
            final int statusCode = (statusLine == null) ? 0 : statusLine.getStatusCode();
            final String body = readBody(response);

            // 401 刷新一次
            if (statusCode == 401) {
                logger.logWarning("401 from " + request.getURI() + ", refreshing token once.");
                // The forced refresh ignores currentToken and is stored so later calls start from
                // the new token.
                token = tokenManager.getOrUpdateTokenForced();
                currentToken = token;
                request.setHeader("Authorization", "Bearer " + token);
                // The same request is sent again with only Authorization replaced. There is no
                // further retry: any status of 400 or more here, including 401 or 429, becomes
                // FBoxApiException.
                try (CloseableHttpResponse r2 = http.execute(request)) {
                    StatusLine sl2 = r2.getStatusLine();
                    int sc2 = (sl2 == null) ? 0 : sl2.getStatusCode();
                    String b2 = readBody(r2);
                    if (sc2 >= 400) {
                        throw buildApiException(sc2, sl2, b2, readFBoxCode(r2));
                    }
                    return parse(b2, type);
                }
            }
            if (statusCode == 429) {
                // Retry-After is turned into milliseconds for the exception; see parseRetryAfter.
                long retryAfter = parseRetryAfter(response);
                throw new FBoxRateLimitException("Rate limited (429) on " + request.getURI(), retryAfter);
            }
            if (statusCode >= 400) {
                throw buildApiException(statusCode, statusLine, body, readFBoxCode(response));
            }
            return parse(body, type);
        }
    }

    /**
     * Returns null when the response has no entity; the text is decoded as UTF-8 unless the
     * response declares its own charset.
     */
    private static String readBody(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) return null;
        return EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    /**
     * Reads the X-FBox-Code header as an integer after trimming, so " 12 " gives 12; a missing or
     * non-numeric header gives 0.
     */
    private static int readFBoxCode(HttpResponse response) {
        if (response == null) return 0;
        Header h = response.getFirstHeader("X-FBox-Code");
        if (h == null) return 0;
        try {
            return Integer.parseInt(h.getValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The reason phrase is empty when there is no status line.
     */
    private FBoxApiException buildApiException(int statusCode, StatusLine statusLine, String body, int fboxCode) {
        String reason = statusLine != null ? statusLine.getReasonPhrase() : "";
        return new FBoxApiException(statusCode, reason, fboxCode, body);
    }

    /**
     * Checks run in order: a null or Void type returns null without reading the body; String
     * returns the raw body, which may be null; a null or blank body returns null; anything else
     * goes to Gson. A JSON syntax error becomes FBoxClientException naming the type and quoting
     * the body.
     */
    private <T> T parse(String body, Class<T> type) {
        if (type == null || type == Void.class) return null;
        if (type == String.class) return type.cast(body);
        if (body == null || body.trim().isEmpty()) return null;
        try {
            return gson.fromJson(body, type);
        } catch (JsonSyntaxException e) {
            if (type == String.class) return type.cast(body);
            throw new FBoxClientException("响应无法解析为 " + type.getName() + "：" + body, e);
        }
    }

    /**
     * A numeric Retry-After is read as seconds, so "5" gives 5000 ms; a missing or non-numeric
     * header gives the 60000 ms default.
     */
    private long parseRetryAfter(HttpResponse response) {
        Header h = response.getFirstHeader("Retry-After");
        if (h != null) {
            try { return Long.parseLong(h.getValue()) * 1000L; } catch (NumberFormatException ignore) { }
        }
        return 60_000;
    }

    @Override
    public void close() throws IOException {
        // An injected client (owned false) is left open.
        if (owned) {
            http.close();
        }
    }
}
