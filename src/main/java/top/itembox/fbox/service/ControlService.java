/*
 * Lists control groups and writes values to them. getAllWriteGroups passes through this instance's
 * limiter and turns a null body into an empty list; the write path goes straight to the
 * transport's long-timeout POST without using the limiter. The two convenience methods build
 * ControlWriteValueArgs and funnel into writeGroupValue, so its checks apply to both.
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
import top.itembox.fbox.model.control.ControlGroup;
import top.itembox.fbox.model.control.ControlWriteValueArgs;

/**
 * 控制组写值服务。读 ≤1.33 rps。
 */
public class ControlService {

    private static final double READ_RPS = 4.0 / 3.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(READ_RPS);

    public ControlService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("ControlService");
    }

    /** 获取所有控制组（支持写操作的控制组信息）。 */
    public List<ControlGroup> getAllWriteGroups() throws IOException {
        rateLimiter.blockingAcquire();
        ControlGroup[] arr = transport.get(endpoints.controlGroupsUrl(), ControlGroup[].class);
        // Arrays.asList gives a fixed-size list; the null case gives a growable one.
        return arr == null ? new ArrayList<ControlGroup>() : Arrays.asList(arr);
    }

    /**
     * 控制组写值（按 name 或 uid 二选一），使用长超时请求。
     *
     * @param args {@link ControlWriteValueArgs}
     */
    public void writeGroupValue(ControlWriteValueArgs args) throws IOException {
        if (args == null) throw new IllegalArgumentException("args 不能为空");
        // At least one of name or uid must be non-empty; when both are set the args pass on
        // unchanged.
        if ((args.name == null || args.name.isEmpty()) && (args.uid == null || args.uid.isEmpty())) {
            throw new IllegalArgumentException("必须提供 uid 或 name");
        }
        // 写值可能较慢，使用长超时请求
        transport.postWithTimeout(endpoints.controlGroupWriteUrl(), args, String.class);
    }

    /** 按控制名写值的便捷方法。 */
    public void writeGroupValueByName(int value, String name) throws IOException {
        writeGroupValue(ControlWriteValueArgs.byName(value, name));
    }

    /** 按控制 uid 写值的便捷方法。 */
    public void writeGroupValueByUid(int value, String uid) throws IOException {
        writeGroupValue(ControlWriteValueArgs.byUid(value, uid));
    }
}
