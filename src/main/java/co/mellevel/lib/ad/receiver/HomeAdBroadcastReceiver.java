/*
 * When a package is installed, reads two timestamps stored under that package's name in the
 * preferences from Util.getPres. The first is keyed by the plain name; if it is under 30 minutes
 * old, a home install-success stat is sent with the package name and the saved content id. The
 * second is keyed by the name plus "_custom_scene" and sends a separate stat under the same
 * window. The two checks are independent, so one install can report both events.
 */
package co.mellevel.lib.ad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class HomeAdBroadcastReceiver extends BroadcastReceiver {
    /**
     * 1000 * 1800 ms = 1,800,000 ms, a 30-minute window after the stored time.
     */
    private static final long MAX_EFFECTIVE_TIME = 1000 * 1800;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            if (data == null) return;
            // For a package-added broadcast the data URI has the form "package:<name>", so this
            // part is the installed package name used as the preference key.
            String schemeSpecificPart = data.getSchemeSpecificPart();
            if (TextUtils.isEmpty(schemeSpecificPart)) return;

            SharedPreferences pres = Util.getPres(context);
            // A missing key gives 0, and now minus 0 is far above the window, so packages with no
            // recorded time send no event.
            long clickTime = pres.getLong(schemeSpecificPart, 0);
            long now = System.currentTimeMillis();
            if (now - clickTime < MAX_EFFECTIVE_TIME) {
                HashMap<String, String> params = new HashMap<>();
                params.put("pkg_name", schemeSpecificPart);
                // Read from the "<pkg>_id" key; it is null when that key was never written, and
                // the null is put into the params as is.
                String contentId = Util.getPres(context).getString(schemeSpecificPart + "_id", null);
                params.put("content_id", contentId);
                StatAgent.onEvent(context, "sdk1002_home_app_install_success", params);
            }

            long customInstallTime = pres.getLong(schemeSpecificPart + "_custom_scene", 0);
            if (System.currentTimeMillis() - customInstallTime < MAX_EFFECTIVE_TIME) {
                Map<String, String> params = new HashMap<>();
                params.put("pkg_name", schemeSpecificPart);
                StatAgent.onEvent(context, "sdk1012_home_app_install_success_other", params);
            }
        }
    }
}
