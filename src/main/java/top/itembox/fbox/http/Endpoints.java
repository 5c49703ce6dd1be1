/*
 * Builds every request URL the SDK uses, as an abstract catalogue with two implementations.
 * HostEndpoints prefixes each path with one host, while LegacyEndpoints spreads the same calls
 * over separately configured identity, app, comm, history and push bases. Methods taking a BoxRef
 * choose a path form when ref.hasId() is true and a boxNo query form otherwise. The factories
 * strip one trailing slash from every base first, so each path is joined with a leading slash.
 */
package top.itembox.fbox.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import top.itembox.fbox.model.common.BoxRef;

/**
 * FBox 端点集合。
 * <p>
 * 两种构造模式：
 * <ul>
 *     <li>{@link Endpoints#host(String)} —— {@code host} 版入口，所有路径基于单一 host 拼接</li>
 *     <li>{@link Endpoints#legacy(LegacyEndpoints.Builder)} —— legacy 版多端点模式</li>
 * </ul>
 */
public abstract class Endpoints {

    /** 默认 host */
    public static final String DEFAULT_HOST = "https://openapi.fbox360.com";

    /** host 字符串（不含尾部斜杠）。所有子类都要持有。 */
    protected final String host;

    /**
     * Stores the base as given; the factories and LegacyEndpoints pass it through normalize first,
     * but a direct HostEndpoints constructor call does not.
     */
    protected Endpoints(String host) {
        this.host = host;
    }

    /**
     * For LegacyEndpoints this is the comm server base, because the Builder passes it as the
     * label.
     */
    public String getHost() {
        return host;
    }

    // ============ host 版工厂 ============

    public static HostEndpoints host() {
        // Goes through normalize like any caller-supplied host.
        return host(DEFAULT_HOST);
    }

    public static HostEndpoints host(String host) {
        return new HostEndpoints(normalize(host));
    }

    // ============ legacy 版工厂 ============

    public static LegacyEndpoints legacy(LegacyEndpoints.Builder b) {
        // Only forwards to the builder, so the required-URL check in Builder.build applies here
        // too.
        return b.build();
    }

    // ============ 抽象方法（所有具体路径 URL） ============

    public abstract String idServerUrl();

    public abstract String boxGroupedUrl();

    public abstract String boxAliasUrl(long boxId);

    public abstract String boxMemoUrl(long boxId);

    public abstract String boxDeleteUrl(long boxId);

    public abstract String dmonValueUrl(BoxRef ref);

    public abstract String dmonValueGetUrl(BoxRef ref);

    public abstract String dmonMonitorGroupsUrl(BoxRef ref);

    public abstract String dmonDefUrl(BoxRef ref);

    public abstract String dmonDefDeleteUrl(BoxRef ref);

    public abstract String dmonDefGetUrl(BoxRef ref);

    public abstract String dmonGroupsUrl(BoxRef ref);

    public abstract String dmonGroupAddUrl(BoxRef ref);

    public abstract String dmonGroupUpdateUrl();

    public abstract String dmonGroupDeleteUrl(BoxRef ref, String groupId);

    public abstract String dmonGroupPointsUrl(BoxRef ref, String groupId);

    public abstract String dmonStartUrl(long boxId);

    public abstract String dmonStopUrl(long boxId);

    public abstract String dmonPointStartUrl(String uid);

    public abstract String dmonPointStopUrl(String uid);

    public abstract String dmonGroupStartUrl(String gid);

    public abstract String dmonGroupStopUrl(String gid);

    public abstract String hdataUrl();

    public abstract String hdataItemsUrl(BoxRef ref);

    public abstract String alarmDataUrl(long boxId);

    public abstract String controlGroupsUrl();

    public abstract String controlGroupWriteUrl();

    public abstract String hmiOutsideVariableUrl(BoxRef ref);

    public abstract String deviceSpecUrl(int boxType);

    public abstract String boxDeviceUrl(BoxRef ref);

