/*
 * Works with a box's dynamic points, their monitor groups and simulator groups, all through one
 * transport and one limiter built at 1.0 per second in this instance. Value reads are split into
 * batches of READ_BATCH ids or names; each batch goes through doGet, which takes a permit, posts
 * the batch and fills null entries with NO_DATA placeholders. Config edits use PUT to add, POST to
 * update and delete, and DELETE for groups, each after an input check and a permit. Point writes
 * use the long-timeout POST and take no permit.
 */
package top.itembox.fbox.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.common.DMonStatus;
import top.itembox.fbox.model.dmon.DmonDefineArgs;
import top.itembox.fbox.model.dmon.DmonGroup;
import top.itembox.fbox.model.dmon.DmonGroupArgs;
import top.itembox.fbox.model.dmon.DmonWriteValueArgs;
import top.itembox.fbox.model.dmon.MonitorGroup;
import top.itembox.fbox.model.dmon.MonitorPoint;
import top.itembox.fbox.model.dmon.PointReg;
import top.itembox.fbox.model.dmon.WriteValue;

/**
 * 动态点（模拟器）服务。限流 ≤1 rps，读点按批≤100。
 */
public class DmonService {

    /**
     * Largest number of ids or names sent in one value read; a request for 250 ids becomes batches
     * of 100, 100 and 50.
     */
    private static final int READ_BATCH = 100;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    /** 本服务限流的请求共用（≤1 rps）。 */
    private final RateLimiter rateLimiter = new RateLimiter(1.0);

