/*
 * STAND-IN: part of the local stand-in of the cloud service (see CloudStandIn), not the real
 * service. A SignalR hub on the JSON hub protocol over the long-polling transport, on the JDK's
 * HttpServer, just enough for the library's RealtimeSession.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Hub connections by connection token; each one belongs to the client id it negotiated with. */
class PushHub {

    static final char RS = 0x1E;
    /** A poll is held this long at most when nothing is queued (the client waits 100 s). */
    private static final long POLL_HOLD_MS = 20_000L;

    private final Gson gson = new Gson();
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();

    private static class Conn {
        final String clientId;
        final StringBuilder queue = new StringBuilder();
        boolean polled;
        boolean handshaken;
        boolean closed;

        Conn(String clientId) {
            this.clientId = clientId;
        }
    }

    /** POST {hub}/negotiate: a new connection that offers the long-polling transport only. */
    String negotiate(String clientId) {
        String id = UUID.randomUUID().toString();
        conns.put(id, new Conn(clientId));
        return "{\"connectionId\":\"" + id + "\",\"connectionToken\":\"" + id + "\",\"negotiateVersion\":1,"
                + "\"availableTransports\":[{\"transport\":\"LongPolling\",\"transferFormats\":[\"Text\"]}]}";
    }

    /**
     * GET {hub}?id=: the first poll answers at once, later ones wait for frames. Returns the status
     * and the body: 200 with frames (maybe none), 204 once the connection is closed, 404 for an
     * unknown one.
     */
    Object[] poll(String id) throws InterruptedException {
        Conn c = conns.get(id);
        if (c == null) return new Object[] {404, ""};
        synchronized (c) {
            if (!c.polled) {
                c.polled = true;
                return new Object[] {200, ""};
            }
            long until = System.currentTimeMillis() + POLL_HOLD_MS;
            while (c.queue.length() == 0 && !c.closed && System.currentTimeMillis() < until) {
                c.wait(Math.max(1, until - System.currentTimeMillis()));
            }
            if (c.queue.length() == 0 && c.closed) {
                conns.remove(id);
                return new Object[] {204, ""};
            }
            String out = c.queue.toString();
            c.queue.setLength(0);
            return new Object[] {200, out};
        }
    }

    /** POST {hub}?id=: frames from the client; the first is the handshake. */
    int receive(String id, String body) {
        Conn c = conns.get(id);
        if (c == null) return 404;
        for (String frame : body.split(String.valueOf(RS))) {
            if (frame.trim().isEmpty()) continue;
            JsonObject msg = JsonParser.parseString(frame).getAsJsonObject();
            synchronized (c) {
                if (!c.handshaken) {
                    c.handshaken = true;
                    boolean json = msg.has("protocol") && "json".equals(msg.get("protocol").getAsString());
                    enqueue(c, json ? "{}" : "{\"error\":\"only the json protocol is served\"}");
                } else if (msg.has("type") && msg.get("type").getAsInt() == 7) {
                    close(c);
                }
            }
        }
        return 200;
    }

    /** DELETE {hub}?id=: ends the connection; a held poll answers 204. */
    int delete(String id) {
        Conn c = conns.get(id);
        if (c == null) return 404;
        synchronized (c) {
            close(c);
        }
        return 202;
    }

    /** Sends an invocation to every live connection; argsOf gives a client id's arguments, or null to skip it. */
    void send(Function<String, Object[]> argsOf, String target) {
        for (Conn c : new ArrayList<>(conns.values())) {
            Object[] args = argsOf.apply(c.clientId);
            if (args == null) continue;
            String frame = gson.toJson(invocation(target, args));
            synchronized (c) {
                if (c.handshaken && !c.closed) enqueue(c, frame);
            }
        }
    }

    private static Map<String, Object> invocation(String target, Object[] args) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("type", 1);
        m.put("target", target);
        m.put("arguments", Arrays.asList(args));
        return m;
    }

    private static void enqueue(Conn c, String frame) {
        c.queue.append(frame).append(RS);
        c.notifyAll();
    }

    private static void close(Conn c) {
        c.closed = true;
        c.notifyAll();
    }
}
