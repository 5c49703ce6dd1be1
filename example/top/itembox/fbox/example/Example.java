/*
 * Runs a short end-to-end demo against an FBox API host: it builds a client from an optional host,
 * client id and secret, and lists every box. It then finds one monitor point by box number, group
 * name and point name, writes it and reads it back. Next it starts realtime push for that point's
 * box, with a listener that prints point pushes and raised or recovered alarms. Two more writes
 * change the point while the program waits three seconds, and the client is closed in finally
 * whatever happens.
 */
package top.itembox.fbox.example;

import java.util.List;

import top.itembox.fbox.FBoxClient;
import top.itembox.fbox.model.FBoxData;
import top.itembox.fbox.model.box.BoxReg;
import top.itembox.fbox.model.realtime.AlarmEvent;
import top.itembox.fbox.model.realtime.DmonUpdateEvent;
import top.itembox.fbox.model.realtime.DmonValueItem;
import top.itembox.fbox.realtime.FBoxEventListener;

/**
 * README 示例：连接本地替身服务（stubs/），列出盒子，按盒子号、组名、点名找到一个监控点，
 * 写值并读回，然后开启实时推送并打印几秒内收到的消息。
 * 参数：[host] [clientId] [clientSecret]，默认即替身服务的默认值。
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Arguments are positional and optional: with none, the host is port 8080 on the loopback
        // address and the credentials fall back to the built-in client id and secret.
        String host = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        FBoxClient fbox = FBoxClient.builder()
                .host(host)
                .clientCredentials(args.length > 1 ? args[1] : "standin-client",
                        args.length > 2 ? args[2] : "standin-secret")
                .build();
        try {
            List<BoxReg> boxes = fbox.boxes().getBoxes();
            for (BoxReg b : boxes) {
                System.out.println("box " + b.getBoxId() + " " + b.getBoxNo() + " " + b.alias + " state " + b.connState);
            }

            // The returned FBoxData carries its box registration, which later supplies the box id
            // to subscribe to.
            FBoxData temp = fbox.getMonitorPoint("300000000001", "Main", "temp");
            System.out.println("point " + temp);
            System.out.println("write 42: " + fbox.write(temp, "42"));
            System.out.println("read back: " + fbox.read(temp));

            fbox.startRealtime(new FBoxEventListener() {
                @Override
                public void onDmonValues(DmonUpdateEvent event) {
                    for (DmonValueItem v : event.values) {
                        System.out.println("push " + event.boxUid + " " + v.name + " = " + v.value);
                    }
                }

                @Override
                public void onAlarmTriggered(List<AlarmEvent> events) {
                    for (AlarmEvent e : events) System.out.println("alarm raised " + e.n + ": " + e.m + " (" + e.v + ")");
                }

                @Override
                public void onAlarmRecovered(List<AlarmEvent> events) {
                    for (AlarmEvent e : events) System.out.println("alarm recovered " + e.n + " (" + e.v + ")");
                }
            }, temp.getBoxReg().getBoxId());
            fbox.write(temp, "85");
            fbox.write(temp, "21");
            // Keeps the main thread alive so pushes caused by the two writes can reach the
            // listener before close.
            Thread.sleep(3000);
        } finally {
            fbox.close();
        }
        // Ends the JVM explicitly, even if background threads are still running after close.
        System.exit(0);
    }
}
