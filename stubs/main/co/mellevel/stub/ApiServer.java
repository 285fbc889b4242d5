/*
 * Stand-in for the VPN app's API server (the hosts of remote config "api_backup_servers.json"): a
 * small HTTP server on 127.0.0.1 that issues users, answers their VIP status, hands out the server
 * list of its data file (servers.json next to this file), records connection reports, takes ping
 * reports, verifies orders against the Play orders it knows (none, so it refuses them) and credits
 * bonuses.
 */
package co.mellevel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class ApiServer {
    public static final int PORT = 18080;
    /**
     * VIP time one unit of a bonus "amount" credits.
     */
    static final long BONUS_SECONDS_PER_UNIT = 3600;
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private static HttpServer server;
    private static ExecutorService executor;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<Integer, User> users = new HashMap<>();
    private static final Map<String, User> usersByUuid = new HashMap<>();
    /**
     * Orders Google Play would confirm: purchase token to product id (billing answers unpaid, so none).
     */
    private static final Map<String, String> playOrders = new HashMap<>();
    private static final Map<String, User> verifiedOrders = new HashMap<>();
    private static final List<JSONObject> connReports = Collections.synchronizedList(new ArrayList<JSONObject>());

    private static class User {
        int id;
        String token;
        String vpnName;
        String vpnPasswd;
        long bonusUntil;
        long expireTime;
        boolean autoRenewing;
        String productId;
        int serviceType;
        Set<String> bonusActions = new HashSet<>();
    }

    /**
     * A started server knows no users, orders or reports yet.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        users.clear();
        usersByUuid.clear();
        verifiedOrders.clear();
        connReports.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/activate/", handler("activate"));
        server.createContext("/user/status/", handler("status"));
        server.createContext("/servers_list/", handler("servers"));
        server.createContext("/reports/conn/", handler("conn"));
        server.createContext("/reports/ping/", handler("ping"));
        server.createContext("/purchase/", handler("purchase"));
        server.createContext("/bonus/", handler("bonus"));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public static List<JSONObject> getConnReports() {
        return new ArrayList<>(connReports);
    }

    private static HttpHandler handler(final String call) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String answer;
                try {
                    JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                    synchronized (ApiServer.class) {
                        answer = answer(call, body);
                    }
                } catch (Exception e) {
                    answer = "{\"error\":\"bad request\"}";
                    code = 400;
                }
                if (answer == null) {
                    answer = "{\"error\":\"unauthorized\"}";
                    code = 401;
                }
                byte[] bytes = answer.getBytes("UTF-8");
                String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (encoding != null && encoding.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(bytes);
                    gzip.close();
                    bytes = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        };
    }

    /**
     * The answer's JSON text, or null for a caller that is not a known user.
     */
    private static String answer(String call, JSONObject body) throws Exception {
        switch (call) {
            case "activate":
                return activate(body);
            case "servers":
                return servers(body);
            case "conn":
                connReports.add(body);
                return "{\"code\":0}";
            case "ping":
                return "{\"code\":0}";
        }
        User user = users.get(body.optInt("uid", -1));
        if (user == null || !user.token.equals(body.optString("token"))) {
            return null;
        }
        switch (call) {
            case "status":
                return status(user).toString();
            case "purchase":
                return purchase(user, body);
            default:
                return bonus(user, body);
        }
    }

    /**
     * A device (app_uuid) keeps the user it was issued.
     */
    private static String activate(JSONObject body) throws Exception {
        String uuid = body.getString("app_uuid") + "/" + body.optString("app_package_name");
        User user = usersByUuid.get(uuid);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1000;
            user.token = randomHex();
            user.vpnName = "vpnuser" + user.id;
            user.vpnPasswd = randomHex();
            users.put(user.id, user);
            usersByUuid.put(uuid, user);
        }
        return new JSONObject().put("user_id", user.id).put("token", user.token)
                .put("user_name", user.vpnName).put("user_passwd", user.vpnPasswd).toString();
    }

    /**
     * The data file's list, for a caller with the VPN account of an issued user.
     */
    private static String servers(JSONObject body) throws IOException {
        if (!isVpnAccount(body.optString("user_name"), body.optString("user_passwd"))) {
            return null;
        }
        File data = new File(System.getProperty("apiserver.data", "stubs/main/co/mellevel/stub/servers.json"));
        return new String(Files.readAllBytes(data.toPath()), "UTF-8");
    }

    /**
     * Whether the VPN account (user_name/user_passwd of an activation) is one this server issued.
     */
    public static synchronized boolean isVpnAccount(String name, String passwd) {
        for (User user : users.values()) {
            if (user.vpnName.equals(name) && user.vpnPasswd.equals(passwd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * VIP time: bonus seconds left (remain_time) and a verified order's expiry (expire_time).
     */
    private static JSONObject status(User user) throws Exception {
        long now = System.currentTimeMillis();
        long remain = Math.max(0, user.bonusUntil - now) / 1000;
        int serviceType = user.expireTime > now ? user.serviceType : remain > 0 ? 2 : 0;
        return new JSONObject().put("user_id", user.id).put("expire_time", user.expireTime)
                .put("remain_time", remain).put("auto_renewing", user.autoRenewing && user.expireTime > now)
                .put("product_id", user.productId == null ? "" : user.productId)
                .put("service_type", serviceType).put("request_time", now);
    }

    /**
     * Code 0 with the user's VIP data for an order Play confirms for this product and no other
     * user holds (credited once); 4 for an order Play doesn't know or a product not sold, 6 for
     * one verified for another user.
     */
    private static String purchase(User user, JSONObject body) throws Exception {
        String token = body.optString("purchaseToken");
        int serviceType = body.optInt("service_type");
        long days = serviceType == 1 || serviceType == 100007 ? 30 : serviceType == 3 ? 365
                : serviceType == 30 || serviceType == 180 || serviceType == 365 ? serviceType : 0;
        User holder = verifiedOrders.get(token);
        int code = 0;
        if (days == 0 || !body.optString("productId").equals(playOrders.get(token))) {
            code = 4;
        } else if (holder != null && holder != user) {
            code = 6;
        } else if (holder == null) {
            verifiedOrders.put(token, user);
            user.expireTime = Math.max(System.currentTimeMillis(), user.expireTime) + days * DAY_MILLIS;
            user.autoRenewing = serviceType == 1 || serviceType == 3 || serviceType == 100007;
            user.productId = body.optString("productId");
            user.serviceType = serviceType;
        }
        JSONObject data = code == 0 ? status(user) : new JSONObject();
        return new JSONObject().put("code", code).put("data", data).toString();
    }

    /**
     * Credits amount * BONUS_SECONDS_PER_UNIT of VIP time once per action and user; a repeated
     * action credits 0.
     */
    private static String bonus(User user, JSONObject body) throws Exception {
        long seconds = 0;
        if (body.optInt("amount") > 0 && user.bonusActions.add(body.optString("action"))) {
            seconds = body.optInt("amount") * BONUS_SECONDS_PER_UNIT;
            user.bonusUntil = Math.max(System.currentTimeMillis(), user.bonusUntil) + seconds * 1000;
        }
        return new JSONObject().put("bonus_bytes", 0).put("bonus_time", seconds)
                .put("remain_bytes", 0).put("remain_time", seconds).toString();
    }

    private static String randomHex() {
        return String.format("%016x", random.nextLong());
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
