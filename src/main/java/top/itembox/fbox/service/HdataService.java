/*
 * Queries a box's stored history configuration and time-ranged history data. getHdataByRow and
 * getHdataByChannelRaw post to the same hdata URL and differ only in the args class they send and
 * the type they decode, each after one permit from this instance's limiter. getHdataByChannel
 * calls the raw method, so it also costs one permit, then parses the text itself with its own Gson
 * instance.
 */
package top.itembox.fbox.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import top.itembox.fbox.exception.FBoxClientException;
import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.hdata.ByRowHdata;
import top.itembox.fbox.model.hdata.GetByChannelHdataArgs;
import top.itembox.fbox.model.hdata.GetByRowHdataArgs;
import top.itembox.fbox.model.hdata.HdataDef;

/**
 * 历史数据服务。≤1.33 rps。
 */
public class HdataService {

    private static final double READ_RPS = 4.0 / 3.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(READ_RPS);
    /**
     * Used only by getHdataByChannel; the transport decodes every other reply.
     */
    private final Gson gson = new GsonBuilder().create();

    public HdataService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("HdataService");
    }

    /** 获取云端存储的历史数据配置。 */
    public List<HdataDef> getHdataDefs(BoxRef ref) throws IOException {
        rateLimiter.blockingAcquire();
        HdataDef[] arr = transport.get(endpoints.hdataItemsUrl(ref), HdataDef[].class);
        return arr == null ? new ArrayList<HdataDef>() : Arrays.asList(arr);
    }

    // ============================================================
    // 历史数据查询（POST，按时间范围）
    // ============================================================

    /**
     * 获取时间范围内的历史数据（按行返回）。
     *
     * @param channelIds 通道 ID 列表
     * @param begin      开始时间
     * @param end        结束时间
     * @param limit      数量上限
     * @param tr         返回方式标志
     */
    public ByRowHdata getHdataByRow(List<Long> channelIds, long begin, long end, int limit, int tr) throws IOException {
        rateLimiter.blockingAcquire();
        GetByRowHdataArgs args = new GetByRowHdataArgs(channelIds, begin, end, limit, tr);
        // limit and tr go into the args unchanged, and the reply is decoded into one ByRowHdata
        // object.
        return transport.post(endpoints.hdataUrl(), args, ByRowHdata.class);
    }

    /** 获取时间范围内按通道返回的历史数据的原始文本。 */
    public String getHdataByChannelRaw(List<Long> channelIds, long begin, long end, int limit, int tr) throws IOException {
        rateLimiter.blockingAcquire();
        GetByChannelHdataArgs args = new GetByChannelHdataArgs(channelIds, begin, end, limit, tr);
        return transport.post(endpoints.hdataUrl(), args, String.class);
    }

    /**
     * 按通道返回的历史数据，解析为三维数组。
     *
     * @return 三维数组；原始文本为空时返回空数组
     */
    public Object[][][] getHdataByChannel(List<Long> channelIds, long begin, long end, int limit, int tr) throws IOException {
        String raw = getHdataByChannelRaw(channelIds, begin, end, limit, tr);
        // Null, empty or whitespace-only text returns a zero-length array instead of reaching
        // Gson.
        if (raw == null || raw.trim().isEmpty()) return new Object[0][][];
        try {
            // With Object as the element type Gson chooses types per value, so JSON numbers arrive
            // as Double and strings as String.
            return gson.fromJson(raw, Object[][][].class);
        } catch (Exception e) {
            // Any parse failure is rethrown with the raw text in the message and the original
            // exception kept as the cause.
            throw new FBoxClientException("按通道历史数据解析失败：" + raw, e);
        }
    }
}
