/*
 * Reads and edits the account's boxes. getBoxGroups is the only read that reaches the network;
 * getBoxes flattens its groups and findBox scans that flat list, so each lookup costs one
 * rate-limited GET. The write calls check their input first, then take a permit from the same
 * instance limiter and send a POST or DELETE, discarding the String reply.
 */
package top.itembox.fbox.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.box.BoxGroup;
import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.common.BoxRef;

/**
 * 盒子管理服务。所有请求共用 ≤1.33 rps 限流。
 */
public class BoxService {

    /** 盒子管理接口的限流速率（≤1.33 rps）。 */
    private static final double READ_RPS = 4.0 / 3.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(READ_RPS);

    public BoxService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("BoxService");
    }

    /** 获取盒子分组信息列表。 */
    public List<BoxGroup> getBoxGroups() throws IOException {
        rateLimiter.blockingAcquire();
        BoxGroup[] arr = transport.get(endpoints.boxGroupedUrl(), BoxGroup[].class);
        return arr == null ? new ArrayList<BoxGroup>() : Arrays.asList(arr);
    }

    /** 获取所有盒子注册信息（展平分组）。 */
    public List<BoxReg> getBoxes() throws IOException {
        return BoxGroup.flatten(getBoxGroups());
    }

    /** 按 {@link BoxRef} 在盒子列表中查找一个。 */
    public BoxReg findBox(BoxRef ref) throws IOException {
        List<BoxReg> boxes = getBoxes();
        for (BoxReg b : boxes) {
            // For each box the id test runs before the boxNo test, and the first box matching
            // either one is returned; a ref carrying both can therefore stop on a box whose number
            // matches while its id differs.
            if (ref.hasId() && b.getBoxId() != null && b.getBoxId().longValue() == ref.getBoxId().longValue()) return b;
            if (ref.getBoxNo() != null && ref.getBoxNo().equals(b.getBoxNo())) return b;
        }
        // No match gives null, not an exception.
        return null;
    }

    /** 修改盒子别名。 */
    public void updateAlias(long boxId, String alias) throws IOException {
        // An empty alias is rejected here, whereas updateMemo below accepts an empty string and
        // rejects only null.
        if (alias == null || alias.isEmpty()) throw new IllegalArgumentException("alias 不能为空");
        rateLimiter.blockingAcquire();
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("alias", alias);
        transport.post(endpoints.boxAliasUrl(boxId), body, String.class);
    }

    /** 修改盒子备注。 */
    public void updateMemo(long boxId, String content) throws IOException {
        if (content == null) throw new IllegalArgumentException("content 不能为空");
        rateLimiter.blockingAcquire();
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("content", content);
        transport.post(endpoints.boxMemoUrl(boxId), body, String.class);
    }

    /** 删除盒子。 */
    public void deleteBox(long boxId) throws IOException {
        rateLimiter.blockingAcquire();
        transport.delete(endpoints.boxDeleteUrl(boxId), String.class);
    }
}
