/*
 * Loads one home-screen native ad from an online JSON config on a single background thread and
 * fills the base ad's fields from it. The thread drops entries whose app is already installed or
 * whose content id has reached its daily show cap, then picks one by weighted random choice, or by
 * a once-a-day promoted package. Image files are cached under the app cache's pic folder and
 * decoded on the main thread through a Handler, and the listener gets onLoaded once both images
 * are ready. Clicks launch the installed app, open a store or tracking link, or open a plain URL,
 * and clicks and impressions go to StatAgent. Impressions are counted per content id in "ad.prefs"
 * within a 24-hour window. Call load first, then registerViewForInteraction once isLoaded is true.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.config.StatPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {

    /**
     * Appended to the cache directory path; icon and image files named by the config are stored
     * here, and deleteUnusedPicFiles prunes them.
     */
    private static final String PIC_DIR = "/pic/";
    /**
     * Package of the selected ad; it decides which branch a click takes. loadResource sets it to
     * "" rather than null when the key is absent.
     */
    private String pkgName;
    private String iconImageName;
    private String bigImageName;
    private View adView;
    private String adId;
    /**
     * Key in "ad.prefs" for this content's show count. init does not reset it, so after a reload
     * the selection in loadAd skips the content held last.
     */
    private String contentId;
    /**
     * Reset to "0" by init, while loadResource defaults it to "1M" when the entry has no
     * "download" key.
     */
    public String download = "0";
    /**
     * -1 means unset; stats add layout_type only for HomeFullAd instances whose value is not -1.
     */
    public int layoutType;
    /**
     * 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms. Show counts older than this window are
     * cleared by loadAd.
     */
    private static final long HOME_AD_TIME_INTERVAL_LIMIT = 1000 * 60 * 60 * 24;
    // 主页原生广告最大显示次数
    private int showTimesLimit = 2;
    private String adClickUrl;
    /**
     * Set true in load and false at the end of the background task; loaded turns true only when an
     * entry is selected.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    /**
     * Single-thread executor, created lazily under executorLock and shut down by
     * shutdownExecutorRunnable ten seconds after each task.
     */
    private ExecutorService executorService;
    /**
     * Guards creating and shutting down the executor, because load runs on the caller's thread and
     * the shutdown runs on the main looper.
     */
    private final Object executorLock = new Object();

    /**
     * Taken from "use_track_url" (default true); a click on an uninstalled app uses the tracked
     * click URL when true, else the plain package page.
     */
    private boolean mUseTrackUrl = true;
    /**
     * -1 means no delay; onBitmapLoaded delays onLoaded only when this is above zero.
     */
    private long mHoneReturnDelayMills = -1;

    /**
     * Set on adView directly, and on each descendant at its first touch-down, so any part of the
     * ad view acts as the click.
     */
    private View.OnClickListener adViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When both the package and the click URL are empty, a click does nothing and reports
            // nothing.
            if (!TextUtils.isEmpty(pkgName) || !TextUtils.isEmpty(adClickUrl)) {
                // Installed app: launch it. The launch intent can be null when the package has no
                // launcher activity; then nothing starts, but the stats below are still sent.
                if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName)) {
                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = packageManager
                            .getLaunchIntentForPackage(pkgName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (!TextUtils.isEmpty(pkgName)) {
                    // Stores the click time under the package name and the content id under
                    // package + "_id" before the user is sent to the app page.
                    Util.getPres(context).edit()
                            .putLong(pkgName, System.currentTimeMillis())
                            .putString(pkgName + "_id", contentId)
                            .apply();
                    if (mUseTrackUrl)
                        Util.viewTrackedApp(context, adClickUrl);
                    else
                        Util.viewApp(context, pkgName);
                } else {
                    // Reached only when pkgName is empty, so adClickUrl is non-empty here.
                    // NEW_TASK is needed because context may not be an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(adClickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                onClickStat(HomeNativeAd.this);
                Map<String, String> map = new HashMap<>();
                map.put("placement", getPlacementName());
                map.put("content_id", contentId);
                map.put("stat", getPlacementName() + "/" + contentId);
                if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1) {
                    map.put("layout_type", String.valueOf(layoutType));
                }
                StatAgent.onEvent(context, "sdk1012_home_app_click", map);
                // Null after unregisterView, so clicks after that still report stats but notify no
                // one.
                if (adListener != null) {
                    adListener.onClick();
                }
            }
        }
    };

    /**
     * Bound to the main looper; it runs image loading and the delayed executor shutdown.
     */
    private Handler mHandler;

    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    public void setHomeAdReturnDelayMills(long mHoneReturnDelayMills) {
        this.mHoneReturnDelayMills = mHoneReturnDelayMills;
    }

    public long getHomeAdReturnDelayMills() {
        return mHoneReturnDelayMills;
    }

    /**
     * Wires the whole view as clickable and counts an impression at once, at registration time
     * rather than when the view is first drawn.
     */
    @Override
    public void registerViewForInteraction(View view) {
        adView = view;
        this.adView.setOnClickListener(adViewClickListener);
        registerAdViewClick(adView);
        reportImpressionStat();
    }

    /**
     * Counts shows per content id. Example: first show with no stored time gives now - 0 > limit,
     * so the window starts now and the count becomes 1. A second show within the day makes the
     * count 2 and keeps the start time. loadAd then filters this content out, since 2 is not below
     * showTimesLimit.
     */
    private void reportImpressionStat() {
        onAdDisplayedStat(HomeNativeAd.this);
        Map<String, String> map = new HashMap<>();
        map.put("placement", getPlacementName());
        map.put("content_id", contentId);
        map.put("stat", getPlacementName() + "/" + contentId);
        if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1) {
            map.put("layout_type", String.valueOf(layoutType));
        }
        StatAgent.onEvent(context, "sdk1012_home_app_show", map);
        // Entries without a content id are never counted, so the cap never filters them.
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences pref = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long showTimeStamp = pref.getLong("pref_home_ad_show_time", 0);
            int contentIdShowTimes = pref.getInt(contentId, 0);
            
            contentIdShowTimes += 1;
            if (System.currentTimeMillis() - showTimeStamp > HOME_AD_TIME_INTERVAL_LIMIT) {
                showTimeStamp = System.currentTimeMillis();
                pref.edit().putLong("pref_home_ad_show_time", showTimeStamp)
                        .putInt(contentId, contentIdShowTimes).apply();
            } else {
                pref.edit().putInt(contentId, contentIdShowTimes).apply();
            }
        }
    }

    /**
     * Unlike the one-argument form, adView gets no click listener itself. Only the given views and
     * their descendants get touch listeners, and adView is skipped if it appears among them.
     */
    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        adView = view;
        for (View clickableView : clickableViews) {
            registerAdViewClick(clickableView);
        }
        reportImpressionStat();
    }

    /**
     * Clears ad content and load flags so load can run again. It is called by the constructor,
     * reload and the fallback error listener.
     */
    private void init() {
        resetImageState();
        pkgName = null;
        iconImageName = null;
        bigImageName = null;
        adDescription = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        callAction = null;
        adClickUrl = null;
        loading = false;
        loaded = false;
        adTitle = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
        rating = 0;
        download = "0";
        layoutType = -1;
        showTimesLimit = 2;
        mUseTrackUrl = true;
    }

    /**
     * Recurses through every descendant. Each one except adView gets a touch listener that
     * installs the click listener on ACTION_DOWN and returns false, so normal touch handling still
     * fires the click.
     */
    private void registerAdViewClick(View v) {
        if (v instanceof ViewGroup) {
            int childCount = ((ViewGroup) v).getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childView = ((ViewGroup) v).getChildAt(index);
                registerAdViewClick(childView);
            }
        }
        if (v != adView) {
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setOnClickListener(adViewClickListener);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Swaps each descendant's touch listener for a no-op and removes its click listener. adView is
     * skipped here; unregisterView clears it itself.
     */
    private void unregisterAdViewClick(View v) {
        if (v instanceof ViewGroup) {
            int childCount = ((ViewGroup) v).getChildCount();
            for (int index = 0; index < childCount; index++) {
                View childView = ((ViewGroup) v).getChildAt(index);
                unregisterAdViewClick(childView);
            }
        }
        if (v != adView) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            v.setOnClickListener(null);
        }
    }

    @Override
    public void unregisterView() {
        // Must run before adView is nulled, because unregisterAdViewClick compares each view with
        // adView to skip it.
        if (adView != null) {
            adView.setOnClickListener(null);
            unregisterAdViewClick(adView);
            adView = null;
        }
        adListener = null;
    }

    /**
     * Only unregisters the view; the executor is left to its scheduled shutdown.
     */
    @Override
    public void destory() {
        unregisterView();
    }

    @Override
    public void reload() {
        // init clears loaded first; without it load would return at once.
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        // A fresh instance with the same context and ad id; its onLoaded hands it to setCacheAd.
        // Its contentId starts null, so it does not skip the content this instance holds.
        HomeNativeAd cacheAd = new HomeNativeAd(context, adId);
        cacheAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }
        });
        cacheAd.load();
    }

    @Override
    public String getPlatform() {
        return "native_home";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        // No-op once an ad is selected; reload or init must clear loaded first.
        if (loaded) {
            return;
        }
        loading = true;
        loadAd();

        // Load stats are sent on the calling thread right after the task is submitted, before any
        // result is known.
        Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
        HashMap<String, String> map = new HashMap<>();
        map.put("country", Util.getCountryCode(context));
        StatAgent.onEvent(context, "sdk100_ad_user", map);
        Util.reportAdLoadStat(context);
    }

    private void loadAd() {
        synchronized (executorLock) {
            // A shut-down executor is replaced, so a load after the ten-second shutdown still
            // runs.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        // Cancels a shutdown that an earlier task posted, so the executor stays
                        // available for reuse.
                        mHandler.removeCallbacks(shutdownExecutorRunnable);
                    }

                    SharedPreferences pref = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long showTimeStamp = pref.getLong("pref_home_ad_show_time", 0);
                    // Once the window has expired the whole "ad.prefs" file is cleared, which
                    // resets every content's show count and the window start.
                    if (System.currentTimeMillis() - showTimeStamp > HOME_AD_TIME_INTERVAL_LIMIT)
                        pref.edit().clear().apply();
                    // A null config skips selection; loaded stays false and the code after the try
                    // still runs.
                    JSONObject adJsonObject = FirebaseConfigManager.getOnlineJson("home_ad_config.json");
                    if (adJsonObject != null) {
                        try {
                            deleteUnusedPicFiles(adJsonObject);
                            String placementName = getPlacementName();
                            JSONArray homeAds;
                            // Uses the array named by the placement when the config has it, else
                            // "home_ad". getJSONArray throws if that is missing too, and the outer
                            // catch ends selection silently.
                            if (!TextUtils.isEmpty(placementName) && adJsonObject.has(placementName)) {
                                homeAds = adJsonObject.getJSONArray(placementName);
                            } else {
                                homeAds = adJsonObject.getJSONArray("home_ad");
                            }
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < homeAds.length(); i++) {
                                JSONObject adObject = homeAds.getJSONObject(i);
                                String appPkgName = adObject.optString("app_pkg_name");
                                // Ads for apps already installed are never offered.
                                if (!TextUtils.isEmpty(appPkgName) && Util.isAppInstalled(context, appPkgName))
                                    continue;
                                String contentId = adObject.optString("content_id");
                                // Entries without a content id are kept whatever the counts.
                                if (!TextUtils.isEmpty(contentId)) {
                                    int contentIdShowTime = pref.getInt(contentId, 0);
                                    if (contentIdShowTime < showTimesLimit) {
                                        jsonArray.put(adObject);
                                    }
                                } else {
                                    jsonArray.put(adObject);
                                }
                            }

                            // Nothing eligible leaves loaded false and returns without selecting,
                            // after scheduling the shutdown as below.
                            if (jsonArray.length() == 0) {
                                loading = false;
                                if (mHandler != null)
                                    mHandler.postDelayed(shutdownExecutorRunnable, 10 * 1000);
                                return;
                            }
                            JSONArray newJsonArray = new JSONArray();
                            int totalRatio = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject adObject = jsonArray.getJSONObject(i);
                                // contentId here is the field, since the loop variable of that
                                // name is out of scope, so the content held from the last load is
                                // left out. If every eligible entry matches it, nothing is
                                // selected.
                                if (!TextUtils.equals(contentId, adObject.optString("content_id"))) {
                                    // Missing "ratio" counts as weight 100.
                                    totalRatio += adObject.optInt("ratio", 100);
                                    newJsonArray.put(adObject);
                                }
                            }
                            // Fixed at 0, so only the first promo entry is ever considered.
                            int index = 0;
                            String pkgName = null;
                            try {
                                // A promo is tried only when more than a day has passed since the
                                // last promo pick and the config exists. Any error here leaves
                                // pkgName null, which gives a plain weighted pick. This local
                                // pkgName shadows the field.
                                long lastPromotedTime = StatPreferenceManager.getInstance(context).getLong("home_ad_daily_last_promo_time", 0);
                                long timeInterval = System.currentTimeMillis() - lastPromotedTime;
                                String promoConfig = FirebaseConfigManager.getOnlineConfig("home_ad_daily_promo_config.json");
                                if (timeInterval > DateUtils.DAY_IN_MILLIS && promoConfig != null) {
                                    JSONArray promoArray = new JSONObject(promoConfig).getJSONArray("data");
                                    if (index < promoArray.length()) {
                                        JSONObject promoJson = (JSONObject) promoArray.get(index);
                                        pkgName = promoJson.getString("pkg_name");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Worked example for weights 100 and 50: totalRatio is 150 and ratio
                            // falls in 0..149. The first entry wins when ratio < 100, the second
                            // otherwise. The promoted package wins only if the loop reaches it
                            // before an earlier entry meets the threshold.
                            Random random = new Random(System.currentTimeMillis());
                            int ratio = 0;
                            // With totalRatio 0, ratio stays 0 and no entry passes ratio <
                            // compareRatio, so only a promo match can be selected.
                            if (totalRatio > 0)
                                ratio = random.nextInt(totalRatio);
                            int compareRatio = 0;
                            for (int i = 0; i < newJsonArray.length(); i++) {
                                boolean isShow = false;
                                JSONObject targetAd = newJsonArray.getJSONObject(i);
                                // getString throws when "app_pkg_name" is missing, which ends the
                                // whole selection through the outer catch.
                                String appPkgName = targetAd.getString("app_pkg_name");
                                compareRatio += targetAd.optInt("ratio", 100);
                                if (appPkgName != null && appPkgName.equals(pkgName)) {
                                    isShow = true;
                                    // Recording the promo time keeps the promo from being reused
                                    // within the next day.
                                    StatPreferenceManager.getInstance(context).putLong("home_ad_daily_last_promo_time", System.currentTimeMillis());
                                } else if (ratio < compareRatio) {
                                    isShow = true;
                                }
                                if (isShow) {
                                    // Fields are filled on the worker thread; images are then
                                    // loaded on the main thread, icon before big image.
                                    loadResource(targetAd);
                                    loaded = true;
                                    mLoadedTimeStamp = System.currentTimeMillis();
                                    resetShowedTime();
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadIconImage();
                                                loadBigImage();
                                            }
                                        });
                                    }
                                    // The first entry that qualifies wins.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Reached both after a selection and after a null config or a JSON error; the
                    // executor is shut down 10 * 1000 ms later unless another task cancels it.
                    loading = false;
                    if (mHandler != null)
                        mHandler.postDelayed(shutdownExecutorRunnable, 10 * 1000);
                }
            });
        }
    }

    /**
     * optString returns "" for absent keys, so these fields become empty rather than null.
     * Defaults are rating 4.5, download "1M", layout -1 and tracked URL true.
     */
    private void loadResource(JSONObject responseJsonObject) {
        pkgName = responseJsonObject.optString("app_pkg_name");
        iconImageName = responseJsonObject.optString("icon_name");
        bigImageName = responseJsonObject.optString("image_name");
        adTitle = responseJsonObject.optString("ad_name");
        adDescription = responseJsonObject.optString("ad_desc");
        iconUrl = responseJsonObject.optString("icon_url");
        imageUrl = responseJsonObject.optString("image_url");
        callAction = responseJsonObject.optString("action");
        adClickUrl = responseJsonObject.optString("ad_click");
        contentId = responseJsonObject.optString("content_id");
        rating = (float) responseJsonObject.optDouble("rating", 4.5);
        download = responseJsonObject.optString("download", "1M");
        layoutType = responseJsonObject.optInt("layout_type", -1);
        mUseTrackUrl = responseJsonObject.optBoolean("use_track_url", true);
    }

    @Override
    public boolean show() {
        // This ad is never shown by itself; the caller displays it and calls
        // registerViewForInteraction.
        return false;
    }

    @Override
    public boolean isLoaded() {
        boolean available = false;
        // A plain instance needs both image URLs non-empty; HomeFullAd does not. Example: a plain
        // instance with an icon URL but no image URL returns false even when loaded.
        if (this instanceof HomeFullAd || !TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(imageUrl)) {
            // Each image counts only when its URL is non-empty; then its loaded flag must be set.
            available = loaded && (TextUtils.isEmpty(imageUrl) || bigImageLoaded) && (TextUtils.isEmpty(iconUrl) || iconImageLoaded);
        }
        // Sends a ready event when "last_home_ad_loaded" is not today's date; this method does not
        // update that key.
        if (available && !DateUtils.isToday(Util.getPres(context).getLong("last_home_ad_loaded", 0))) {
            StatAgent.onEvent(context, "sdk101_home_app_ready_to_show");
        }
        return available;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public boolean isAdInstallSuccess() {
        // True when the selected ad's app has since been installed.
        return !TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName);
    }

    private void loadIconImage() {
        if (!TextUtils.isEmpty(iconImageName) && !TextUtils.isEmpty(iconUrl)) {
            String dirName = context.getCacheDir().getPath() + PIC_DIR;
            String fileName = dirName + iconImageName;
            File file = new File(fileName);
            // Cached file: decode it now. onLoaded fires here only if the big image is already
            // loaded; in the usual order the big image step fires it.
            if (file.exists()) {
                iconImageLoaded = true;
                iconBitmap = BitmapFactory.decodeFile(fileName);
                if (bigImageLoaded && adListener != null) {
                    onBitmapLoaded();
                }
            } else {
                // mkdirs makes sure the pic directory exists before the download is written to
                // fileName.
                File dir = new File(dirName);
                dir.mkdirs();
                loadIconBitmap(fileName);
                setAdErrorListener();
            }
        }
    }

    /**
     * Installs a fallback listener only when none is set; a load error then calls init, which
     * clears loaded so isLoaded stays false.
     */
    private synchronized void setAdErrorListener() {
        if (adListener == null) {
            adListener = new AdListenerAdapter() {
                @Override
                public void onAdLoadError(String provider, String adError) {
                    super.onAdLoadError(provider, adError);
                    init();
                }
            };
        }
    }

    private void loadBigImage() {
        if (!TextUtils.isEmpty(bigImageName) && !TextUtils.isEmpty(imageUrl)) {
            String dirName = context.getCacheDir().getPath() + PIC_DIR;
            String fileName = dirName + bigImageName;
            File file = new File(fileName);
            if (file.exists()) {
                try {
                    imageBitmap = BitmapFactory.decodeFile(fileName);
                    bigImageLoaded = true;
                    if (iconImageLoaded && adListener != null) {
                        onBitmapLoaded();
                    }
                } catch (OutOfMemoryError error) {
                    bigImageLoaded = false;
                    StatAgent.onEvent(context, "load_big_image_file_exception", bigImageName);
                }
            } else {
                File dir = new File(dirName);
                dir.mkdirs();
                loadImageBitmap(fileName);
                setAdErrorListener();
            }
        }
    }

    /**
     * Gathers entries from every array-valued key, so files used by any placement are kept. Ads of
     * installed apps are dropped from that set, and their images are deleted.
     */
    private void deleteUnusedPicFiles(JSONObject adJsonObject) {
        JSONArray jsonArray = new JSONArray();
        Iterator<String> eventKeys = adJsonObject.keys();
        while (eventKeys.hasNext()) {
            String eventKey = eventKeys.next();
            JSONArray array = adJsonObject.optJSONArray(eventKey);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        jsonArray.put(array.get(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        String dirName = context.getCacheDir().getPath() + PIC_DIR;
        File dir = new File(dirName);
        // listFiles returns null when the directory is missing; then nothing is deleted.
        File[] fileList = dir.listFiles();
        List<String> shouldKeepFile = new ArrayList<>();
        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Non-object entries throw here and are skipped.
                    JSONObject adObject = jsonArray.getJSONObject(i);
                    String pkgName = adObject.optString("app_pkg_name");
                    if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName)) {
                        continue;
                    }
                    String iconName = adObject.optString("icon_name");
                    String imageName = adObject.optString("image_name");
                    if (!TextUtils.isEmpty(iconName) && shouldKeepFile.indexOf(iconName) == -1) {
                        shouldKeepFile.add(iconName);
                    }
                    if (!TextUtils.isEmpty(imageName) && shouldKeepFile.indexOf(imageName) == -1) {
                        shouldKeepFile.add(imageName);
                    }
                } catch (Exception error) {
                }
            }
            for (File file : fileList) {
                String fileName = file.getName();
                boolean shouldDelete = true;
                for (String s : shouldKeepFile) {
                    // Substring match: a kept name "a.png" also keeps "ba.png". With no kept
                    // names, every file is deleted.
                    if (fileName.contains(s)) {
                        shouldDelete = false;
                        break;
                    }
                }
                if (shouldDelete) {
                    file.delete();
                }
            }
        }
    }

    private void onBitmapLoaded() {
        // Callers check adListener before this call; the delayed path checks it again, because the
        // listener may be cleared during the delay.
        long delayTime = getHomeAdReturnDelayMills();
        if (delayTime > 0)
            AdSdkManager.postDelay(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onLoaded(HomeNativeAd.this);
                    }
                }
            }, delayTime);
        else
            adListener.onLoaded(HomeNativeAd.this);
    }

    /**
     * Runs on the main looper. shutdown lets queued tasks finish, and nulling the field makes the
     * next loadAd create a new executor.
     */
    private Runnable shutdownExecutorRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (executorLock) {
                if (executorService != null && !executorService.isShutdown()) {
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    };
}
