/*
 * Starts the app through AdTestSupport and checks the placement map that AdSdkManager builds from
 * config JSON. ads() flattens each placement's ads to "platform:id" strings in their listed order,
 * so the asserts fix both the entries and their order. The second test feeds a config where one
 * entry has a non-numeric id, then checks that the other placement still parses.
 */
package co.mellevel.lib.ad;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.support.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdSdkManagerTest {

    /** AppContext.initSdks runs AdSdkManager.init, which parses the shipped com_config.default. */
    @Test
    public void initParsesTheConfigIntoPlacements() throws Exception {
        AdTestSupport.startApp(false);
        HashMap<String, AdPlacementAttr> map = AdTestSupport.configMap();

        // Exactly these five placement names, no more and no fewer.
        assertEquals(new java.util.HashSet<>(Arrays.asList("splash", "vpn_connected_native", "vpn_connected_full",
                "vpn_disconnected", "app_return")), map.keySet());
        // Ads keep the order of the placement's config list.
        assertEquals(Arrays.asList("native_advanced_admob:admob-native-return", "full_admob:admob-full-return",
                "full_fb:fb-full-return", "full_home:home-full-return"), ads(map.get("app_return")));
        assertEquals(Arrays.asList("native_advanced_admob:admob-native-connected", "native_fb:fb-native-connected",
                "native_du:10001"), ads(map.get("vpn_connected_native")));
        assertTrue(map.get("splash").isEnable());
    }

    /** A native_du entry whose id is not a number costs its own placement, not the whole config. */
    @Test
    public void nonNumericDuIdLeavesTheOtherPlacements() throws Exception {
        AdTestSupport.startApp(false);
        HashMap<String, AdPlacementAttr> map = AdTestSupport.parseConfig("{\"ad_placement\":{"
                + "\"splash\":{\"config\":[\"admob\"]},\"vpn_connected_native\":{\"config\":[\"du\"]}},"
                + "\"id_config\":{\"admob\":{\"type\":\"native_advanced_admob\",\"id\":\"admob-splash\"},"
                + "\"du\":{\"type\":\"native_du\",\"id\":\"du-connected\"}}}");

        // The placement with the bad entry isn't checked; only splash must come through intact.
        assertEquals(Arrays.asList("native_advanced_admob:admob-splash"), ads(map.get("splash")));
    }

    private static List<String> ads(AdPlacementAttr attr) {
        List<String> list = new ArrayList<>();
        for (BaseAd ad : attr.getAds()) {
            // As the second test's input shows, the platform here equals the entry's type in
            // id_config and the id its id.
            list.add(ad.getPlatform() + ":" + ad.getAdId());
        }
        return list;
    }
}
