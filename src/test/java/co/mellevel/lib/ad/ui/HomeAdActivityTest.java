package co.mellevel.lib.ad.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.support.AdTestSupport;

import com.flurry.android.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        HomeAdActivity activity = Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
        // the daily promotion (home_ad_daily_promo_config.json) picks the first app
        assertEquals("House App One", ((TextView) activity.findViewById(R.id.textViewAppName)).getText().toString());

        activity.findViewById(R.id.layoutInstall).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.houseapp.one")));
        AdTestSupport.idle(100);

        Map<String, String> installed = null;
        for (Map.Entry<String, Map<String, String>> event : a_2.LOGGED) {
            if (event.getKey().equals("sdk1002_home_app_install_success")) {
                installed = event.getValue();
            }
        }
        assertEquals("com.example.houseapp.one", installed.get("pkg_name"));
        assertEquals("house_one", installed.get("content_id"));
    }
}
