/*
 * Stand-in for the GPS devices behind the tracker server (replacement for the tracker server,
 * which can't be had here): every command sent to an online device is received and answered at
 * once; an offline device never receives anything, so its orders stay unreceived.
 */
package trackerserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceStandIn {

    private final Map<String, List<TrackerState.Order>> received = new LinkedHashMap<>();

    /** Hands an order to its device; returns whether the device received it. */
    public synchronized boolean deliver(TrackerState.Device device, TrackerState.Order order) {
        if (!device.online) {
            return false;
        }
        received.computeIfAbsent(device.imei, k -> new ArrayList<>()).add(order);
        answer(order, System.currentTimeMillis());
        return true;
    }

    /** The orders a device has received, oldest first. */
    public synchronized List<TrackerState.Order> received(String imei) {
        List<TrackerState.Order> list = received.get(imei);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The device's answer: "GPSON OK", "WMS ON 08:00:00,08:30:00 OK", ... */
    static void answer(TrackerState.Order order, long when) {
        StringBuilder sb = new StringBuilder(order.cmd);
        if (order.msg != null && order.msg.length() > 0) {
            sb.append(' ').append(order.msg);
        }
        if (order.sendTime != null && order.sendTime.length() > 0) {
            sb.append(' ').append(order.sendTime);
        }
        sb.append(" OK");
        order.isReceive = true;
        order.isOK = true;
        order.responseMessage = sb.toString();
        order.responseTime = when;
    }
}
