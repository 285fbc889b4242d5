/*
 * Sends JSON to a URL through one shared instance with 15-second timeouts, checks the status
 * before reading the body, and returns the body as UTF-8 text. read() is package-visible and also
 * used by HttpTmpUtil. The global VpnData.isInvalidNet flag is set to true on a redirect and to
 * false on any status below 300, and left unchanged on auth and other errors.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.VpnData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * POSTs a JSON body to the API and returns the answer's text. 401/403 throw AuthException, a
 * redirect RedirectedException and an answer that is not JSON RespNotJsonException, each with the
 * URL as message. A gzip answer is unpacked.
 */
public class HttpsClient {
    private static final int TIMEOUT = 15000;
    private static final HttpsClient sInstance = new HttpsClient();

    public static HttpsClient getInstance() {
        return sInstance;
    }

    public String post(String url, JSONObject body) throws IOException {
        return post(url, null, body);
    }

    public String post(String url, Map<String, String> headers, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Redirects are not followed, so a 3xx reaches the status check below instead of being
            // replaced by the target's answer.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The body is written and its stream closed before getResponseCode, which completes
            // the request and waits for the answer.
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                FileUtils.close(out);
            }

            int code = conn.getResponseCode();
            // Checked before the general >= 400 branch, so 401 and 403 raise AuthException instead
            // of a plain IOException.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthException(url);
            }
            if (code >= 300 && code < 400) {
                VpnData.isInvalidNet = true;
                throw new RedirectedException(url);
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + url);
            }
            // Reached only for codes below 300.
            VpnData.isInvalidNet = false;

            InputStream in = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String resp = read(in);
            String text = resp.trim();
            // The check uses the trimmed text, but the untrimmed body is returned. An empty body
            // passes as is, while a body starting with "<" throws.
            if (text.length() > 0 && !text.startsWith("{") && !text.startsWith("[")) {
                throw new RespNotJsonException(url);
            }
            return resp;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes all the bytes as
     * UTF-8 at once, so a character split across chunks is still decoded correctly. The stream is
     * always closed, even if reading fails.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            FileUtils.close(in);
        }
    }
}
