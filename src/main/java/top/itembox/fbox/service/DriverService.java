/*
 * Reads device specifications and a box's device links, and writes those links back. The three
 * reads each take a permit from this instance's limiter and send a GET; the list reads turn a null
 * body into an empty list while getRemoteDeviceSpec returns the decoded object as is.
 * downloadBoxDevices rejects only a null list, then uses the long-timeout POST with no permit.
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
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.driver.BoxDevice;
import top.itembox.fbox.model.driver.DeviceSpec;

/**
 * 设备/驱动服务。读 ≤1.33 rps。
 */
public class DriverService {

    private static final double READ_RPS = 4.0 / 3.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(READ_RPS);

    public DriverService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("DriverService");
    }

    /** 获取服务器配置的设备规格。 */
    public List<DeviceSpec> getServerDeviceSpecs(int boxType) throws IOException {
        rateLimiter.blockingAcquire();
        // boxType picks the specs through the endpoint builder; the result is a fixed-size list
        // unless the body was null.
        DeviceSpec[] arr = transport.get(endpoints.deviceSpecUrl(boxType), DeviceSpec[].class);
        return arr == null ? new ArrayList<DeviceSpec>() : Arrays.asList(arr);
    }

    /** 获取盒子关联的设备。 */
    public List<BoxDevice> getBoxDevices(BoxRef ref) throws IOException {
        rateLimiter.blockingAcquire();
        BoxDevice[] arr = transport.get(endpoints.boxDeviceUrl(ref), BoxDevice[].class);
        return arr == null ? new ArrayList<BoxDevice>() : Arrays.asList(arr);
    }

    /**
     * 下载设备关联，使用长超时请求。
     *
     * @param devices {@link BoxDevice} 列表
     */
    public void downloadBoxDevices(BoxRef ref, List<BoxDevice> devices) throws IOException {
        // An empty list passes this check and is still posted.
        if (devices == null) throw new IllegalArgumentException("devices 不能为空");
        transport.postWithTimeout(endpoints.boxDeviceWriteUrl(ref), devices, String.class);
    }

    /** 获取远程设备规格。 */
    public DeviceSpec getRemoteDeviceSpec(long deviceId) throws IOException {
        rateLimiter.blockingAcquire();
        // A single object, not an array, is decoded here, so no empty fallback applies.
        return transport.get(endpoints.remoteDeviceSpecUrl(deviceId), DeviceSpec.class);
    }
}
