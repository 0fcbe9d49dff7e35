/*
 * Stand-in for the panel maker's cloud, which cannot be had here: a small server on 127.0.0.1
 * (okhttp3 MockWebServer with a Dispatcher that computes every answer from the state below) for
 * the tests and the start. It keeps accounts (e-mail, password as the app sends it: MD5 hex), each
 * with panels (cloud code, description, type, permissions, notification settings, texts, endpoints,
 * session ids and a virtual panel state), and serves:
 *  - /desktop/appauthuser, appgetnots, appsetnots, appremoveendp: JSON POST {user, pwd, fcm, ast[, code]};
 *  - /jwt/auth {user, pwd, dev_token, dev_email} -> {token}; with "Authorization: Bearer <token>" and
 *    {code}: /jwt/getlaststatus, getsid, remsid {code, sid}, getperms, gettextssce;
 *  - the WebSocket /newws/newwshlv?q=<code>&sid=<sid>&email=<email>: on connect and after each
 *    command it pushes {Status: {ASSB, ISSB, RSSB, OSSB}, Expdt, Carrier, Credit, Ctrlpanel, Gsm,
 *    Fwver}; a command frame {"event": "<JSON text of {q, d: {timestamp, code, cmd, data}, sid, email}>"}
 *    is recorded in frames and IN, OUT, PRG, SCE, SIMDATE are applied to the panel state.
 * Wrong credentials answer 401, an unknown panel 403.
 */
package cloudstandin;

