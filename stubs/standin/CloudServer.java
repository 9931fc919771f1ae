/*
 * Stand-in for the cloud server the app talks to (it commands the boxes and cannot be had). HTTP POST
 * {"code","value"} with the value AES-encrypted as the app's native part does, answered with
 * {"d": encrypted {"Result","Data"}}; every answer is computed from what it is sent and kept in memory.
 * Plus GET /online?mac=AA-BB-CC-DD-EE-FF from the box stand-in, GET /reading?id=<device id>&t=<°C>&h=<% humidity>
 * from a box's temperature sensor, GET /app/android/<name>.apk (the app update), and MessageTask's TCP push channel.
 * The password reset mail is printed on standard output.
 * Loopback only. Run: java standin.CloudServer [version [httpPort [pushPort [minVersion [apkFile]]]]]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
    private static final byte[] KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    private static final int LOAD = 100, VOLT = 230;   // watts drawn by a switched-on box or plug, mains volts
    // Seed reference data for 20200: time zones (Value 1 = has DST), device classes (Value = learn mode)
    private static final String ZONES = "[{ID:1,Name:'(UTC-08:00) Los Angeles',Value:1},{ID:2,Name:'(UTC-05:00) New York',Value:1},"
            + "{ID:3,Name:'(UTC+00:00) London',Value:1},{ID:4,Name:'(UTC+01:00) Berlin',Value:1},"
            + "{ID:5,Name:'(UTC+08:00) Singapore',Value:0},{ID:6,Name:'(UTC+09:00) Tokyo',Value:0}]";
    private static final String CLASSES = "[{ID:1,Name:Switch,Value:1},{ID:2,Name:Dimmer,Value:1},{ID:3,Name:Blind,Value:1},"
            + "{ID:4,Name:Temperature,Value:0},{ID:5,Name:'Motion sensor',Value:0},{ID:6,Name:Siren,Value:1},"
            + "{ID:7,Name:'Power plug',Value:1},{ID:9,Name:'Door bell',Value:0}]";

    private final double version, minVersion;
    private final byte[] apk;   // the update file served under /app/android/, or null
    private final HttpServer http;
    private final ServerSocket push;
    private final Thread acceptor;
    private final Map<Socket, Integer> clients = new ConcurrentHashMap<>();   // push connection -> account id (-1 before registration)
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Set<String> online = new HashSet<>();
    private final Map<Integer, JSONObject> members = new HashMap<>(), boxes = new HashMap<>(), terminals = new HashMap<>(),
            settings = new HashMap<>(), timers = new HashMap<>(), countdowns = new HashMap<>(), monitors = new HashMap<>(), rules = new HashMap<>();
    private final Map<Integer, Set<Integer>> shares = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, List<long[]>> meters = new HashMap<>();   // "b"/"t" + id -> {time, watts, cleared}
    private final Map<Integer, List<double[]>> temperatures = new HashMap<>();   // temperature device id -> {time, °C}
    private final List<JSONObject> opLogs = new ArrayList<>(), sensorLogs = new ArrayList<>();
    private int lastId, resets;
    private String cookie;

    private CloudServer(int httpPort, int pushPort, String version, String minVersion, String apkFile) throws IOException {
        this.version = Double.parseDouble(version);
        this.minVersion = Double.parseDouble(minVersion);
        apk = apkFile == null ? null : Files.readAllBytes(Paths.get(apkFile));
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", ex -> {
            String body;
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/app/android/")) {   // the app update's download
                ex.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
                if (apk != null)
                    ex.getResponseBody().write(apk);
                ex.close();
                return;
            }
            try {
                if ("GET".equals(ex.getRequestMethod())) {
                    if (path.equals("/reading"))
                        reading(ex.getRequestURI().getQuery());
                    else
                        online(ex.getRequestURI().getQuery().replace("mac=", ""));
                    body = "OK";
                } else {
                    JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    Matcher m = Pattern.compile("SID=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                    cookie = null;
                    String d = crypt(Cipher.ENCRYPT_MODE, call(req.getInt("code"), req.getString("value"), m.find() ? m.group(1) : "").toString());
                    if (cookie != null)
                        ex.getResponseHeaders().add("Set-Cookie", "SID=" + cookie + "; Path=/");
                    body = new JSONObject().put("d", d).toString();
                }
            } catch (Exception e) {
                body = null;
            }
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        push = new ServerSocket(pushPort, 50, lo);
        acceptor = daemon(() -> {
            while (!push.isClosed()) {
                try {
                    Socket s = push.accept();
                    clients.put(s, -1);
                    daemon(() -> serve(s));
                } catch (IOException e) {
                }
            }
        });
        http.start();
    }

    public static CloudServer start(int httpPort, int pushPort, String version) throws IOException {
        return start(httpPort, pushPort, version, version, null);
    }

    /** minVersion: below it the app must update; apkFile: the update file's path, or null for none (404). */
    public static CloudServer start(int httpPort, int pushPort, String version, String minVersion, String apkFile) throws IOException {
        return new CloudServer(httpPort, pushPort, version, minVersion, apkFile);
    }

    public void stop() {
        http.stop(0);
        try {
            push.close();
            acceptor.join();   // the port is free only once the blocked accept() has returned
            for (Socket s : clients.keySet())
                s.close();
        } catch (IOException | InterruptedException e) {
        }
    }

    public static void main(String[] args) throws IOException {
        String version = args.length > 0 ? args[0] : "1.0";
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        int pushPort = args.length > 2 ? Integer.parseInt(args[2]) : 18081;
        String minVersion = args.length > 3 ? args[3] : version, apkFile = args.length > 4 ? args[4] : null;
        start(httpPort, pushPort, version, minVersion, apkFile);
        System.out.println("CloudServer " + version + " (minimum " + minVersion + ", update file " + apkFile + ") on http://127.0.0.1:"
                + httpPort + "/, push 127.0.0.1:" + pushPort);
    }

    private JSONObject call(int code, String value, String sid) throws Exception {
        JSONObject r = new JSONObject().put("Result", 1);
        try {
            String s = value.isEmpty() ? "" : crypt(Cipher.DECRYPT_MODE, value);
            JSONObject o = s.startsWith("{") ? new JSONObject(s) : null;
            int n = s.matches("-?\\d+") ? Integer.parseInt(s) : 0;
            Integer me = sessions.get(sid);
            if (me == null && !Arrays.asList(20100, 20200, 21001, 21002, 21003, 21031, 21032).contains(code))
                return r.put("Result", -100);
            JSONObject m, b, t;
            Object d = 1;
            switch (code) {
            case 20100: d = arr(version, minVersion); break;
            case 20200: d = arr(new JSONObject().put("Items", new JSONArray(ZONES)), new JSONObject().put("Items", new JSONArray(CLASSES)),
                    new JSONObject().put("Items", new JSONArray(CLASSES))); break;
            case 21001:
                m = member(o.getString("loginname"));
                if (m != null && m.getString("Password").equals(o.getString("password")))
                    d = session(m);
                else
                    d = JSONObject.NULL;
                break;
            case 21002: d = arr(member(o.getString("loginName")) == null ? 1 : 2); break;
            case 21003:
                if (member(o.getString("LoginName")) != null) {
                    d = 0;
                    break;
                }
                int id = next();
                members.put(id, o.put("ID", id).put("AccountID", id).put("Temperature", 0).put("TimeSpan", 0).put("Status", 1));
                session(o);
                d = id;
                break;
            case 21004:
                for (String k : new String[] { "NickName", "Email", "Zone", "DstEnabled", "Language" })
                    members.get(me).put(k, o.get(k));
                break;
            case 21005:
                m = members.get(me);
                if (m.getString("Password").equals(o.getString("old")))
                    m.put("Password", o.getString("new"));
                else
                    d = 2;
                break;
            case 21010: d = online.contains(s) ? 1 : 0; break;
            case 21031:
                m = member(o.getString("name"));
                if (m != null) {
                    codes.put(m.getString("LoginName"), String.valueOf(100000 + ++resets));
                    System.out.println("Mail to " + m.getString("Email") + ": your password reset code is " + codes.get(m.getString("LoginName")));
                }
                d = m == null ? arr(0, "") : arr(1, m.getString("Email"));
                break;
            case 21032:
                m = member(o.getString("name"));
                String c = m == null ? null : codes.get(m.getString("LoginName"));
                d = m == null ? 0 : ("*" + o.getString("code")).equals(c) ? 3 : !o.getString("code").equals(c) ? 2 : 1;
                if (d.equals(1)) {
                    m.put("Password", o.getString("pwd"));
                    codes.put(m.getString("LoginName"), "*" + c);
                }
                break;
            case 21101: d = list(boxes.values(), x -> viewers(x).contains(me)); break;
            case 21102:
            case 21106:
                String mac = o.getString("mac");
                b = o.has("oldId") ? boxes.get(o.getInt("oldId")) : new JSONObject();
                int st = box(mac) != null ? 1 : !mac.matches("([0-9A-F]{2}-){5}[0-9A-F]{2}") ? -1
                        : b.has("Type") && b.getInt("Type") != type(mac) ? 2 : 0;
                if (st == 0) {
                    if (!b.has("ID"))
                        b.put("ID", next()).put("Name", o.getString("name")).put("Owner", me).put("PowerOn", false).put("WifiSignal", 0).put("Status", 1);
                    b.put("Mac", mac).put("Type", type(mac)).put("Online", online.contains(mac));
                    boxes.put(b.getInt("ID"), b);
                }
                d = new JSONObject(b.toString()).put("Status", st);
                break;
            case 21103: boxes.get(o.getInt("ID")).put("Name", o.getString("Name")); break;
            case 21104:
                int bid = o.getInt("ID");
                d = boxes.remove(bid) == null ? 0 : 1;
                terminals.values().removeIf(x -> x.optInt("BoxID") == bid);
                shares.remove(bid);
                break;
            case 21107: d = list(terminals.values(), x -> x.optInt("BoxID") == n).length() > 0; break;
            case 21108: b = box(s); d = arr(b.getBoolean("Online") ? 1 : 0, b.getBoolean("PowerOn") ? 1 : 0); break;
            case 21190:
                b = boxes.get(o.getInt("id"));
                int cmd = o.getInt("cmd"), ok = b.getBoolean("Online") ? 1 : 0;
                if (cmd == 3) {
                    d = b.getBoolean("PowerOn") ? 1 : 0;
                    break;
                }
                log(b.getInt("ID"), 0, cmd, ok);
                if (ok == 1) {
                    b.put("PowerOn", cmd == 1);
                    meter("b" + b.getInt("ID"), cmd == 1);
                    Set<Integer> to = viewers(b);
                    byte[] state = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) (cmd == 1 ? 1 : 0)).putInt(b.getInt("ID")).array();
                    daemon(() -> {   // the box reports its new state a moment after the reply, whose handler flips the state the app had
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        push(to, 2, state, new byte[0]);
                    });
                }
                d = arr(ok, b.getInt("WifiSignal"));
                break;
            case 21191: d = readings("b" + o.getInt("id"), "T", "P", "V", "A"); break;
            case 21192: meter("b" + o.getInt("id"), null); break;
            case 21193: d = chart("b" + o.getInt("id"), o.getInt("span")); break;
            case 21201:
                JSONArray a = new JSONArray();
                for (int u : shares.getOrDefault(n, new HashSet<>()))
                    a.put(simple(members.get(u)));
                d = a;
                break;
            case 21202:
                m = member(o.getString("username"));
                b = boxes.get(o.getInt("deviceId"));
                if (m == null || viewers(b).contains(m.getInt("ID")))
                    d = new JSONObject().put("ID", 0);
                else {
                    shares.computeIfAbsent(b.getInt("ID"), x -> new HashSet<>()).add(m.getInt("ID"));
                    d = simple(m);
                }
                break;
            case 21203: d = shares.getOrDefault(o.getInt("deviceId"), new HashSet<>()).remove(o.getInt("userId")) ? 1 : 0; break;
            case 23001:
                JSONArray g = new JSONArray(), cl = new JSONArray(CLASSES);
                for (int i = 0; i < cl.length(); i++) {
                    int cid = cl.getJSONObject(i).getInt("ID");
                    JSONArray ts = list(terminals.values(), x -> x.optInt("BoxID") == o.optInt("id") && x.optInt("ClassID") == cid);
                    if (ts.length() > 0)
                        g.put(new JSONObject().put("ID", cid).put("Name", cl.getJSONObject(i).getString("Name")).put("Terminals", ts));
                }
                d = g;
                break;
            case 23002:
                t = terminals.get(o.getInt("ID"));
                if (t == null) {
                    int k = o.getInt("ClassID");
                    t = new JSONObject().put("ID", next()).put("ClassID", k).put("BoxID", o.getInt("BoxID")).put("SortID", o.optInt("SortID"))
                            .put("Mac", "").put("Parameter", k == 2 || k == 7 ? "0" : "").put("Learned", o.has("Mac"))
                            .put("Enabled", true).put("Status", 1).put("Percent", 0);
                    terminals.put(t.getInt("ID"), t);
                }
                t.put("Name", o.getString("Name")).put("Mac", o.optString("Mac", t.getString("Mac")));
                d = t.getInt("ID");
                break;
            case 23003: d = terminals.remove(n) == null ? 0 : 1; break;
            case 23004: d = settings.getOrDefault(n, new JSONObject().put("SendEmail", false).put("TargetID", 0).put("Delay", 0)); break;
            case 23005: settings.put(o.getInt("ID"), o); break;
            case 23008:
                JSONObject src = terminals.get(n);
                JSONArray opts = list(terminals.values(), x -> x.optInt("BoxID") == src.optInt("BoxID") && x != src && x.optBoolean("Learned")
                        && Arrays.asList(1, 2, 3, 6, 7).contains(x.optInt("ClassID")));
                d = new JSONArray().put(src);
                for (int i = 0; i < opts.length(); i++)
                    ((JSONArray) d).put(opts.get(i));
                break;
            case 23010: terminals.get(o.getInt("id")).put("Enabled", o.getInt("status") == 1); break;
            case 23011: d = terminals.get(o.getInt("id")).getString("Parameter"); break;
            case 24001:
                t = terminals.get(o.getInt("id"));
                b = boxes.get(t.getInt("BoxID"));
                if (b.getBoolean("Online") && (o.getInt("type") == 2 || o.getInt("type") == 1 && b.getInt("Type") == 2)) {
                    t.put("Learned", true).put("Status", 1);
                    if (t.getInt("ClassID") == 2)
                        t.put("Percent", 100).put("Parameter", "100");
                }
                d = arr(b.getBoolean("Online") ? 1 : 0);
                break;
            case 24002:
                t = terminals.get(o.getInt("id"));
                int tc = o.getInt("cmd"), tok = boxes.get(t.getInt("BoxID")).getBoolean("Online") ? 1 : 0;
                log(t.getInt("ID"), 1, tc, tok);
                if (tok == 1)
                    control(t, tc);
                d = arr(tok);
                break;
            case 24003:
                t = terminals.get(n);
                d = arr(boxes.get(t.getInt("BoxID")).getBoolean("Online") ? 1 : 0, t.getInt("Status"), t.getInt("Percent"));
                break;
            case 24005: d = readings("t" + n, "d2", "d1", "d3", "d4"); break;
            case 24006: d = watts("t" + o.getInt("id")); break;
            case 24007: meter("t" + n, null); break;
            case 25001: d = list(timers.values(), x -> x.optInt("TerminalID") == o.optInt("id") && x.optInt("TerminalType") == o.optInt("type")); break;
            case 25002: d = save(timers, o); break;
            case 25003:
            case 25103:
            case 27003:
            case 27013:
                d = (code == 25003 ? timers : code == 25103 ? countdowns : code == 27003 ? monitors : rules).remove(n) == null ? 0 : 1;
                break;
            case 25004:
            case 27004:
            case 27014:
                (code == 25004 ? timers : code == 27004 ? monitors : rules).get(o.getInt("id")).put("Status", o.getInt("status"));
                break;
            case 25101:
                JSONArray cds = list(countdowns.values(), x -> x.optInt("DeviceID") == o.optInt("id") && x.optInt("DeviceType") == o.optInt("type"));
                d = new JSONArray();
                for (int i = 0; i < cds.length(); i++) {
                    JSONObject x = cds.getJSONObject(i);
                    ((JSONArray) d).put(new JSONObject().put("ID", x.getInt("ID")).put("Name", x.getString("Cmd"))
                            .put("Value", Math.max(0, (x.getLong("End") - System.currentTimeMillis()) / 1000)));
                }
                break;
            case 25102: d = save(countdowns, o.put("End", System.currentTimeMillis() + o.getInt("Delay") * 60000L)); break;
            case 26001: d = page(opLogs, x -> x.optInt("ObjID") == o.optInt("id") && x.optInt("ObjType") == o.optInt("type"), o.getInt("beginid")); break;
            case 26002: opLogs.removeIf(x -> x.optInt("ObjID") == o.optInt("id") && x.optInt("ObjType") == o.optInt("type")); break;
            case 26003: d = page(sensorLogs, x -> x.optInt("TerminalID") == o.optInt("id"), o.getInt("beginid")); break;
            case 26004:
                if (o != null)
                    sensorLogs.removeIf(x -> x.optInt("TerminalID") == o.optInt("id"));
                else
                    d = temperatureChart(n);
                break;
            case 26005: d = chart("t" + o.getInt("id"), o.getInt("span")); break;
            case 27001: d = list(monitors.values(), x -> x.optInt("TerminalID") == o.optInt("id")); break;
            case 27002: d = save(monitors, o.put("CtrlTerminalName", terminals.get(o.getInt("CtrlTerminalID")).getString("Name"))); break;
            case 27011: d = list(rules.values(), x -> x.optInt("MonitorID") == n); break;
            case 27012: d = save(rules, o); break;
            default: return r.put("Result", 0);
            }
            return r.put("Data", d);
        } catch (Exception e) {
            return r.put("Result", 0);
        }
    }

    // Terminal state after a command, derived as the app's TerminalActivity.updateTerminal derives it
    private void control(JSONObject t, int cmd) throws Exception {
        int cls = t.getInt("ClassID"), st = t.getInt("Status");
        if (cls == 2) {
            st = cmd == 0 ? 2 : 1;
            if (cmd > 0)
                t.put("Percent", cmd).put("Parameter", String.valueOf(cmd));
        } else if (cls == 6) {
            if (cmd < 4)
                st = cmd;
            else if (cmd == 4 && st == 3)
                st = 1;
            else if (cmd >= 50)
                t.put("Percent", cmd - 50);
        } else
            st = cmd == 3 ? 1 : cmd;
        t.put("Status", st);
        if (cls == 7) {
            meter("t" + t.getInt("ID"), st == 1);
            t.put("Parameter", String.valueOf(watts("t" + t.getInt("ID"))));
        }
        if (cls == 6 && cmd == 3) {   // siren set off: sensor-log entry and alarm push
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            t.put("Parameter", time);
            sensorLogs.add(new JSONObject().put("ID", next()).put("OccurTime", time).put("TerminalID", t.getInt("ID")));
            byte[] json = new JSONObject().put("ID", t.getInt("ID")).put("Name", t.getString("Name")).put("OccurTime", time).toString().getBytes(StandardCharsets.UTF_8);
            push(viewers(boxes.get(t.getInt("BoxID"))), 1, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length).array(), json);
        }
    }

    private void online(String mac) throws Exception {
        online.add(mac);
        JSONObject b = box(mac);
        if (b != null) {
            b.put("Online", true);
            push(viewers(b), 3, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(b.getInt("ID")).array(), new byte[0]);
        }
    }

    // A box's temperature sensor reading: the device's Parameter becomes "T H yyyy-MM-dd HH:mm:ss", and the chart keeps it
    private void reading(String query) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : query.split("&"))
            q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        JSONObject t = terminals.get(Integer.parseInt(q.get("id")));
        if (t.getInt("ClassID") != 4)
            throw new IllegalArgumentException("not a temperature sensor");
        double c = Double.parseDouble(q.get("t"));
        Double.parseDouble(q.get("h"));   // both are numbers, kept as the box wrote them
        Date now = new Date();
        t.put("Parameter", q.get("t") + " " + q.get("h") + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        temperatures.computeIfAbsent(t.getInt("ID"), x -> new ArrayList<>()).add(new double[] { now.getTime(), c });
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] h = new byte[3];
            while (true) {
                in.readFully(h);
                byte[] p = new byte[h[2] & 0xFF];
                in.readFully(p);
                if (h[1] == (byte) 0xFA) {   // registration: account id, little-endian
                    clients.put(s, ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    send(s, new byte[] { 0, (byte) 0xFA, 1, 1 });
                } else
                    send(s, new byte[3]);   // keep-alive answer
            }
        } catch (IOException e) {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException x) {
            }
        }
    }

    private void push(Set<Integer> to, int type, byte[] param, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0);
        f.write(type);
        f.write(param.length);
        f.writeBytes(param);
        f.writeBytes(data);
        for (Map.Entry<Socket, Integer> c : clients.entrySet())
            if (to.contains(c.getValue()))
                send(c.getKey(), f.toByteArray());
    }

    private void send(Socket s, byte[] b) {
        try {
            synchronized (s) {
                s.getOutputStream().write(b);
            }
        } catch (IOException e) {
            clients.remove(s);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String crypt(int mode, String s) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8);
    }

    // Box type from MAC character 9, as Common.getBoxType reads it: 0-2 stand-alone (0/1 energy box 3, 2 plain box 4), 3-7 type 1, else type 2
    private static int type(String mac) {
        char c = mac.charAt(9);
        return c < '2' ? 3 : c == '2' ? 4 : c < '8' ? 1 : 2;
    }

    private int next() {
        return ++lastId;
    }

    private JSONObject session(JSONObject m) throws Exception {
        cookie = UUID.randomUUID().toString();
        sessions.put(cookie, m.getInt("ID"));
        return m;
    }

    private JSONObject member(String loginName) {
        for (JSONObject m : members.values())
            if (m.optString("LoginName").equals(loginName))
                return m;
        return null;
    }

    private JSONObject box(String mac) {
        for (JSONObject b : boxes.values())
            if (b.optString("Mac").equals(mac))
                return b;
        return null;
    }

    private Set<Integer> viewers(JSONObject b) {
        Set<Integer> v = new HashSet<>(shares.getOrDefault(b.optInt("ID"), new HashSet<>()));
        v.add(b.optInt("Owner"));
        return v;
    }

    private static JSONObject simple(JSONObject m) throws Exception {
        return new JSONObject().put("ID", m.getInt("ID")).put("Name", m.getString("LoginName")).put("Value", m.getString("NickName"));
    }

    private static JSONArray arr(Object... v) {
        return new JSONArray(Arrays.asList(v));
    }

    private static JSONArray list(Collection<JSONObject> c, Predicate<JSONObject> f) {
        JSONArray a = new JSONArray();
        for (JSONObject x : c)
            if (f.test(x))
                a.put(x);
        return a;
    }

    private int save(Map<Integer, JSONObject> m, JSONObject o) throws Exception {
        if (!m.containsKey(o.getInt("ID")))
            o.put("ID", next());
        m.put(o.getInt("ID"), o);
        return o.getInt("ID");
    }

    // Newest first, 20 a page, ids below beginid (0 = from the newest)
    private static JSONArray page(List<JSONObject> logs, Predicate<JSONObject> f, int beginId) {
        JSONArray a = new JSONArray();
        for (int i = logs.size() - 1; i >= 0 && a.length() < 20; i--)
            if (f.test(logs.get(i)) && (beginId == 0 || logs.get(i).optInt("ID") < beginId))
                a.put(logs.get(i));
        return a;
    }

    private void log(int id, int type, int cmd, int result) throws Exception {
        opLogs.add(new JSONObject().put("ID", next()).put("CtrlTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("CtrlCmd", cmd).put("CtrlSrc", 1).put("Result", result).put("ObjID", id).put("ObjType", type));
    }

    // Power meter: on = LOAD watts; null clears the energy total
    private void meter(String k, Boolean on) {
        List<long[]> l = meters.computeIfAbsent(k, x -> new ArrayList<>());
        l.add(new long[] { System.currentTimeMillis(), on == null ? watts(k) : on ? LOAD : 0, on == null ? 1 : 0 });
    }

    private int watts(String k) {
        List<long[]> l = meters.get(k);
        return l == null || l.isEmpty() ? 0 : (int) l.get(l.size() - 1)[1];
    }

    // Energy in Wh since the last clear, then power W, voltage V and current mA, under the given keys
    private JSONObject readings(String k, String total, String power, String volt, String amp) throws Exception {
        double wh = 0;
        long[] p = null;
        for (long[] e : meters.getOrDefault(k, new ArrayList<>())) {
            if (p != null)
                wh += p[1] * (e[0] - p[0]) / 3.6e6;
            if (e[2] == 1)
                wh = 0;
            p = e;
        }
        if (p != null)
            wh += p[1] * (System.currentTimeMillis() - p[0]) / 3.6e6;
        int w = watts(k);
        return new JSONObject().put(total, (int) wh).put(power, w).put(volt, VOLT).put(amp, w * 1000 / VOLT);
    }

    // One day (span days back) in 5-minute slots: [hour now, minY, maxY, [{X, Y}]], from the first recorded reading on
    private JSONArray chart(String k, int span) throws Exception {
        long start = midnight(span);
        JSONArray pts = new JSONArray();
        long max = 0;
        for (int x = 0; x < 288; x++) {
            long t = start + x * 300000L;
            Long y = null;
            for (long[] e : meters.getOrDefault(k, new ArrayList<>()))
                if (e[0] <= t)
                    y = e[1];
            if (t > System.currentTimeMillis())
                break;
            if (y != null) {
                pts.put(new JSONObject().put("X", x).put("Y", y));
                max = Math.max(max, y);
            }
        }
        return arr(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0, max, pts);
    }

    // Today's temperature readings, each in its 5-minute slot: [hour now, minY, maxY, [{X, Y}]]
    private JSONArray temperatureChart(int id) throws Exception {
        long start = midnight(0);
        JSONArray pts = new JSONArray();
        double min = 0, max = 0;
        for (double[] r : temperatures.getOrDefault(id, new ArrayList<>()))
            if (r[0] >= start) {
                min = pts.length() == 0 ? r[1] : Math.min(min, r[1]);
                max = pts.length() == 0 ? r[1] : Math.max(max, r[1]);
                pts.put(new JSONObject().put("X", (int) ((r[0] - start) / 300000)).put("Y", r[1]));
            }
        return arr(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), min, max, pts);
    }

    // The start of the day span days back
    private static long midnight(int span) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -span);
        return c.getTimeInMillis();
    }
}
