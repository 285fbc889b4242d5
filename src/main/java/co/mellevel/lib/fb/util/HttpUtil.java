/*
 * Sends one JSON POST per call over HttpURLConnection and parses the reply as a JSON object; the
 * shared instance holds no state, so concurrent calls do not interfere.
 */
package co.mellevel.lib.fb.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class HttpUtil {
    private static final int TIMEOUT_MILLIS = 15000;
    private static final HttpUtil sInstance = new HttpUtil();

    public static HttpUtil getInstance() {
        return sInstance;
    }

    /**
     * POSTs body as JSON, with the given extra headers (may be null), and returns the JSON reply.
     * A status other than 2xx is an IOException.
     */
    public JSONObject post(String url, Map<String, String> headers, JSONObject body) throws URISyntaxException, JSONException, IOException {
        // A malformed url fails here with URISyntaxException before any connection is opened.
        HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so a caller header with the same name replaces it.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // The whole body is written before the status is read.
            out.close();

            int code = conn.getResponseCode();
            // Integer division keeps only the status class, so 200 and 204 pass while 301 or 404
            // throw. A 2xx reply with an empty body still fails later, as a JSONException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs on every path, including the thrown status error and parse errors.
            conn.disconnect();
        }
    }
}
