/*
 * Fetches a box's alarm history: getAlarmHistory takes a permit from this instance's limiter,
 * builds a query URL on the box's alarm endpoint, sends a GET and returns the decoded array as a
 * list. Each AlarmService object has its own limiter, so the rate cap applies per object, not
 * across objects.
 */
package top.itembox.fbox.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.alarm.AlarmRecord;

/**
 * 告警历史查询服务。≤2 rps。
 */
public class AlarmService {

    private static final double RPS = 2.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(RPS);

    public AlarmService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("AlarmService");
    }

    /**
     * 获取指定盒子的告警历史信息。
     *
     * @param boxId     盒子ID
     * @param beginTime 起始时间
     * @param endTime   截止时间
     * @param name      告警类型（为空时不过滤）
     * @param limit     查询的告警数量
     * @return 告警记录列表
     */
    public List<AlarmRecord> getAlarmHistory(long boxId, long beginTime, long endTime, String name, int limit) throws IOException {
        rateLimiter.blockingAcquire();
        StringBuilder url = new StringBuilder(endpoints.alarmDataUrl(boxId));
        url.append("?beginTime=").append(beginTime);
        url.append("&endTime=").append(endTime);
        url.append("&limit=").append(limit);
        // The type filter is added only when name has text, and only it goes through
        // Endpoints.encode; the three numbers are written as plain decimal digits.
        if (name != null && !name.isEmpty()) url.append("&name=").append(Endpoints.encode(name));
        AlarmRecord[] arr = transport.get(url.toString(), AlarmRecord[].class);
        // A null body gives a new, growable ArrayList; otherwise Arrays.asList returns a
        // fixed-size view over the array, so callers cannot add or remove on that path.
        return arr == null ? new ArrayList<AlarmRecord>() : Arrays.asList(arr);
    }
}
