package top.itembox.fbox;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import standin.CloudStandIn;
import top.itembox.fbox.http.Endpoints;

/** Starts a fresh stand-in of the cloud service (stubs/) on a free port for each test. */
public abstract class StandInSupport {

    protected CloudStandIn standIn;
    protected String host;
    protected FBoxClient client;

    @Before
    public void startStandIn() throws Exception {
        standIn = new CloudStandIn();
        host = "http://127.0.0.1:" + standIn.start(0);
    }

    @After
    public void stopStandIn() {
        if (client != null) client.close();
        standIn.stop();
    }

    protected FBoxClient.Builder builder() {
        return FBoxClient.builder().host(host).clientCredentials(standIn.clientId, standIn.clientSecret);
    }

    protected FBoxClient client() {
        if (client == null) client = builder().build();
        return client;
    }

    /** Legacy endpoints with every server pointed at the stand-in. */
    protected Endpoints.LegacyEndpoints.Builder legacy() {
        return new Endpoints.LegacyEndpoints.Builder().idSvrUrl(host + "/idserver").appServerApiUrl(host)
                .commServerApiUrl(host).hdataServerApiUrl(host).commServerSignalRUrl(host + "/push");
    }

    protected static <T> BlockingQueue<T> queue() {
        return new LinkedBlockingQueue<T>();
    }

    /** The next item, or null after 10 s. */
    protected static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        return q.poll(10, TimeUnit.SECONDS);
    }
}
