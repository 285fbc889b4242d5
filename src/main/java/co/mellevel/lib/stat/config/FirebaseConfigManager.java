/*
 * Loads default values into Firebase Remote Config and reads values back. updateOnlineConfig
 * builds one map from every asset file under remote_config and, optionally, from a defaults XML
 * resource. It hands that map to setDefaults and then raises sDefaultsSet, which isNeedAsync
 * reports. Readers go through getOnlineConfig, which turns an empty value into null; getOnlineJson
 * and getFirebaseConfigs add JSON object parsing on top of it.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.DebugLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Online config over Firebase Remote Config. The app's defaults ship as one asset file per
 * key in assets/remote_config/, each named exactly as its callers name the key. A key with no
 * value answers null.
 */
public class FirebaseConfigManager {
    private static final String ASSET_DIR = "remote_config";
    /**
     * volatile, so a flag raised by updateOnlineConfig on one thread is seen by isNeedAsync on
     * another without locking.
     */
    private static volatile boolean sDefaultsSet = false;

    /**
     * Sets every file of assets/remote_config, then the entries of the defaults XML when xmlResId
     * is not 0, as the Remote Config defaults.
     */
    public static synchronized void updateOnlineConfig(Context context, int xmlResId) {
        Map<String, String> defaults = new HashMap<>();
        AssetManager assets = context.getAssets();
        try {
            // An IOException while listing or reading ends the loop. Files read before it stay in
            // the map, later ones are skipped, and the XML and setDefaults steps still run.
            String[] names = assets.list(ASSET_DIR);
            if (names != null) {
                for (String name : names) {
                    // The file name becomes the key and its trimmed UTF-8 content the value; a
                    // file "foo" holding " 3" plus a newline gives foo=3.
                    defaults.put(name, readAsset(assets, ASSET_DIR + "/" + name));
                }
            }
        } catch (IOException e) {
            DebugLog.exception(e);
        }
        // XML entries are put after the assets, so a key found in both gets the XML value.
        if (xmlResId != 0) {
            readXmlDefaults(context, xmlResId, defaults);
        }
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
        sDefaultsSet = true;
    }

    /**
     * True until the defaults are set (AppContext sets them once the policy is agreed).
     */
    public static boolean isNeedAsync(String key) {
        // The key argument is not consulted, so the answer is the same for every key.
        return !sDefaultsSet;
    }

    public static String getOnlineConfig(String key) {
        String value = FirebaseRemoteConfig.getInstance().getString(key);
        // Remote Config answers an empty string for a key with no value and no default, so empty
        // is mapped to null; a value that was set empty on purpose reads as null too.
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The value parsed as a JSON object; null when the key has no value or it is not an object.
     */
    public static JSONObject getOnlineJson(String key) {
        String value = getOnlineConfig(key);
        if (value == null) {
            return null;
        }
        try {
            // Only a JSON object parses here; an array or a bare string throws and gives null.
            return new JSONObject(value);
        } catch (JSONException e) {
            DebugLog.exception(e);
            return null;
        }
    }

    public static JSONObject getFirebaseConfigs(String key) {
        return getOnlineJson(key);
    }

    private static String readAsset(AssetManager assets, String path) throws IOException {
        InputStream in = assets.open(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            // Trimmed so that a trailing newline in the asset file does not become part of the
            // value.
            return bytes.toString("UTF-8").trim();
        } finally {
            in.close();
        }
    }

    /**
     * Remote Config's defaults XML: &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...
     */
    private static void readXmlDefaults(Context context, int xmlResId, Map<String, String> defaults) {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            // tag remembers the element whose text is being read. key and value persist across
            // tags until an entry closes with both of them set.
            String tag = null, key = null, value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    // Only an entry with both a key and a value is added, and both are cleared
                    // after each add.
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        defaults.put(key, value);
                        key = null;
                        value = null;
                    }
                    // Clearing tag on every end tag keeps the whitespace text between elements
                    // from overwriting key or value.
                    tag = null;
                }
            }
        } catch (Exception e) {
            // Any parse error ends reading; entries added before it stay in the map and still
            // reach setDefaults.
            DebugLog.exception(e);
        } finally {
            // Closed in finally so the parser is released whether or not parsing succeeded.
            parser.close();
        }
    }
}
