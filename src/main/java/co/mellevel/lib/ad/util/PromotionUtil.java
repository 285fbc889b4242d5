/*
 * Picks one app to promote from a remotely fetched JSON config. getPromotionJson drops entries
 * whose package is already installed and keeps a running total of their ratio weights. It then
 * draws a random number below that total and walks the kept entries until the cumulative weight
 * passes it. Any failure, or an empty result, gives null.
 */
package co.mellevel.lib.ad.util;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionUtil {

    private static final String KEY_PROMOTION_CONFIG = "promotion_config";
    private static final String KEY_PROMOTION = "promotion";
    public static final String KEY_APP_PKG_NAME = "app_pkg_name";
    public static final String KEY_BTN_ACTION = "btn_action";
    public static final String KEY_APP_URL = "app_url";
    public static final String KEY_USE_TRACK_URL = "use_track_url";
    private static final String KEY_RATIO = "ratio";

    public static JSONObject getPromotionJson(Context ctx) {
        // May be null when the config is absent, in which case the whole method returns null.
        JSONObject promotionConfig = FirebaseConfigManager.getFirebaseConfigs(KEY_PROMOTION_CONFIG);
        try {
            if (promotionConfig != null) {
                JSONArray jsonArray = promotionConfig.getJSONArray(KEY_PROMOTION);
                JSONArray needPromotionArray = new JSONArray();
                int totalRatio = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String appPkgName = jsonObject.optString(KEY_APP_PKG_NAME);
                    // Only promote apps that are not installed yet
                    if (TextUtils.isEmpty(appPkgName) || !Util.isAppInstalled(ctx, appPkgName)) {
                        needPromotionArray.put(jsonObject);
                        // A missing ratio counts as 100, the same default the second loop uses, so
                        // the cumulative sum there ends exactly at totalRatio.
                        totalRatio += jsonObject.optInt(KEY_RATIO, 100);
                    }
                }
                // Happens when the array is empty or every listed app is already installed.
                if (needPromotionArray.length() == 0) return null;

                // Weighted random pick by ratio
                Random random = new Random(System.currentTimeMillis());
                // nextInt needs a positive bound; at a total of zero or below the seek is 0, and
                // if every ratio is 0 then no entry meets 0 < count and the method falls through
                // to null.
                int randomSeek = totalRatio <= 0 ? 0 : random.nextInt(totalRatio);
                int count = 0;
                for (int i = 0; i < needPromotionArray.length(); i++) {
                    JSONObject object = needPromotionArray.getJSONObject(i);
                    count += object.optInt(KEY_RATIO, 100);
                    // Cumulative pick: ratios 30 and 70 give a total of 100, so a seek of 0 to 29
                    // returns the first entry and 30 to 99 the second.
                    if (randomSeek < count) {
                        return object;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
