/*
 * Follows a house full-screen ad from load to a reported install. AdLoader is limited to the
 * full_home platform on vpn_connected_full, and AdShowHelper.showAd starts HomeAdActivity. The
 * test builds that activity from the captured intent and clicks install, then hands a
 * package-added broadcast to the registered receiver and reads the install event that FlurryAgent
 * logged.
 */
package co.mellevel.lib.ad.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.support.AdTestSupport;
import co.mellevel.lib.ad.util.Util;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AdShowHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAdActivityTest {

    /** A house ad from home_ad_config.json shows full screen; a click then an install is reported. */
    @Test
    public void houseAdShowsAndItsInstallIsSeen() throws Exception {
        AppContext app = AdTestSupport.startApp(false);
        BaseAd ad = AdTestSupport.load(new AdLoader.AdRequestBuilder(app).setPlacementName("vpn_connected_full")
                .setIncludedPlatforms("full_home"), new String[1]);
        assertTrue(ad instanceof HomeFullAd);

        assertTrue(AdShowHelper.showAd(ad, true));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the activity is
        // built here from the same intent, which carries the ad's data.
        HomeAdActivity activity = Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
        String title = ((HomeFullAd) ad).adTitle;
        assertTrue(title, title.startsWith("House App"));
        assertEquals(title, ((TextView) activity.findViewById(R.id.textViewAppName)).getText().toString());

        // a click sends the user to the store and records the app, whose install is then reported
        activity.findViewById(R.id.layoutInstall).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // The chosen house ad decides the package: a title ending in One maps to the .one package,
        // and any other title to .two.
        String pkg = title.endsWith("One") ? "com.example.houseapp.one" : "com.example.houseapp.two";
        assertTrue(Util.getPres(app).contains(pkg));
        // the system's install broadcast, delivered to the manifest's receiver (Robolectric keeps
        // only the filter's action, so sendBroadcast of a package: intent would not reach it)
        Intent install = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(install);
        // Exactly one manifest receiver must match the intent, and it is invoked directly with the
        // app as its context.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, install);

        Map<String, String> installed = null;
        // The last matching sdk1002_home_app_install_success event is kept; if none was logged,
        // installed stays null and the next check fails.
        for (Map.Entry<String, Map<String, String>> event : FlurryAgent.LOGGED) {
            if (event.getKey().equals("sdk1002_home_app_install_success")) {
                installed = event.getValue();
            }
        }
        assertEquals(pkg, installed.get("pkg_name"));
        // content_id follows the package: house_one for the .one package, house_two otherwise.
        assertEquals(pkg.endsWith("one") ? "house_one" : "house_two", installed.get("content_id"));
    }
}
