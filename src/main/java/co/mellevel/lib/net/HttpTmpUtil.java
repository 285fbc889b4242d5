/*
 * Sends a GET with 10-second connect and read timeouts and optional extra headers. Only a 200
 * status is accepted; any other becomes an IOException naming the code and URL. The body is
 * decoded as UTF-8 by HttpsClient.read, and the connection is released in finally on both success
 * and failure.
 */
package co.mellevel.lib.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A plain GET, used to fetch the MTU probe file through the tunnel. Any failure throws.
 */
public class HttpTmpUtil {
    private static final int TIMEOUT = 10000;
    private static final HttpTmpUtil sInstance = new HttpTmpUtil();

    public static HttpTmpUtil getInstance() {
        return sInstance;
    }

    public String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return HttpsClient.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
