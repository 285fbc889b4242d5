/*
 * Stand-in for the feedback SDK's report endpoint (meta-data "fb_report_url"): a small HTTP server
 * on 127.0.0.1 that takes a JSON feedback report by POST, keeps it when it names at least one
 * question category, and answers {"code":0}; anything else is refused with 400.
 */
package co.mellevel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class FeedbackServer {
    public static final int PORT = 18081;
    public static final String PATH = "/fb/v1/reports/";

    private static HttpServer server;
    private static final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * A started server holds no reports yet.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        reports.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 400;
                String answer = "{\"error\":\"bad report\"}";
                if ("POST".equals(exchange.getRequestMethod())) {
                    try {
                        JSONObject report = new JSONObject(ApiServer.read(exchange.getRequestBody()));
                        JSONArray questions = report.getJSONArray("questions");
                        if (questions.length() > 0 && questions.getJSONObject(0).has("category")) {
                            reports.add(report);
                            code = 200;
                            answer = "{\"code\":0}";
                        }
                    } catch (Exception ignored) {
                    }
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }
}
