/*
 * Replacement for the tracker server, which can't be had here. A plain JDK HTTP server on
 * 127.0.0.1 answering POST /android/userapi.ashx?method=NAME (both api hosts of the app are
 * rewritten to it) from the in-memory TrackerState, which it changes as the requests come, and
 * handing each command to the GPS-device stand-in. It also serves the voice clips
 * (GET /<imei>/<name>) and the update APK (GET /apk/<name>.apk).
 *
 * Start: java -cp <classes>:<android-all jar> trackerserver.TrackerServer [port [seed.json]]
 */
package trackerserver;

import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerServer {

    public static final String DEFAULT_SEED = "stubs/trackerserver/seed.json";
    private static final int APK_SIZE = 200 * 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final TrackerState state;
    private final DeviceStandIn deviceStandIn = new DeviceStandIn();

    private TrackerServer(HttpServer server, ExecutorService executor, TrackerState state) {
        this.server = server;
        this.executor = executor;
        this.state = state;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default seed. */
    public static TrackerServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    public static TrackerServer start(int port, String seedPath) {
        try {
            TrackerState state = TrackerState.load(seedPath);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "tracker-server");
                t.setDaemon(true);
                return t;
            });
            TrackerServer tracker = new TrackerServer(http, executor, state);
            http.createContext("/", tracker::handle);
            http.setExecutor(executor);
            http.start();
            return tracker;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + seedPath + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The server's state; lock it (synchronized (state)) while reading it from a test. */
    public TrackerState state() {
        return state;
    }

    /** The GPS-device stand-in: received(imei) lists the orders a device got. */
    public DeviceStandIn devices() {
        return deviceStandIn;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        TrackerServer tracker = start(port, seed);
        System.out.println("Tracker server at " + tracker.url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/android/userapi.ashx")) {
                api(ex);
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                apk(ex);
            } else {
                clip(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendBytes(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        JSONObject reply;
        synchronized (state) {
            reply = call(p.getOrDefault("method", ""), p);
        }
        if (reply == null) {
            sendJson(ex, 404, fail());
        } else {
            sendJson(ex, 200, reply);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        sendBytes(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /apk/<name>.apk: a fixed 200 KB body; "Range: bytes=N-" (or N-M) gives 206. */
    private void apk(HttpExchange ex) throws IOException {
        // Unlike a real update package, the body is four fixed header bytes and generated filler.
        // It is the same on every request, so only its size and byte ranges match a real download.
        byte[] body = new byte[APK_SIZE];
        body[0] = 'P';
        body[1] = 'K';
        body[2] = 3;
        body[3] = 4;
        for (int i = 4; i < body.length; i++) {
            body[i] = (byte) (i * 31 + 7);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            sendBytes(ex, 200, "application/vnd.android.package-archive", body);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
        if (from >= body.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            sendBytes(ex, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        sendBytes(ex, 206, "application/vnd.android.package-archive", part);
    }

    /**
     * GET /<imei>/<name>: the clip's audio, 404 once deleted. The clips are named .amr like the
     * real ones, but the body is a generated 1-second 8 kHz WAV tone (no AMR encoder here).
     */
    private void clip(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        boolean found = false;
        if (parts.length == 3) {
            synchronized (state) {
                for (TrackerState.Clip c : state.clips) {
                    if (c.imei.equals(parts[1]) && c.name.equals(parts[2])) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            sendBytes(ex, 200, "audio/wav", wavTone());
        } else {
            sendBytes(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] wavTone() {
        int rate = 8000;
        int samples = rate;
        int dataLen = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    // ---- methods ----

    private JSONObject call(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "logUser":
                return logUser(p);
            case "LoginImei":
                return loginImei(p);
            case "CarList":
                return carList(p);
            case "DeviceInfo":
                return deviceInfo(p);
            case "UpdataDevice":
                return updataDevice(p);
            case "modifyDevicePwd":
                return modifyDevicePwd(p);
            case "modifyUserByUser":
                return modifyUserByUser(p);
            case "modifyNameByUser":
                return modifyNameByUser(p);
            case "DeviceMessage":
                return deviceMessage(p);
            case "DeleteMsg":
                return deleteMsg(p);
            case "GetCommendType":
                return getCommendType(p);
            case "SendDeviceCmd":
                return sendDeviceCmd(p);
            case "GetOrderList":
                return getOrderList(p);
            case "GetOrderListByCmd":
                return getOrderListByCmd(p);
            case "HistoryList":
                return historyList(p);
            case "GetSafeList":
                return getSafeList(p);
            case "AddSafeWl":
                return addSafeWl(p);
            case "UpdataSafeDetail":
                return updataSafeDetail(p);
            case "DeleteSafe":
                return deleteSafe(p);
            case "GetAmrList":
                return getAmrList(p);
            case "DelAmrList":
                return delAmrList(p);
            case "DelAmrAll":
                return delAmrAll(p);
            case "GetAppVersion":
                return getAppVersion(p);
            default:
                return null;
        }
    }

    private JSONObject logUser(Map<String, String> p) throws JSONException {
        TrackerState.Account a = state.accounts.get(param(p, "username"));
        if (a == null || !a.password.equals(param(p, "pwd"))) {
            return fail();
        }
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("username", a.username);
        o.put("sortname", a.sortname);
        o.put("type", 1);
        return o;
    }

    private JSONObject loginImei(Map<String, String> p) throws JSONException {
        TrackerState.Device d = state.devices.get(param(p, "username"));
        if (d == null || !d.password.equals(param(p, "password"))) {
            return fail();
        }
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("sn", d.imei);
        o.put("sortID", d.ownerId);
        o.put("gpsname", d.gpsname);
        return o;
    }

    private JSONObject carList(Map<String, String> p) throws JSONException {
        List<TrackerState.Device> list = devicesFor(param(p, "sortID"));
        String mapType = param(p, "mapType");
        JSONArray cars = new JSONArray();
        for (TrackerState.Device d : page(list, intParam(p, "pageindex", 1), intParam(p, "pagesize", 100))) {
            double[] ll = mapped(d.lat, d.lon, mapType);
            JSONObject c = new JSONObject();
            c.put("id", d.id);
            c.put("imei", d.imei);
            c.put("gpsname", d.gpsname);
            c.put("sta", d.sta);
            c.put("dir", num(d.dir));
            c.put("weidu", d.lat);
            c.put("jindu", d.lon);
            c.put("lat", ll[0]);
            c.put("lon", ll[1]);
            c.put("gps", d.gps);
            c.put("gprs", d.gprs);
            c.put("tel", d.tel);
            c.put("lasttime", d.lasttime);
            c.put("gpstime", d.gpstime);
            c.put("vol", d.vol);
            c.put("iconType", d.iconType);
            c.put("itvtime", d.itvtime);
            c.put("deviceType", d.deviceType);
            c.put("islac", d.islac);
            c.put("isOnline", d.online ? "True" : "False");
            c.put("spe", num(d.speed));
            c.put("addre", d.addre);
            cars.put(c);
        }
        JSONObject list2 = new JSONObject();
        list2.put("car", cars);
        JSONObject o = new JSONObject();
        o.put("list", list2);
        return o;
    }

    /** sortID is an imei, or an account id (an account is its own group). */
    private List<TrackerState.Device> devicesFor(String sortID) {
        List<TrackerState.Device> list = new ArrayList<>();
        TrackerState.Device one = state.devices.get(sortID);
        if (one != null) {
            list.add(one);
            return list;
        }
        try {
            TrackerState.Account a = state.accountById(Integer.parseInt(sortID.trim()));
            if (a != null) {
                for (String imei : a.imeis) {
                    TrackerState.Device d = state.devices.get(imei);
                    if (d != null) {
                        list.add(d);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // neither an imei nor an id: no devices
        }
        return list;
    }

    private JSONObject deviceInfo(Map<String, String> p) throws JSONException {
        TrackerState.Device d = state.devices.get(param(p, "imei"));
        if (d == null) {
            return fail();
        }
        JSONObject o = new JSONObject();
        o.put("sn", d.imei);
        o.put("gpsname", d.gpsname);
        o.put("mob", d.sim);
        o.put("icon", d.iconType);
        o.put("uid", d.deviceType);
        o.put("lbs", d.lbs);
        o.put("wifi", d.wifi);
        o.put("lasttime", d.lasttime);
        o.put("iccid", d.iccid);
        o.put("drivename", d.drivename);
        return o;
    }

    /** folderStr is column='value'; the value may hold commas, spaces and '='. */
    private JSONObject updataDevice(Map<String, String> p) throws JSONException {
        TrackerState.Device d = state.devices.get(param(p, "imei"));
        Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*'(.*)'\\s*", Pattern.DOTALL).matcher(param(p, "folderStr"));
        if (d == null || !m.matches()) {
            return fail();
        }
        String value = m.group(2);
        switch (m.group(1)) {
            case "gpsname":
                d.gpsname = value;
                break;
            case "icotype":
                try {
                    d.iconType = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return fail();
                }
                break;
            case "mobile":
                d.sim = value;
                break;
            case "lastip":
                d.drivename = value;
                break;
            case "lbs":
                d.lbs = value.trim().equals("1");
                break;
            case "wifi":
                d.wifi = value.trim().equals("1");
                break;
            default:
                return fail();
        }
        return success(true);
    }

    private JSONObject modifyDevicePwd(Map<String, String> p) throws JSONException {
        TrackerState.Device d = state.devices.get(param(p, "imei"));
        if (d == null || !d.password.equals(param(p, "oldpwd"))) {
            return fail();
        }
        d.password = param(p, "newpwd");
        return success(true);
    }

    private JSONObject modifyUserByUser(Map<String, String> p) throws JSONException {
        TrackerState.Account a = state.accounts.get(param(p, "username"));
        if (a == null || !a.password.equals(param(p, "oldpwd"))) {
            return fail();
        }
        a.password = param(p, "newpwd");
        return success(true);
    }

    private JSONObject modifyNameByUser(Map<String, String> p) throws JSONException {
        TrackerState.Account a = state.accounts.get(param(p, "username"));
        if (a == null) {
            return fail();
        }
        a.sortname = param(p, "sortname");
        return success(true);
    }

    /** strWhere is replyId='<imei>'; messages with send_time >= begin, newest first. */
    private JSONObject deviceMessage(Map<String, String> p) throws JSONException {
        Matcher m = Pattern.compile("replyId\\s*=\\s*'([^']*)'").matcher(param(p, "strWhere"));
        String imei = m.find() ? m.group(1) : "";
        long begin = TrackerState.parse(param(p, "begin"));
        List<TrackerState.Msg> list = new ArrayList<>();
        for (TrackerState.Msg msg : state.messages) {
            if (msg.imei.equals(imei) && msg.time >= begin) {
                list.add(msg);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        TrackerState.Device d = state.devices.get(imei);
        JSONArray data = new JSONArray();
        for (TrackerState.Msg msg : page(list, intParam(p, "pageIndex", 1), intParam(p, "pageSize", 50))) {
            JSONObject o = new JSONObject();
            o.put("id", msg.id);
            o.put("send_id", msg.imei);
            o.put("send_name", d == null ? msg.imei : d.gpsname);
            o.put("send_time", TrackerState.format(msg.time));
            o.put("isread", msg.isread ? "true" : "false");
            o.put("type_id", msg.typeId);
            o.put("title", msg.title);
            o.put("content", msg.content);
            o.put("lat", String.valueOf(msg.lat));
            o.put("lon", String.valueOf(msg.lon));
            data.put(o);
        }
        JSONObject o = new JSONObject();
        o.put("cou", list.size());
        o.put("data", data);
        return o;
    }

    /** msgID deletes one message; imei deletes all of that device's. */
    private JSONObject deleteMsg(Map<String, String> p) throws JSONException {
        if (p.containsKey("msgID")) {
            int id = intParam(p, "msgID", -1);
            return success(state.messages.removeIf(msg -> msg.id == id));
        }
        String imei = param(p, "imei");
        if (!state.devices.containsKey(imei)) {
            return fail();
        }
        state.messages.removeIf(msg -> msg.imei.equals(imei));
        return success(true);
    }

    private JSONObject getCommendType(Map<String, String> p) throws JSONException {
        String type = param(p, "device_type");
        TrackerState.Device d = state.devices.get(param(p, "imei"));
        if (type.isEmpty() && d != null) {
            type = d.deviceType;
        }
        JSONArray types = state.commandTypes.get(type);
        JSONObject o = new JSONObject();
        o.put("data", types == null ? new JSONArray() : new JSONArray(types.toString()));
        return o;
    }

    private JSONObject sendDeviceCmd(Map<String, String> p) throws JSONException {
        TrackerState.Device d = state.devices.get(param(p, "imei"));
        if (d == null) {
            return fail();
        }
        TrackerState.Order order = state.addOrder(d.imei, param(p, "cmd"), param(p, "content"),
                param(p, "sendTime"), param(p, "remote"), System.currentTimeMillis());
        deviceStandIn.deliver(d, order);
        return success(true);
    }

    private JSONObject getOrderList(Map<String, String> p) throws JSONException {
        List<TrackerState.Order> list = state.ordersOf(param(p, "imei"));
        int cou = list.size();
        if (p.containsKey("pageindex") || p.containsKey("pagesize")) {
            list = page(list, intParam(p, "pageindex", 1), intParam(p, "pagesize", 50));
        }
        JSONArray data = new JSONArray();
        for (TrackerState.Order order : list) {
            data.put(orderJson(order));
        }
        JSONObject o = new JSONObject();
        o.put("cou", cou);
        o.put("data", data);
        return o;
    }

    /** Only the latest order of that command, so an old answer does not end a new wait. */
    private JSONObject getOrderListByCmd(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (TrackerState.Order order : state.ordersOf(param(p, "imei"))) {
            if (order.cmd.equalsIgnoreCase(param(p, "cmd"))) {
                data.put(orderJson(order));
                break;
            }
        }
        JSONObject o = new JSONObject();
        o.put("data", data);
        return o;
    }

    private static JSONObject orderJson(TrackerState.Order order) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", order.id);
        o.put("imei", order.imei);
        o.put("cmd", order.cmd);
        o.put("msg", order.msg);
        o.put("sendTime", order.sendTime);
        o.put("time", TrackerState.format(order.time));
        o.put("response_message", order.responseMessage);
        o.put("response_time", order.responseTime == 0 ? "" : TrackerState.format(order.responseTime));
        o.put("isOK", order.isOK ? "true" : "false");
        o.put("isReceive", order.isReceive ? "true" : "false");
        return o;
    }

    /** Points with gpstime in [startTime, endTime], in time order, of every location type. */
    private JSONObject historyList(Map<String, String> p) throws JSONException {
        long start = TrackerState.parse(param(p, "startTime"));
        long end = TrackerState.parse(param(p, "endTime"));
        String mapType = param(p, "mapType");
        List<TrackerState.Point> list = new ArrayList<>();
        List<TrackerState.Point> all = state.history.get(param(p, "imei"));
        if (all != null && start >= 0 && end >= 0) {
            for (TrackerState.Point pt : all) {
                if (pt.time >= start && pt.time <= end) {
                    list.add(pt);
                }
            }
        }
        JSONArray history = new JSONArray();
        for (TrackerState.Point pt : page(list, intParam(p, "pageindex", 1), intParam(p, "pagesize", 10000))) {
            double[] ll = mapped(pt.lat, pt.lon, mapType);
            JSONObject o = new JSONObject();
            o.put("dir", pt.dir);
            o.put("spe", pt.speed);
            o.put("lat", ll[0]);
            o.put("lon", ll[1]);
            o.put("islac", pt.islac);
            o.put("gpstime", TrackerState.format(pt.time));
            history.put(o);
        }
        JSONObject list2 = new JSONObject();
        list2.put("history", history);
        JSONObject o = new JSONObject();
        o.put("list", list2);
        return o;
    }

    private JSONObject getSafeList(Map<String, String> p) throws JSONException {
        String imei = param(p, "imei");
        List<TrackerState.Fence> list = new ArrayList<>();
        for (TrackerState.Fence f : state.fences) {
            if (f.imei.equals(imei)) {
                list.add(f);
            }
        }
        JSONArray data = new JSONArray();
        for (TrackerState.Fence f : page(list, intParam(p, "pageindex", 1), intParam(p, "pagesize", 10))) {
            JSONObject o = new JSONObject();
            o.put("id", f.id);
            o.put("safeName", f.name);
            o.put("latlng", f.latlng);
            o.put("region", f.region);
            o.put("model", f.model);
            o.put("address", f.address);
            o.put("btime", f.btime);
            o.put("etime", f.etime);
            o.put("haoWeek", f.haoWeek);
            data.put(o);
        }
        JSONObject list2 = new JSONObject();
        list2.put("imei", imei);
        list2.put("data", data);
        JSONObject o = new JSONObject();
        o.put("list", list2);
        return o;
    }

    private JSONObject addSafeWl(Map<String, String> p) throws JSONException {
        String imei = param(p, "imei");
        if (!state.devices.containsKey(imei)) {
            return fail();
        }
        TrackerState.Fence f;
        try {
            f = state.addFence(imei, param(p, "name"), param(p, "latlng"), (int) Math.round(Double.parseDouble(param(p, "region"))),
                    Integer.parseInt(param(p, "model").trim()), param(p, "address"), param(p, "btime"),
                    param(p, "etime"), param(p, "haoWeek"));
        } catch (NumberFormatException e) {
            return fail();
        }
        JSONObject o = success(true);
        o.put("id", f.id);
        return o;
    }

    private JSONObject updataSafeDetail(Map<String, String> p) throws JSONException {
        TrackerState.Fence f = state.fenceById(intParam(p, "id", -1));
        if (f == null) {
            return fail();
        }
        try {
            int region = (int) Math.round(Double.parseDouble(param(p, "region")));
            int model = Integer.parseInt(param(p, "model").trim());
            f.region = region;
            f.model = model;
        } catch (NumberFormatException e) {
            return fail();
        }
        f.name = param(p, "safeName");
        f.latlng = param(p, "latlng");
        f.btime = param(p, "btime");
        f.etime = param(p, "etime");
        f.haoWeek = param(p, "haoWeek");
        return success(true);
    }

    private JSONObject deleteSafe(Map<String, String> p) throws JSONException {
        int id = intParam(p, "id", -1);
        return success(state.fences.removeIf(f -> f.id == id));
    }

    private JSONObject getAmrList(Map<String, String> p) throws JSONException {
        String imei = param(p, "imei");
        List<TrackerState.Clip> list = new ArrayList<>();
        for (TrackerState.Clip c : state.clips) {
            if (c.imei.equals(imei)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        JSONArray amr = new JSONArray();
        for (TrackerState.Clip c : list) {
            JSONObject o = new JSONObject();
            o.put("name", c.name);
            o.put("time", TrackerState.format(c.time));
            amr.put(o);
        }
        JSONObject o = new JSONObject();
        o.put("amr", amr);
        return o;
    }

    /** Body imei=<imei>&name=<clip name> (VoiceActivity). */
    private JSONObject delAmrList(Map<String, String> p) throws JSONException {
        String imei = param(p, "imei");
        String name = param(p, "name");
        return success(state.clips.removeIf(c -> c.imei.equals(imei) && c.name.equals(name)));
    }

    private JSONObject delAmrAll(Map<String, String> p) throws JSONException {
        String imei = param(p, "imei");
        if (!state.devices.containsKey(imei)) {
            return fail();
        }
        state.clips.removeIf(c -> c.imei.equals(imei));
        return success(true);
    }

    private JSONObject getAppVersion(Map<String, String> p) throws JSONException {
        JSONObject v = state.appVersion;
        String apkName = param(p, "apkName");
        if (apkName.isEmpty()) {
            apkName = v.getString("apkName");
        }
        JSONObject o = new JSONObject();
        o.put("versionName", v.getString("versionName"));
        o.put("versionCode", v.getInt("versionCode"));
        o.put("url", url() + "apk/" + apkName + ".apk");
        o.put("apkName", apkName);
        o.put("content", v.getString("content"));
        return o;
    }

    // ---- helpers ----

    private static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(param(p, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** 1-based page of a list; empty past the end. */
    private static <T> List<T> page(List<T> list, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        if (pageSize <= 0 || from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    /** WGS-84 to BD09 for BAIDU, to GCJ-02 for GAODE, GOOGLE and anything else. */
    public static double[] mapped(double lat, double lon, String mapType) {
        PositionUtil util = PositionUtil.getInstance();
        Gps g = util.gps84_To_Gcj02(lat, lon);
        if ("BAIDU".equalsIgnoreCase(mapType)) {
            g = util.gcj02_To_Bd09(g.getWgLat(), g.getWgLon());
        }
        return new double[]{round6(g.getWgLat()), round6(g.getWgLon())};
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** A number as text, without ".0" when whole: 90 -> "90", 12.5 -> "12.5". */
    private static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static JSONObject success(boolean ok) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", ok);
        return o;
    }

    private static JSONObject fail() {
        try {
            return success(false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