    public DmonService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("DmonService");
    }

    // ============================================================
    // 点值读（分批 ≤100、间隔 ≥1s）
    // ============================================================

    /**
     * 获取动态点值。按 ids 或 names 二选一；自动按每批≤100分批、间隔≥1s。
     *
     * @param ref   目标盒子定位
     * @param query 按 ids 或 names 的查询
     */
    public List<PointReg> getDmonValues(BoxRef ref, WriteValue query) throws IOException {
        // A null query is rejected here; a query with neither list filled is rejected only after
        // both checks below fail.
        if (query == null) throw new IllegalArgumentException("query 不能为空");
        List<PointReg> all = new ArrayList<PointReg>();
        // Ids take precedence: when both lists are non-empty only ids are read and names are
        // ignored.
        if (query.ids != null && !query.ids.isEmpty()) {
            for (List<String> chunk : chunkList(query.ids, READ_BATCH)) {
                WriteValue wv = new WriteValue(chunk);
                // Each batch keeps the caller's timeOut, since the new WriteValue is built from
                // the slice alone.
                wv.timeOut = query.timeOut;
                PointReg[] part = doGet(ref, wv);
                all.addAll(Arrays.asList(part));
            }
        } else if (query.names != null && !query.names.isEmpty()) {
            List<String> names = query.names;
            List<String> groups = query.groupnames;
            for (int i = 0; i < names.size(); i += READ_BATCH) {
                // Offsets step by READ_BATCH, and these subList views are passed on directly,
                // without the copy chunkList makes.
                List<String> cn = names.subList(i, Math.min(i + READ_BATCH, names.size()));
                // groupnames is sliced at the same offsets as names so each name stays paired with
                // the group at its index; a null groupnames is sent as null.
                List<String> cg = groups == null ? null : groups.subList(i, Math.min(i + READ_BATCH, groups.size()));
                WriteValue wv = new WriteValue(cn, cg);
                wv.timeOut = query.timeOut;
                PointReg[] part = doGet(ref, wv);
                all.addAll(Arrays.asList(part));
            }
        } else {
            throw new IllegalArgumentException("query 必须提供 ids 或 names");
        }
        // The result joins the batches in the order they were sent.
        return all;
    }

    private PointReg[] doGet(BoxRef ref, WriteValue wv) throws IOException {
        rateLimiter.blockingAcquire();
        PointReg[] arr = transport.post(endpoints.dmonValueGetUrl(ref), wv, PointReg[].class);
        // A null body yields an empty array, so the caller adds nothing for that batch.
        if (arr == null) return new PointReg[0];
        // 空结果按位置补上名称并标记为无数据
        List<String> names = wv.names;
        // A null slot at index i gets a placeholder with the NO_DATA status code and, when
        // wv.names is set and long enough, the i-th requested name; a null at index 3 of a names
        // batch becomes a point named names.get(3), while a null wv.names leaves the placeholder
        // unnamed.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                PointReg sentinel = new PointReg();
                if (names != null && i < names.size()) sentinel.name = names.get(i);
                sentinel.status = DMonStatus.NO_DATA.getCode();
                arr[i] = sentinel;
            }
        }
        return arr;
    }

    // ============================================================
    // 动态点（监控实例）
    // ============================================================

    /** 获取动态点（实例）分组列表。 */
    public List<MonitorGroup> getMonitorGroups(BoxRef ref) throws IOException {
        rateLimiter.blockingAcquire();
        MonitorGroup[] arr = transport.get(endpoints.dmonMonitorGroupsUrl(ref), MonitorGroup[].class);
        return arr == null ? new ArrayList<MonitorGroup>() : Arrays.asList(arr);
    }

    /** 获取动态管理点的便捷方法（扁平化 {@link #getMonitorGroups} 的 items）。 */
    public List<MonitorPoint> getMonitorPoints(BoxRef ref) throws IOException {
        // Points from all groups are joined in group order; a group whose items is null adds
        // nothing.
        List<MonitorPoint> all = new ArrayList<MonitorPoint>();
        List<MonitorGroup> groups = getMonitorGroups(ref);
        for (MonitorGroup g : groups) {
            if (g.items != null) {
                for (MonitorPoint p : g.items) all.add(p);
            }
        }
        return all;
    }

    /** 动态点写值，使用长超时请求。 */
    public void writeDmonValue(BoxRef ref, DmonWriteValueArgs args) throws IOException {
        if (args == null) throw new IllegalArgumentException("args 不能为空");
        // No permit is taken here, unlike the config calls below.
        transport.postWithTimeout(endpoints.dmonValueUrl(ref), args, String.class);
    }

    /** 按动态点名写值的便捷方法。 */
    public void writeDmonValue(BoxRef ref, String groupName, String name, String value) throws IOException {
        writeDmonValue(ref, new DmonWriteValueArgs(name, groupName, value));
    }

    /** 按动态点 Id 写值的便捷方法。 */
    public void writeDmonValue(BoxRef ref, String id, String value) throws IOException {
        writeDmonValue(ref, new DmonWriteValueArgs(id, value));
    }

    // ============================================================
    // 动态点配置编辑（PUT 新增 / POST 更新 / POST 删除）
    // ============================================================

    /** 新增动态点（批量新增，返回新 Id 列表）。PUT。 */
    public List<Long> addDmons(BoxRef ref, List<DmonDefineArgs> dmons) throws IOException {
        // Null or empty input is rejected before any permit is taken, so no request goes out.
        if (dmons == null || dmons.isEmpty()) throw new IllegalArgumentException("dmons 不能为空");
        rateLimiter.blockingAcquire();
        Long[] ids = transport.put(endpoints.dmonDefUrl(ref), dmons, Long[].class);
        // An empty body parses to null, which gives an empty list.
        return ids == null ? new ArrayList<Long>() : Arrays.asList(ids);
    }

    /** 新增单个动态点的便捷方法，返回新 Id。 */
    public long addDmon(BoxRef ref, DmonDefineArgs dmon) throws IOException {
        // The single definition is wrapped in a one-element immutable list, so it gets the same
        // empty check and PUT.
        List<Long> ids = addDmons(ref, Collections.singletonList(dmon));
        // 0L is returned when the server sent back no ids.
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    /** 更新动态点定义（编辑）。POST。 */
    public void updateDmons(BoxRef ref, List<DmonDefineArgs> dmons) throws IOException {
        if (dmons == null || dmons.isEmpty()) throw new IllegalArgumentException("dmons 不能为空");
        rateLimiter.blockingAcquire();
        transport.post(endpoints.dmonDefUrl(ref), dmons, String.class);
    }

    /** 更新单个动态点的便捷方法。 */
    public void updateDmon(BoxRef ref, DmonDefineArgs dmon) throws IOException {
        updateDmons(ref, Collections.singletonList(dmon));
    }

    /** 删除动态点。POST（body = Id 列表）。 */
    public void deleteDmons(BoxRef ref, List<String> ids) throws IOException {
        if (ids == null || ids.isEmpty()) throw new IllegalArgumentException("ids 不能为空");
        rateLimiter.blockingAcquire();
        transport.post(endpoints.dmonDefDeleteUrl(ref), ids, String.class);
    }

    /** 删除单个动态点的便捷方法。 */
    public void deleteDmon(BoxRef ref, String id) throws IOException {
        deleteDmons(ref, Collections.singletonList(id));
    }

    /** 按 Id 获取部分动态点信息。 */
    public List<MonitorPoint> getSomeDmons(BoxRef ref, List<String> ids) throws IOException {
        if (ids == null || ids.isEmpty()) throw new IllegalArgumentException("ids 不能为空");
        rateLimiter.blockingAcquire();
        MonitorPoint[] arr = transport.post(endpoints.dmonDefGetUrl(ref), ids, MonitorPoint[].class);
        return arr == null ? new ArrayList<MonitorPoint>() : Arrays.asList(arr);
    }

    // ---- 模拟器分组编辑 ----

    /** 获取模拟器分组列表。 */
    public List<DmonGroup> getDmonGroups(BoxRef ref) throws IOException {
        rateLimiter.blockingAcquire();
        DmonGroup[] arr = transport.get(endpoints.dmonGroupsUrl(ref), DmonGroup[].class);
        return arr == null ? new ArrayList<DmonGroup>() : Arrays.asList(arr);
    }

    /** 添加模拟器分组。PUT。 */
    public void addDmonGroup(BoxRef ref, DmonGroupArgs args) throws IOException {
        if (args == null) throw new IllegalArgumentException("args 不能为空");
        rateLimiter.blockingAcquire();
        transport.put(endpoints.dmonGroupAddUrl(ref), args, String.class);
    }

    /** 修改模拟器分组。POST（不带盒子定位）。 */
    public void updateDmonGroup(DmonGroupArgs args) throws IOException {
        if (args == null) throw new IllegalArgumentException("args 不能为空");
        rateLimiter.blockingAcquire();
        // The endpoint takes no BoxRef here, unlike the other group calls.
        transport.post(endpoints.dmonGroupUpdateUrl(), args, String.class);
    }

    /** 删除模拟器分组。DELETE。 */
    public void deleteDmonGroup(BoxRef ref, String groupId) throws IOException {
        // groupId becomes part of the URL through the endpoint builder, so null or empty is
        // rejected first.
        if (groupId == null || groupId.isEmpty()) throw new IllegalArgumentException("groupId 不能为空");
        rateLimiter.blockingAcquire();
        transport.delete(endpoints.dmonGroupDeleteUrl(ref, groupId), String.class);
    }

    /** 获取分组下模拟点信息。 */
    public List<MonitorPoint> getDmonsByGroup(BoxRef ref, String groupId) throws IOException {
        if (groupId == null || groupId.isEmpty()) throw new IllegalArgumentException("groupId 不能为空");
        rateLimiter.blockingAcquire();
        MonitorPoint[] arr = transport.get(endpoints.dmonGroupPointsUrl(ref, groupId), MonitorPoint[].class);
        return arr == null ? new ArrayList<MonitorPoint>() : Arrays.asList(arr);
    }

    // ============================================================
    // 工具
    // ============================================================

    private static <T> List<List<T>> chunkList(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            // Each slice is copied into its own ArrayList, so chunks are not backed by the source
            // list; 250 elements with size 100 give [0,100), [100,200) and [200,250), and an empty
            // list gives no chunks.
            chunks.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return chunks;
    }
}
