/*
 * Replacement for the tracker server, which can't be had here: the in-memory state it serves
 * (accounts, devices, history points, messages, fences, voice clips, command types, orders and
 * the newest app version), read from seed.json at start and changed by the requests.
 */
package trackerserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackerState {

    public static class Account {
        public int id;
        public String username;
        public String password;
        public String sortname;
        public List<String> imeis = new ArrayList<>();
    }

    public static class Device {
        public int id;
        public String imei;
        public String password;
        public String gpsname;
        public int iconType;
        public String deviceType;
        public String sim;
        public String iccid;
        public String drivename;
        public boolean online;
        public double lat;          // WGS-84
        public double lon;          // WGS-84
        public double speed;
        public double dir;
        public String vol;
        public String sta;
        public String addre;
        public boolean lbs;
        public boolean wifi;
        public String lasttime;
        public String gpstime;
        public String itvtime;
        public int islac;
        public int gps;
        public int gprs;
        public String tel;
        public int ownerId;
    }

    public static class Point {
        public long time;
        public double lat;          // WGS-84
        public double lon;
        public double speed;
        public double dir;
        public int islac;
    }

    public static class Msg {
        public int id;
        public String imei;
        public long time;
        public boolean isread;
        public int typeId;
        public String title;
        public String content;
        public double lat;          // WGS-84
        public double lon;
    }

    public static class Fence {
        public int id;
        public String imei;
        public String name;
        public String latlng;       // "lat,lon", WGS-84
        public int region;
        public int model;           // 0 out of, 1 into
        public String address;
        public String btime;
        public String etime;
        public String haoWeek;
    }

    public static class Clip {
        public String imei;
        public String name;
        public long time;
    }

    public static class Order {
        public int id;
        public String imei;
        public String cmd;
        public String msg;
        public String sendTime;
        public String remote;
        public long time;
        public boolean isReceive;
        public boolean isOK;
        public String responseMessage = "";
        public long responseTime;   // 0 until answered
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();     // by username
    public final Map<String, Device> devices = new LinkedHashMap<>();       // by imei
    public final Map<String, List<Point>> history = new LinkedHashMap<>();  // by imei, time order
    public final List<Msg> messages = new ArrayList<>();
    public final List<Fence> fences = new ArrayList<>();
    public final List<Clip> clips = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, JSONArray> commandTypes = new LinkedHashMap<>(); // by device type
    public JSONObject appVersion;

    private int nextMsgId = 1;
    private int nextFenceId = 1;
    private int nextOrderId = 1;

    public static TrackerState load(String seedPath) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        TrackerState state = new TrackerState();
        state.read(new JSONObject(text));
        return state;
    }

    private void read(JSONObject seed) throws JSONException {
        Map<String, Account> byName = new LinkedHashMap<>();
        JSONArray arr = seed.getJSONArray("accounts");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Account a = new Account();
            a.id = o.getInt("id");
            a.username = o.getString("username");
            a.password = o.getString("password");
            a.sortname = o.getString("sortname");
            JSONArray imeis = o.getJSONArray("devices");
            for (int j = 0; j < imeis.length(); j++) {
                a.imeis.add(imeis.getString(j));
            }
            byName.put(a.username, a);
        }
        accounts.putAll(byName);

        arr = seed.getJSONArray("devices");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            if (o.has("generate")) {
                generateDevices(o.getJSONObject("generate"));
            } else {
                addDevice(readDevice(o));
            }
        }
        for (Account a : accounts.values()) {
            for (String imei : a.imeis) {
                Device d = devices.get(imei);
                if (d != null) {
                    d.ownerId = a.id;
                }
            }
        }

        arr = seed.getJSONArray("history");
        for (int i = 0; i < arr.length(); i++) {
            readTrack(arr.getJSONObject(i));
        }
        for (List<Point> points : history.values()) {
            points.sort((p1, p2) -> Long.compare(p1.time, p2.time));
        }

        arr = seed.getJSONArray("messages");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Msg m = new Msg();
            m.id = nextMsgId++;
            m.imei = o.getString("imei");
            m.time = resolveTime(o.getString("time"));
            m.isread = o.optBoolean("isread", false);
            m.typeId = o.getInt("type_id");
            m.title = o.getString("title");
            m.content = o.getString("content");
            m.lat = o.getDouble("lat");
            m.lon = o.getDouble("lon");
            messages.add(m);
        }

        arr = seed.getJSONArray("fences");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            addFence(o.getString("imei"), o.getString("safeName"), o.getString("latlng"), o.getInt("region"),
                    o.getInt("model"), o.optString("address", ""), o.optString("btime", "00:00"),
                    o.optString("etime", "23:59"), o.optString("haoWeek", "0,1,2,3,4,5,6"));
        }

        arr = seed.getJSONArray("voices");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Clip c = new Clip();
            c.imei = o.getString("imei");
            c.name = o.getString("name");
            c.time = resolveTime(o.getString("time"));
            clips.add(c);
        }

        JSONObject types = seed.getJSONObject("commandTypes");
        for (String key : types.keySet()) {
            commandTypes.put(key, types.getJSONArray(key));
        }

        arr = seed.getJSONArray("orders");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Order order = addOrder(o.getString("imei"), o.getString("cmd"), o.optString("msg", ""),
                    o.optString("sendTime", ""), "", resolveTime(o.getString("time")));
            if (o.optBoolean("answered", false)) {
                DeviceStandIn.answer(order, order.time + 5000);
            }
        }

        appVersion = seed.getJSONObject("appVersion");
    }

    private Device readDevice(JSONObject o) throws JSONException {
        Device d = new Device();
        d.imei = o.getString("imei");
        d.password = o.getString("password");
        d.gpsname = o.getString("gpsname");
        d.iconType = o.getInt("iconType");
        d.deviceType = o.getString("deviceType");
        d.sim = o.getString("sim");
        d.iccid = o.getString("iccid");
        d.drivename = o.getString("drivename");
        d.online = o.getBoolean("online");
        d.lat = o.getDouble("lat");
        d.lon = o.getDouble("lon");
        d.speed = o.getDouble("speed");
        d.dir = o.getDouble("dir");
        d.vol = o.getString("vol");
        d.sta = o.getString("sta");
        d.addre = o.getString("addre");
        d.lbs = o.getBoolean("lbs");
        d.wifi = o.getBoolean("wifi");
        d.lasttime = o.getString("lasttime");
        d.gpstime = format(resolveTime(o.getString("gpstime")));
        d.itvtime = format(resolveTime(o.getString("itvtime")));
        d.islac = o.getInt("islac");
        d.gps = o.getInt("gps");
        d.gprs = o.getInt("gprs");
        d.tel = o.getString("tel");
        return d;
    }

    /**
     * The bulk devices: count devices whose imei is imeiPrefix followed by imeiStart+i, spread
     * on a grid of step degrees from (lat, lon); every onlineEvery-th one is online. They all
     * belong to the account named owner.
     */
    private void generateDevices(JSONObject g) throws JSONException {
        int count = g.getInt("count");
        int start = g.getInt("imeiStart");
        double step = g.getDouble("step");
        int onlineEvery = g.getInt("onlineEvery");
        Account owner = accounts.get(g.getString("owner"));
        for (int i = 0; i < count; i++) {
            Device d = new Device();
            d.imei = g.getString("imeiPrefix") + (start + i);
            d.password = g.getString("password");
            d.gpsname = g.getString("namePrefix") + String.format("%03d", i + 1);
            d.iconType = 19 + i % 12;
            d.deviceType = g.getString("deviceType");
            d.sim = g.getString("simPrefix") + String.format("%04d", i + 1);
            d.iccid = g.getString("iccidPrefix") + String.format("%04d", i + 1);
            d.drivename = "";
            d.online = i % onlineEvery == 0;
            d.lat = g.getDouble("lat") + (i % 12) * step;
            d.lon = g.getDouble("lon") + (i / 12) * step;
            d.speed = d.online && i % 2 == 0 ? 20 + i % 60 : 0;
            d.dir = (i * 37) % 360;
            d.vol = String.valueOf(30 + (i * 7) % 70);
            d.sta = d.online ? (d.speed > 0 ? "行驶" : "静止") : "离线";
            d.addre = g.getString("addre");
            d.lbs = true;
            d.wifi = false;
            d.lasttime = g.getString("lasttime");
            long now = System.currentTimeMillis();
            long ago = d.online ? 60000L : (26 + i) * 3600000L;
            d.gpstime = format(now - ago);
            d.itvtime = d.gpstime;
            d.islac = d.online ? 2 : 1;
            d.gps = d.online ? 8 : 0;
            d.gprs = d.online ? 25 : 0;
            d.tel = d.sim;
            addDevice(d);
            if (owner != null) {
                owner.imeis.add(d.imei);
            }
        }
    }

    private void addDevice(Device d) {
        d.id = devices.size() + 1;
        devices.put(d.imei, d);
    }

    /**
     * One track: points spaced every seconds apart from start ("today 08:00:00" etc.), each
     * [lat, lon, speed, dir, islac] with an optional sixth element repeating the point that many
     * times (a stop). imeis lists the devices that share the track.
     */
    private void readTrack(JSONObject o) throws JSONException {
        long t = resolveTime(o.getString("start"));
        long every = o.getInt("every") * 1000L;
        JSONArray imeis = o.getJSONArray("imeis");
        JSONArray pts = o.getJSONArray("points");
        List<Point> track = new ArrayList<>();
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.getJSONArray(i);
            int times = p.length() > 5 ? p.getInt(5) : 1;
            for (int k = 0; k < times; k++) {
                Point point = new Point();
                point.time = t;
                point.lat = p.getDouble(0);
                point.lon = p.getDouble(1);
                point.speed = p.getDouble(2);
                point.dir = p.getDouble(3);
                point.islac = p.getInt(4);
                track.add(point);
                t += every;
            }
        }
        for (int i = 0; i < imeis.length(); i++) {
            history.computeIfAbsent(imeis.getString(i), k -> new ArrayList<>()).addAll(track);
        }
    }

    public Account accountById(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public Fence fenceById(int id) {
        for (Fence f : fences) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    public Fence addFence(String imei, String name, String latlng, int region, int model, String address,
                          String btime, String etime, String haoWeek) {
        Fence f = new Fence();
        f.id = nextFenceId++;
        f.imei = imei;
        f.name = name;
        f.latlng = latlng;
        f.region = region;
        f.model = model;
        f.address = address;
        f.btime = btime;
        f.etime = etime;
        f.haoWeek = haoWeek;
        fences.add(f);
        return f;
    }

    public Order addOrder(String imei, String cmd, String msg, String sendTime, String remote, long time) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.imei = imei;
        o.cmd = cmd;
        o.msg = msg;
        o.sendTime = sendTime;
        o.remote = remote;
        o.time = time;
        orders.add(o);
        return o;
    }

    /** The orders of one device, newest first. */
    public List<Order> ordersOf(String imei) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.imei.equals(imei)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.id, a.id));
        return list;
    }

    // ---- times ----

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (lenient, so one-digit fields
     * pass); -1 if none fits.
     */
    public static long parse(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(text.trim()).getTime();
            } catch (ParseException e) {
                // try the next one
            }
        }
        return -1;
    }

    /**
     * Seed times relative to the start: "today HH:mm:ss", "yesterday HH:mm:ss", "-Nd HH:mm:ss"
     * (N days before today) and "-Nm" (N minutes ago); anything else is a plain date-time.
     */
    static long resolveTime(String spec) {
        spec = spec.trim();
        if (spec.startsWith("-") && spec.endsWith("m")) {
            return System.currentTimeMillis() - Long.parseLong(spec.substring(1, spec.length() - 1)) * 60000L;
        }
        int days;
        String clock;
        if (spec.startsWith("today ")) {
            days = 0;
            clock = spec.substring(6);
        } else if (spec.startsWith("yesterday ")) {
            days = 1;
            clock = spec.substring(10);
        } else if (spec.startsWith("-") && spec.contains("d ")) {
            days = Integer.parseInt(spec.substring(1, spec.indexOf("d ")));
            clock = spec.substring(spec.indexOf("d ") + 2);
        } else {
            return parse(spec);
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -days);
        String[] hms = clock.trim().split(":");
        long offset = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60
                + (hms.length > 2 ? Long.parseLong(hms[2]) : 0);
        return c.getTimeInMillis() + offset * 1000L;
    }
}