    public abstract String boxDeviceWriteUrl(BoxRef ref);

    public abstract String remoteDeviceSpecUrl(long deviceId);

    /**
     * Push connection URL: host + "/push" in the host variant, the configured URL unchanged in the
     * legacy one.
     */
    public abstract String signalrUrl();

    // ============ 工具 ============

    protected static String normalize(String host) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host 不能为空");
        }
        // 去掉尾部单一 /（路径拼接时统一前缀）
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * Form-encodes a value for a path segment or query, e.g. "a b/c" becomes "a+b%2Fc". UTF-8 is a
     * charset every Java platform must support, so the catch that returns the raw string is not
     * reached in practice.
     */
    public static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }

    // ============ host 版默认实现 ============

    /** 基于单一 host 拼接的实现 */
    public static class HostEndpoints extends Endpoints {

        /**
         * Public constructor that skips normalize; a trailing slash passed here would end up
         * doubled in every URL built from host.
         */
        public HostEndpoints(String host) {
            super(host);
        }

        /**
         * Only the identity URL ends with a slash; the others end at their last path segment. Box
         * ids are written as plain decimal numbers.
         */
        @Override public String idServerUrl() { return host + "/idserver/core/"; }
        @Override public String boxGroupedUrl() { return host + "/api/client/box/grouped"; }
        @Override public String boxAliasUrl(long boxId) { return host + "/api/client/v2/box/" + boxId + "/alias"; }
        @Override public String boxMemoUrl(long boxId) { return host + "/api/client/box/" + boxId + "/memo"; }
        @Override public String boxDeleteUrl(long boxId) { return host + "/api/client/v2/box/" + boxId; }

        /**
         * Both forms start from host + "/api/v2/" with the same relative path; BoxRef decides
         * where the id or the boxNo goes in it.
         */
        @Override public String dmonValueUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/value")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/value");
        }
        @Override public String dmonValueGetUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/value/get")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/value/get");
        }
        /**
         * Built by hand rather than through BoxRef. With id 42 this gives host +
         * "/api/v2/box/42/dmon/grouped"; without an id the encoded boxNo goes in the query.
         */
        @Override public String dmonMonitorGroupsUrl(BoxRef ref) {
            return ref.hasId()
                    ? host + "/api/v2/box/" + ref.getBoxId() + "/dmon/grouped"
                    : host + "/api/v2/box/dmon/grouped?boxNo=" + Endpoints.encode(ref.getBoxNo());
        }
        @Override public String dmonDefUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon")
                    : ref.applyToQuery(host + "/api/v2/", "dmon");
        }
        @Override public String dmonDefDeleteUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/del")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/del");
        }
        @Override public String dmonDefGetUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/get")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/get");
        }
        @Override public String dmonGroupsUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/groups")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/groups");
        }
        @Override public String dmonGroupAddUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "dmon/group")
                    : ref.applyToQuery(host + "/api/v2/", "dmon/group");
        }
        /**
         * Takes no BoxRef and uses the /api/dmon path without a v2 segment.
         */
        @Override public String dmonGroupUpdateUrl() { return host + "/api/dmon/def/group"; }
        @Override public String dmonGroupDeleteUrl(BoxRef ref, String groupId) {
            String base = ref.hasId()
                    ? host + "/api/v2/box/" + ref.getBoxId() + "/dmon/group/"
                    : host + "/api/v2/box/dmon/group/";
            // Example: id 42 and group "g1" give ".../api/v2/box/42/dmon/group/g1"; without an id
            // they give ".../api/v2/box/dmon/group/g1/?boxNo=" plus the encoded boxNo, with a
            // slash before the query. groupId is appended unencoded.
            StringBuilder sb = new StringBuilder(base).append(groupId);
            if (!ref.hasId()) {
                sb.append("/?boxNo=").append(Endpoints.encode(ref.getBoxNo()));
            }
            return sb.toString();
        }
        @Override public String dmonGroupPointsUrl(BoxRef ref, String groupId) {
            // groupId is inserted unencoded. Without an id the box goes in the boxNo query.
            return ref.hasId()
                    ? host + "/api/v2/box/" + ref.getBoxId() + "/dmongroup/" + groupId + "/dmon"
                    : host + "/api/v2/box/dmongroup/" + groupId + "/dmon?boxNo=" + Endpoints.encode(ref.getBoxNo());
        }

        /**
         * Start and stop use the /api/box path without v2, and the numeric box id needs no
         * encoding.
         */
        @Override public String dmonStartUrl(long boxId) { return host + "/api/box/" + boxId + "/dmon/start"; }
        @Override public String dmonStopUrl(long boxId) { return host + "/api/box/" + boxId + "/dmon/stop"; }
        /**
         * Point and group ids are form-encoded before insertion, unlike groupId in the two group
         * methods above.
         */
        @Override public String dmonPointStartUrl(String uid) { return host + "/api/dmon/" + Endpoints.encode(uid) + "/start"; }
        @Override public String dmonPointStopUrl(String uid) { return host + "/api/dmon/" + Endpoints.encode(uid) + "/stop"; }
        @Override public String dmonGroupStartUrl(String gid) { return host + "/api/dmon/group/" + Endpoints.encode(gid) + "/start"; }
        @Override public String dmonGroupStopUrl(String gid) { return host + "/api/dmon/group/" + Endpoints.encode(gid) + "/stop"; }

        /**
         * Fixed URL with no box in it.
         */
        @Override public String hdataUrl() { return host + "/api/v2/hdata/get"; }
        @Override public String hdataItemsUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "hdataitems")
                    : ref.applyToQuery(host + "/api/v2/", "hdataitems");
        }

        /**
         * Needs a numeric box id; there is no boxNo form for alarm data.
         */
        @Override public String alarmDataUrl(long boxId) { return host + "/api/v2/box/" + boxId + "/alarm/data"; }

        @Override public String controlGroupsUrl() { return host + "/api/v2/control/groups"; }
        @Override public String controlGroupWriteUrl() { return host + "/api/v2/control/group/write/value"; }

        /**
         * Uses the /api/hmi path rather than /api/v2; the id goes in the path, otherwise the
         * encoded boxNo goes in the query.
         */
        @Override public String hmiOutsideVariableUrl(BoxRef ref) {
            return ref.hasId()
                    ? host + "/api/hmi/" + ref.getBoxId() + "/outside/variable"
                    : host + "/api/hmi/outside/variable?boxNo=" + encode(ref.getBoxNo());
        }

        /**
         * boxType is inserted as a decimal number, e.g. 3 gives host + "/api/device/spec/3".
         */
        @Override public String deviceSpecUrl(int boxType) {
            return host + "/api/device/spec/" + boxType;
        }

        @Override public String boxDeviceUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "device")
                    : ref.applyToQuery(host + "/api/v2/", "device");
        }
        /**
         * Returns the same URL as boxDeviceUrl for the same ref.
         */
        @Override public String boxDeviceWriteUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(host + "/api/v2/", "device")
                    : ref.applyToQuery(host + "/api/v2/", "device");
        }

        @Override public String remoteDeviceSpecUrl(long deviceId) {
            return host + "/api/device/" + deviceId + "/spec";
        }

        @Override public String signalrUrl() { return host + "/push"; }
    }

    // ============ legacy 版默认实现（多端点） ============

    public static class LegacyEndpoints extends Endpoints {

        /**
         * Each base is normalized once in the constructor, so the methods below join paths with a
         * leading slash.
         */
        private final String idSvrUrl;
        private final String appServerApiUrl;
        private final String commServerApiUrl;
        private final String hdataServerApiUrl;
        private final String commServerSignalRUrl;

        private LegacyEndpoints(String idSvrUrl, String appServerApiUrl,
                                String commServerApiUrl, String hdataServerApiUrl,
                                String commServerSignalRUrl, String hostLabel) {
            // The Builder passes commServerApiUrl as this label, so getHost() returns the comm
            // server base.
            super(normalize(hostLabel)); // legacy 的 host 字段用作 base 标签
            // Any null base here throws IllegalArgumentException from normalize. This includes
            // idSvrUrl or appServerApiUrl if a builder setter replaced their defaults with null.
            this.idSvrUrl = normalize(idSvrUrl);
            this.appServerApiUrl = normalize(appServerApiUrl);
            this.commServerApiUrl = normalize(commServerApiUrl);
            this.hdataServerApiUrl = normalize(hdataServerApiUrl);
            this.commServerSignalRUrl = normalize(commServerSignalRUrl);
        }

        /**
         * Unlike the host variant, no /idserver segment is added: the configured identity base
         * itself is the prefix.
         */
        @Override public String idServerUrl() { return idSvrUrl + "/core/"; }
        @Override public String boxGroupedUrl() { return appServerApiUrl + "/api/client/box/grouped"; }
        @Override public String boxAliasUrl(long boxId) { return appServerApiUrl + "/api/client/v2/box/" + boxId + "/alias"; }
        @Override public String boxMemoUrl(long boxId) { return appServerApiUrl + "/api/client/box/" + boxId + "/memo"; }
        @Override public String boxDeleteUrl(long boxId) { return appServerApiUrl + "/api/client/v2/box/" + boxId; }

        /**
         * Comm-server paths start at /v2/ with no /api segment, where the host variant uses
         * /api/v2/.
         */
        @Override public String dmonValueUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/value")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/value");
        }
        @Override public String dmonValueGetUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/value/get")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/value/get");
        }
        /**
         * Unlike the host variant, this URL goes through BoxRef like the other box calls.
         */
        @Override public String dmonMonitorGroupsUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/grouped")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/grouped");
        }
        @Override public String dmonDefUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon");
        }
        @Override public String dmonDefDeleteUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/del")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/del");
        }
        @Override public String dmonDefGetUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/get")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/get");
        }
        @Override public String dmonGroupsUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/groups")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/groups");
        }
        @Override public String dmonGroupAddUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "dmon/group")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "dmon/group");
        }
        /**
         * The group update, box start/stop, HMI and device-spec URLs keep an /api segment on the
         * comm base, but the other comm paths here do not.
         */
        @Override public String dmonGroupUpdateUrl() { return commServerApiUrl + "/api/dmon/def/group"; }
        /**
         * Same shape as the host variant: the boxNo form puts a slash between the group id and the
         * query, and groupId is appended unencoded.
         */
        @Override public String dmonGroupDeleteUrl(BoxRef ref, String groupId) {
            String base = ref.hasId()
                    ? commServerApiUrl + "/v2/box/" + ref.getBoxId() + "/dmon/group/"
                    : commServerApiUrl + "/v2/box/dmon/group/";
            StringBuilder sb = new StringBuilder(base).append(groupId);
            if (!ref.hasId()) {
                sb.append("/?boxNo=").append(encode(ref.getBoxNo()));
            }
            return sb.toString();
        }
        @Override public String dmonGroupPointsUrl(BoxRef ref, String groupId) {
            return ref.hasId()
                    ? commServerApiUrl + "/v2/box/" + ref.getBoxId() + "/dmongroup/" + groupId + "/dmon"
                    : commServerApiUrl + "/v2/box/dmongroup/" + groupId + "/dmon?boxNo=" + encode(ref.getBoxNo());
        }

        @Override public String dmonStartUrl(long boxId) { return commServerApiUrl + "/api/box/" + boxId + "/dmon/start"; }
        @Override public String dmonStopUrl(long boxId) { return commServerApiUrl + "/api/box/" + boxId + "/dmon/stop"; }
        /**
         * Point and group ids are form-encoded, and these paths sit directly under the comm base
         * without /api.
         */
        @Override public String dmonPointStartUrl(String uid) { return commServerApiUrl + "/dmon/" + encode(uid) + "/start"; }
        @Override public String dmonPointStopUrl(String uid) { return commServerApiUrl + "/dmon/" + encode(uid) + "/stop"; }
        @Override public String dmonGroupStartUrl(String gid) { return commServerApiUrl + "/dmon/group/" + encode(gid) + "/start"; }
        @Override public String dmonGroupStopUrl(String gid) { return commServerApiUrl + "/dmon/group/" + encode(gid) + "/stop"; }

        /**
         * Only this URL uses hdataServerApiUrl; the history item list below is built on the comm
         * base.
         */
        @Override public String hdataUrl() { return hdataServerApiUrl + "/api/v2/hdata/get"; }
        @Override public String hdataItemsUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "hdataitems")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "hdataitems");
        }

        /**
         * Requires a numeric box id, as in the host variant.
         */
        @Override public String alarmDataUrl(long boxId) { return commServerApiUrl + "/v2/box/" + boxId + "/alarm/data"; }

        @Override public String controlGroupsUrl() { return commServerApiUrl + "/v2/control/groups"; }
        @Override public String controlGroupWriteUrl() { return commServerApiUrl + "/v2/control/group/write/value"; }

        @Override public String hmiOutsideVariableUrl(BoxRef ref) {
            return ref.hasId()
                    ? commServerApiUrl + "/api/hmi/" + ref.getBoxId() + "/outside/variable"
                    : commServerApiUrl + "/api/hmi/outside/variable?boxNo=" + encode(ref.getBoxNo());
        }

        @Override public String deviceSpecUrl(int boxType) {
            return commServerApiUrl + "/api/device/spec/" + boxType;
        }

        @Override public String boxDeviceUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "device")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "device");
        }
        @Override public String boxDeviceWriteUrl(BoxRef ref) {
            return ref.hasId()
                    ? ref.applyToPath(commServerApiUrl + "/v2/", "device")
                    : ref.applyToQuery(commServerApiUrl + "/v2/", "device");
        }

        /**
         * Device spec by device id, under /api on the comm base.
         */
        @Override public String remoteDeviceSpecUrl(long deviceId) {
            return commServerApiUrl + "/api/device/" + deviceId + "/spec";
        }

        /**
         * Returned as normalized with no path appended, so the configured value must already be
         * the full push URL.
         */
        @Override public String signalrUrl() { return commServerSignalRUrl; }

        /**
         * Two of the five bases carry defaults and the other three must be set before build. The
         * defaults end in a slash, which normalize strips once.
         */
        public static class Builder {
            private String idSvrUrl = "https://account.flexem.com/";
            private String appServerApiUrl = "http://fbox360.com/";
            private String commServerApiUrl;
            private String hdataServerApiUrl;
            private String commServerSignalRUrl;

            public Builder idSvrUrl(String v) { this.idSvrUrl = v; return this; }
            public Builder appServerApiUrl(String v) { this.appServerApiUrl = v; return this; }
            public Builder commServerApiUrl(String v) { this.commServerApiUrl = v; return this; }
            public Builder hdataServerApiUrl(String v) { this.hdataServerApiUrl = v; return this; }
            public Builder commServerSignalRUrl(String v) { this.commServerSignalRUrl = v; return this; }

            public LegacyEndpoints build() {
                // Only these three are checked here; a null set on a defaulted field fails later,
                // in the constructor.
                if (commServerApiUrl == null || hdataServerApiUrl == null || commServerSignalRUrl == null) {
                    throw new IllegalStateException(
                            "LegacyEndpoints 必须提供 commServerApiUrl / hdataServerApiUrl / commServerSignalRUrl");
                }
                // commServerApiUrl is passed twice, once as the comm base and once as the host
                // label.
                return new LegacyEndpoints(
                        idSvrUrl, appServerApiUrl, commServerApiUrl,
                        hdataServerApiUrl, commServerSignalRUrl,
                        commServerApiUrl);
            }
        }
    }
}
