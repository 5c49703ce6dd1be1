/*
 * Reads named outside variables from a box: the names are wrapped in an HmiOutsideVariableRequest
 * and posted to the box's HMI endpoint after one permit from this instance's limiter, and the
 * reply is decoded into an HmiOutsideVariableResponse and returned as is.
 */
package top.itembox.fbox.service;

import java.io.IOException;
import java.util.List;

import top.itembox.fbox.http.Endpoints;
import top.itembox.fbox.http.RateLimiter;
import top.itembox.fbox.http.Transport;
import top.itembox.fbox.logging.Logger;
import top.itembox.fbox.logging.LoggerFactory;
import top.itembox.fbox.model.common.BoxRef;
import top.itembox.fbox.model.hmi.HmiOutsideVariableRequest;
import top.itembox.fbox.model.hmi.HmiOutsideVariableResponse;

/**
 * 远程控制/远程展示（HMI）服务（≤1.33 rps 读）。
 */
public class HmiService {

    private static final double READ_RPS = 4.0 / 3.0;

    private final Transport transport;
    private final Endpoints endpoints;
    private final Logger logger;
    private final RateLimiter rateLimiter = new RateLimiter(READ_RPS);

    public HmiService(Transport transport, Endpoints endpoints, LoggerFactory loggerFactory) {
        this.transport = transport;
        this.endpoints = endpoints;
        this.logger = loggerFactory.createLogger("HmiService");
    }

    /** 读取指定盒子中的外部变量。 */
    public HmiOutsideVariableResponse getOutsideVariable(BoxRef ref, List<String> variables) throws IOException {
        rateLimiter.blockingAcquire();
        // The list goes into the request unchecked; a null or empty list is not rejected here.
        HmiOutsideVariableRequest body = new HmiOutsideVariableRequest(variables);
        return transport.post(endpoints.hmiOutsideVariableUrl(ref), body, HmiOutsideVariableResponse.class);
    }
}