import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class CloudStandIn extends Dispatcher {

    public static final String[] PERMISSIONS = {"enable_system_status_panel", "enable_on_off_panel",
            "enable_historical_panel", "enable_fogctrl_panel", "enable_cctv_panel", "enable_inputs_panel",
            "enable_scenarios_panel", "enable_outputs_panel", "enable_missionctrl_panel"};
    public static final String[] NOTIFICATIONS = {"alarm", "activation", "antijamming", "sim", "maintenance", "pw",
            "anomaly_batt", "anomaly_lwgsm", "anomaly_lwcred", "anomaly_failure", "anomaly_breaking",
            "anomaly_insensorbat", "anomaly_alivesensors", "anomaly_km", "anomaly_fogreserve"};

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Every command frame received on a WebSocket, as sent. */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /** Milliseconds the body of each last-status answer waits, so that other answers come first. */
    public long lastStatusDelay = 0;

    /** Starts on 127.0.0.1 (a free port) and points the app's cloud setting at it. */
    public static CloudStandIn start() throws IOException {
        CloudStandIn cloud = new CloudStandIn();
        cloud.server.setDispatcher(cloud);
        cloud.server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(RestApiCalls.CLOUD_URL_PROPERTY, cloud.url());
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        System.clearProperty(RestApiCalls.CLOUD_URL_PROPERTY);
        server.shutdown();
    }

    public synchronized Account addAccount(String email, String password) {
        Account account = new Account(md5(password));
        accounts.put(email, account);
        return account;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Account {
        public final String pwd;
        public final Map<String, Panel> panels = new LinkedHashMap<>();

        Account(String pwd) {
            this.pwd = pwd;
        }

        public Panel addPanel(String code, String description, String type) {
            Panel panel = new Panel(code, description, type);
            panels.put(code, panel);
            return panel;
        }

        JsonObject codesDescs() {
            JsonObject codes = new JsonObject();
            for (Panel panel : panels.values())
                codes.addProperty(panel.code, panel.description);
            JsonObject answer = new JsonObject();
            answer.add("codes_descs", codes);
            return answer;
        }
    }

    /**
     * A panel. Its items have a state 0..7 (the app's Library.getItemState): programs 0 disarmed,
     * 6 armed; inputs 4 included, 0 excluded; outputs 4 off, 5 on. Technical inputs (numbered from
     * 241) are in RSSB when technicalInputs > 0.
     */
    public static class Panel {
        public final String code, description;
        public String type;
        public int programs = 8, inputs = 40, technicalInputs = 0, outputs = 16;
        public final Map<String, Map<Integer, Integer>> states = new HashMap<>();
        public final Set<Integer> runningScenarios = new HashSet<>();
        public String expdt = "31/12/30", carrier = "NA", credit = "", gsm = "", fwver = "1.0";
        /** Unix seconds of the panel's last report; negative: reporting now. */
        public long lastSeen = -1;
        public final JsonObject permissions = new JsonObject(), nots = new JsonObject(), texts = new JsonObject();
        public int flagnots = 0, flagsound = 0;
        public String baseSound = "", alarmSound = "";
        public final Set<String> endpoints = new HashSet<>(), sids = new HashSet<>();
        final List<WebSocket> sockets = new ArrayList<>();

        Panel(String code, String description, String type) {
            this.code = code;
            this.description = description;
            this.type = type;
            for (String permission : PERMISSIONS)
                permissions.addProperty(permission, true);
            for (String notification : NOTIFICATIONS)
                nots.addProperty("enable_" + notification + "_apppush_notify", false);
            for (String list : new String[]{"prList", "ouList", "inpList", "sceList"})
                texts.addProperty(list, "");
            for (String names : new String[]{"sce", "programs", "inputs", "outputs"})
                texts.add(names, new JsonObject());
        }

        public int state(String list, int item) {
            Integer state = states.containsKey(list) ? states.get(list).get(item) : null;
            return state != null ? state : list.equals("ASSB") ? 0 : 4;
        }

        public void setState(String list, int item, int state) {
            if (!states.containsKey(list))
                states.put(list, new HashMap<Integer, Integer>());
            states.get(list).put(item, state);
        }

        /** Item n's state bits sit at bit (n-1)%8, +8 and +16 of element (n-1)/8. */
        JsonArray bits(String list, int count) {
            JsonArray array = new JsonArray();
            for (int element = 0; element < (count + 7) / 8; element++) {
                int value = 0;
                for (int j = 0; j < 8; j++) {
                    int state = state(list, element * 8 + j + 1);
                    value |= (state & 1) << j | (state >> 1 & 1) << (j + 8) | (state >> 2 & 1) << (j + 16);
                }
                array.add(value);
            }
            return array;
        }

        public String statusFrame() {
            JsonObject status = new JsonObject();
            status.add("ASSB", bits("ASSB", programs));
            status.add("ISSB", bits("ISSB", inputs));
            status.add("RSSB", bits("RSSB", technicalInputs));
            status.add("OSSB", bits("OSSB", outputs));
            JsonObject frame = new JsonObject();
            frame.add("Status", status);
            frame.addProperty("Expdt", expdt);
            frame.addProperty("Carrier", carrier);
            frame.addProperty("Credit", credit);
            frame.addProperty("Ctrlpanel", type);
            frame.addProperty("Gsm", gsm);
            frame.addProperty("Fwver", fwver);
            return frame.toString();
        }

        /**
         * Applies a command's text, the panel's SMS command: "COD.<rest>" (COD the panel's code),
         * or on Domotec "<ON|OFF> <INGRESSO n|USCITA n|AREA n|CENTRALE>_COD". The first number
         * of the rest is the item (none: all programs), the way is ON/OFF or its last number.
         * Returns the output that a pulse (OUT, way 2) switched on, to be switched off after.
         */
        int apply(String cmd, String text) {
            String rest = text.contains("_") ? text.substring(0, text.lastIndexOf('_')) : text.substring(text.indexOf('.') + 1);
            List<Integer> numbers = new ArrayList<>();
            Matcher matcher = Pattern.compile("\\d+").matcher(rest);
            while (matcher.find())
                numbers.add(Integer.parseInt(matcher.group()));
            int item = numbers.isEmpty() ? 0 : numbers.get(0);
            int way = rest.contains("OFF") ? 0 : rest.contains("ON") ? 1 : numbers.size() > 1 ? numbers.get(numbers.size() - 1) : -1;
            switch (cmd) {
                case "IN":
                    String list = item > 240 && technicalInputs > 0 ? "RSSB" : "ISSB";
                    int input = list.equals("RSSB") ? item - 240 : item;
                    setState(list, input, way == 1 ? state(list, input) | 4 : state(list, input) & ~4);
                    break;
                case "OUT":
                    setState("OSSB", item, way == 0 ? state("OSSB", item) & ~1 : state("OSSB", item) | 1);
                    return way == 2 ? item : 0;
                case "PRG":
                    for (int program = 1; program <= programs; program++)
                        if (item == 0 || item == program)
                            setState("ASSB", program, way == 1 ? state("ASSB", program) | 6 : state("ASSB", program) & 1);
                    break;
                case "SCE":
                    if (way == 1)
                        runningScenarios.add(item);
                    else
                        runningScenarios.remove(item);
                    break;
                case "SIMDATE":
                    Matcher date = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)(?!.*\\d{6})").matcher(text);
                    if (date.find())
                        expdt = date.group(1) + "/" + date.group(2) + "/" + date.group(3);
                    break;
            }
            return 0;
        }
    }

    private static MockResponse answer(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return answer(code, body);
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/newws/newwshlv")) {
            Account account = accounts.get(url.queryParameter("email"));
            Panel panel = account == null ? null : account.panels.get(url.queryParameter("q"));
            if (panel == null || !panel.sids.contains(url.queryParameter("sid")))
                return error(403, "unknown panel or session");
            return new MockResponse().withWebSocketUpgrade(new Connection(panel));
        }
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        Account account;
        if (path.startsWith("/jwt/") && !path.equals("/jwt/auth")) {
            String authorization = request.getHeader("Authorization");
            account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        } else {
            account = accounts.get(text(body, "user"));
            if (account != null && !account.pwd.equals(text(body, "pwd")))
                account = null;
        }
        if (account == null)
            return error(401, "wrong credentials");
        if (path.equals("/desktop/appauthuser"))
            return answer(200, account.codesDescs());
        if (path.equals("/jwt/auth")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            return answer(200, answer);
        }
        Panel panel = account.panels.get(text(body, "code"));
        if (panel == null)
            return error(403, "no such panel for this account");
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/desktop/appgetnots":
                panel.endpoints.add(text(body, "fcm"));
                answer.add("nots", panel.nots.deepCopy());
                answer.addProperty("flagnots", panel.flagnots);
                answer.addProperty("flagsound", panel.flagsound);
                answer.addProperty("base_sound", panel.baseSound);
                answer.addProperty("alarm_sound", panel.alarmSound);
                return answer(200, answer);
            case "/desktop/appsetnots":
                panel.endpoints.add(text(body, "fcm"));
                JsonObject nots = JsonParser.parseString(text(body, "nots")).getAsJsonObject();
                for (String key : nots.keySet())
                    panel.nots.add(key, nots.get(key));
                panel.flagnots = body.get("flagnots").getAsInt();
                panel.flagsound = body.get("flagsound").getAsInt();
                panel.baseSound = text(body, "base_sound");
                panel.alarmSound = text(body, "alarm_sound");
                return answer(200, account.codesDescs());
            case "/desktop/appremoveendp":
                panel.endpoints.remove(text(body, "fcm"));
                answer.addProperty("code", panel.code);
                return answer(200, answer);
            case "/jwt/getlaststatus":
                answer.addProperty("timestamp", panel.lastSeen < 0 ? System.currentTimeMillis() / 1000 : panel.lastSeen);
                answer.addProperty("cptype", panel.type);
                return answer(200, answer).setBodyDelay(lastStatusDelay, TimeUnit.MILLISECONDS);
            case "/jwt/getsid":
                String sid = UUID.randomUUID().toString();
                panel.sids.add(sid);
                answer.addProperty("sid", sid);
                return answer(200, answer);
            case "/jwt/remsid":
                panel.sids.remove(text(body, "sid"));
                answer.addProperty("sid", text(body, "sid"));
                return answer(200, answer);
            case "/jwt/getperms":
                return answer(200, panel.permissions.deepCopy());
            case "/jwt/gettextssce":
                return answer(200, panel.texts.deepCopy());
        }
        return error(404, "no such call");
    }

    /** One app WebSocket on a panel. */
    private class Connection extends WebSocketListener {
        private final Panel panel;

        Connection(Panel panel) {
            this.panel = panel;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (CloudStandIn.this) {
                panel.sockets.add(webSocket);
                webSocket.send(panel.statusFrame());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
            synchronized (CloudStandIn.this) {
                JsonObject event = JsonParser.parseString(JsonParser.parseString(text).getAsJsonObject().get("event").getAsString()).getAsJsonObject();
                JsonObject d = event.getAsJsonObject("d");
                int pulsed = panel.apply(d.get("cmd").getAsString(), d.get("data").getAsString());
                for (WebSocket socket : panel.sockets)
                    socket.send(panel.statusFrame());
                if (pulsed > 0) {
                    panel.setState("OSSB", pulsed, panel.state("OSSB", pulsed) & ~1);
                    for (WebSocket socket : panel.sockets)
                        socket.send(panel.statusFrame());
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (CloudStandIn.this) {
                panel.sockets.remove(webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onClosed(webSocket, 0, "");
        }
    }
}
