/*
 * Builds and holds, as a process-wide singleton, the map from ad placement name to
 * AdPlacementAttr, parsed from remote-config JSON fetched through FirebaseConfigManager. Creating
 * the instance starts third-party SDK setup, then queues one background task that stores the first
 * launch time, sets Firebase user properties and parses the config, in that order, since the
 * fresh-user checks read the stored time. Parsing picks version-specific or default placements and
 * lets a per-country id config override individual ids. It reuses ad objects through mExistAdMap
 * and publishes the new map with one assignment, after which any DuNativeAd ids go to DuAdNetwork.
 */
package co.mellevel.lib.ad.config;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.interstitial.AdmobCacheFullAd;
import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.AdmobNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.StatCommonUtil;
import co.mellevel.lib.stat.util.ThreadPoolManager;

import com.pridefen.ads.core.CTService;
import com.crashlytics.android.Crashlytics;
import com.duapps.ad.base.DuAdNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {
    /**
     * Seven days in milliseconds (604,800,000). A user whose stored first launch is less than this
     * long ago counts as fresh, both for the Firebase "ad_user" property and for picking fresh_id.
     */
    public static final long AD_USER_MIN_DAYS_INTERVAL = 7 * 24 * 60 * 60 * 1000L;

    private static final String TAG = "AdConfigManager";

    /**
     * Works with the null checks in getInstance as double-checked locking. sLock serves only as
     * the monitor object; its boolean value is never read.
     */
    private static volatile AdConfigManager sInstance;

    private static AtomicBoolean sLock = new AtomicBoolean();

    private Context mContext;

    /**
     * -1 means the caller supplied no launch time; initFirstLaunchTime writes this field to
     * preferences only when it is positive.
     */
    private long mFirstLaunchTimeMills = -1L;

    /**
     * Mutable global that resetFreshUserType sets to "newUser" or "oldUser" at the start of every
     * parse. It keeps its "newUser" initial value until the first background parse runs.
     */
    public static String newOrOldUser = "newUser";

    /**
     * Cache of ad objects keyed by the final resolved ad id. A given id yields the same instance
     * across placements and across reparses. Entries are added here but never removed.
     */
    private HashMap<String, BaseAd> mExistAdMap = new HashMap<>();

    /**
     * Replaced as a whole rather than edited in place, and volatile, so readers see either the
     * previous complete map or the new one. It stays empty until the first background parse
     * finishes.
     */
    private volatile HashMap<String, AdPlacementAttr> mAdConfigMap = new HashMap<>();

    /**
     * A value from 0 to 99, drawn once per instance in initAdDefaultConfig and compared against
     * each id's mix_ratio.
     */
    private int mRandomRatio = 0;

    private int mDefaultXMLResource;

    /**
     * The arguments matter only on the call that creates the instance; later calls return the
     * existing instance and ignore them.
     */
    public static AdConfigManager getInstance(Context context, long firstLaunchTimeMills, int defaultXmlResource) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AdConfigManager(context, firstLaunchTimeMills, defaultXmlResource);
                }
            }
        }
        return sInstance;
    }

    /**
     * Keeps the application context, so the singleton does not hold on to whatever component was
     * passed in.
     */
    private AdConfigManager(Context context, long firstLaunchTimeMills, int defaultXmlResource) {
        mContext = context.getApplicationContext();
        mDefaultXMLResource = defaultXmlResource;
        mFirstLaunchTimeMills = firstLaunchTimeMills;
        init();
    }

    /**
     * MobVista setup starts its own thread and CT setup runs on the caller's thread. The three
     * pooled steps run one after another, so the first launch time is stored before
     * setFirebaseProperty and parsing read it.
     */
    private void init() {
        initMobVistaSDK();
        initSlotCTService();
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                initFirstLaunchTime();
                setFirebaseProperty();
                initAdDefaultConfig();
            }
        });
    }

    /**
     * Runs on a dedicated thread that calls Looper.prepare, so the SDK has a looper. Init is
     * skipped if either metadata value is empty. The thread then stays in Looper.loop, because
     * nothing in this class quits that looper.
     */
    private void initMobVistaSDK() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                String appId = Util.getMetaData(mContext, "mob_vista_app_id");
                String apiKey = Util.getMetaData(mContext, "mob_vista_api_key");
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apiKey)) {
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    sdk.setUserPrivateInfoType(mContext, "authority_all_info", 1);
                    sdk.setUserPrivateInfoType(mContext, "authority_gps", 0);
                    sdk.init(sdk.getMVConfigurationMap(appId, apiKey), mContext);
                }
                Looper.loop();
            }
        }).start();
    }

    private void initSlotCTService() {
        String ctNativeSlotId = Util.getMetaData(mContext, "ct_native_slot_id");
        if (!TextUtils.isEmpty(ctNativeSlotId)) {
            CTService.init(mContext, ctNativeSlotId);
        }
    }

    /**
     * A positive launch time from the caller overwrites the stored value on every start. Otherwise
     * an existing value is kept, and only a missing one (read as 0) is set to now; for example, -1
     * on a first run stores the current time.
     */
    private void initFirstLaunchTime() {
        AdPreferenceManager preferenceManager = AdPreferenceManager.getInstance(mContext);
        if (mFirstLaunchTimeMills > 0) {
            preferenceManager.putLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, mFirstLaunchTimeMills);
        } else {
            long firstLaunch = preferenceManager.getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0);
            if (firstLaunch == 0) {
                long now = System.currentTimeMillis();
                preferenceManager.putLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, now);
            }
        }
    }

    /**
     * Example: a first launch 3 days ago gives 259,200,000 ms, which is under 604,800,000, so
     * "ad_user" is set to "fresh". From day 7 on it is set to "old".
     */
    private void setFirebaseProperty() {
        long firstLaunchTime = getFirstLaunchTime();
        long now = System.currentTimeMillis();
        boolean isFreshUser = now - firstLaunchTime < AD_USER_MIN_DAYS_INTERVAL;

        FirebaseAnalytics.getInstance(mContext).setAnalyticsCollectionEnabled(true);
        if (isFreshUser) {
            FirebaseAnalytics.getInstance(mContext).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(mContext).setUserProperty("ad_user", "old");
        }

        FirebaseAnalytics.getInstance(mContext).setUserProperty("version_code", String.valueOf(StatCommonUtil.getVersionCode(mContext)));
        FirebaseAnalytics.getInstance(mContext).setUserProperty("country", String.valueOf(StatCommonUtil.getSimCountryCode(mContext)));
        // The Snap app type gets the same version code a second time, under the key "versioncode".
        if (ProductTypeManager.getAppType() == ProductTypeManager.AppType.Snap) {
            FirebaseAnalytics.getInstance(mContext).setUserProperty("versioncode", String.valueOf(StatCommonUtil.getVersionCode(mContext)));
        }
    }


    /**
     * The seed is the current time, so the mix split can differ on each process start. This must
     * run before createDefaultAdConfigs, because parsing compares mRandomRatio against mix_ratio.
     */
    private void initAdDefaultConfig() {
        mRandomRatio = new Random(System.currentTimeMillis()).nextInt(100);
        createDefaultAdConfigs();
    }

    /**
     * Returns 0 if nothing has been stored yet.
     */
    public long getFirstLaunchTime() {
        return AdPreferenceManager.getInstance(mContext).getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0);
    }

    /**
     * Returns an empty list if the "ad_placement" object is missing.
     */
    private ArrayList<String> getAdPlacementNames(JSONObject jsonObject) {
        JSONObject adPlacements = jsonObject.optJSONObject("ad_placement");
        return getJsonKeys(adPlacements);
    }

    /**
     * Returns the live map itself, not a copy. A later parse assigns a new map to the field, so a
     * reference held by a caller keeps the old contents.
     */
    public HashMap<String, AdPlacementAttr> getAdConfigMap() {
        return mAdConfigMap;
    }

    /**
     * A country-specific config takes priority, with the generic "com_config.default" as fallback.
     * Parsing and the Du setup then run on this same thread.
     */
    private void createDefaultAdConfigs() {
        JSONObject jsonObject = getCountryAdConfig();
        if (jsonObject == null) {
            jsonObject = FirebaseConfigManager.getOnlineJson("com_config.default");
        }
        parseAdPlacementAttrs(jsonObject);
        setDuAdConfig();
    }


    /**
     * Selects the JSON on the calling thread but parses it and updates the Du config on the thread
     * pool.
     */
    private void updateAdConfigs() {
        JSONObject jsonObject = getCountryAdConfig();
        if (jsonObject == null) {
            jsonObject = FirebaseConfigManager.getOnlineJson("com_config.default");
        }
        final JSONObject finalJsonObject = jsonObject;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                parseAdPlacementAttrs(finalJsonObject);
                setDuAdConfig();
            }
        });
    }

    /**
     * For a SIM country code "xx" this looks up "com_config_xx.default". It returns null when
     * there is no country code or no such config, which makes callers fall back.
     */
    private JSONObject getCountryAdConfig() {
        String countryCode = StatCommonUtil.getSimCountryCode(mContext);

        JSONObject json = null;
        if (!TextUtils.isEmpty(countryCode)) {
            json = FirebaseConfigManager.getOnlineJson(new StringBuffer().append("com_config").append("_").append(countryCode).append(".default").toString());
        }
        return json;
    }


    /**
     * Builds a fresh map from the default JSON. For each placement it prefers the version-specific
     * definition, resolves each configured id name to an id object, applies country overrides, mix
     * and fresh-user id choices, then creates or reuses the matching ad object. The result
     * replaces mAdConfigMap even on early exits, so a null or incomplete config clears every
     * placement.
     */
    private void parseAdPlacementAttrs(JSONObject jsonObject) {
        resetFreshUserType();
        HashMap<String, AdPlacementAttr> adConfigMap = new HashMap<>();
        if (jsonObject == null) {
            StatAgent.onEvent(mContext, "sdk101_remote_config_json_empty");
            mAdConfigMap = adConfigMap;
            return;
        }

        JSONObject defaultAdPlacementObject = jsonObject.optJSONObject("ad_placement");
        JSONObject defaultIdObject = jsonObject.optJSONObject("id_config");
        // Both "ad_placement" and "id_config" are required in the base JSON; without either one,
        // the map is cleared.
        if (defaultAdPlacementObject == null || defaultIdObject == null) {
            mAdConfigMap = adConfigMap;
            return;
        }

        // The version key turns dots into underscores; for example, version name 2.3.1 gives
        // "com_config_2_3_1.default".
        String adPlacementConfigVersionKey = getAdPlacementConfigVersionKey(mContext);
        JSONObject versionMapJson = FirebaseConfigManager.getOnlineJson(adPlacementConfigVersionKey);


        JSONObject adPlacementObject = null;
        JSONObject idObject = null;
        if (versionMapJson != null) {
            adPlacementObject = versionMapJson.optJSONObject("ad_placement");
            idObject = versionMapJson.optJSONObject("id_config");
        }

        // The country id config is nested as country code, then placement name, then id config
        // name, then the id object.
        String countryCode = StatCommonUtil.getSimCountryCode(mContext);
        JSONObject countriesIdConfigObject = null;
        if (!TextUtils.isEmpty(countryCode)) {
            JSONObject countriesIdTotalObject = FirebaseConfigManager.getOnlineJson("ad_id_country_config");
            if (countriesIdTotalObject != null) {
                countriesIdConfigObject = countriesIdTotalObject.optJSONObject(countryCode);
            }
        }

        // Placement names come only from the base JSON. A placement present only in the
        // version-specific config is never parsed.
        ArrayList<String> adPlacementNames = getAdPlacementNames(jsonObject);

        for (String placementName : adPlacementNames) {
            // Decided per placement: the version-specific definition is used only when it has an
            // entry for this name.
            boolean useOnline = adPlacementObject != null && adPlacementObject.optJSONObject(placementName) != null;

            JSONObject placementObject;
            if (useOnline) {
                placementObject = adPlacementObject.optJSONObject(placementName);
            } else {
                placementObject = defaultAdPlacementObject.optJSONObject(placementName);
            }

            if (placementObject != null) {
                ArrayList<BaseAd> adArrayList = new ArrayList<>();

                AdPlacementAttr placementAttr = new AdPlacementAttr();
                placementAttr.setPlacementName(placementName);
                // "enable" defaults to true when the key is missing; return_delay_mills defaults
                // to 0.
                placementAttr.setEnable(placementObject.optBoolean("enable", true));
                placementAttr.setReturnDelayMills(placementObject.optInt("return_delay_mills"));

                JSONObject countryIdTotalObject = null;
                if (countriesIdConfigObject != null) {
                    countryIdTotalObject = countriesIdConfigObject.optJSONObject(placementName);
                }

                try {
                    JSONArray idJsonArray = placementObject.optJSONArray("config");
                    boolean autoReload = placementObject.optBoolean("auto_reload", false);

                    // A missing or empty config array skips the placement entirely, so it is
                    // absent from the map rather than present with no ads.
                    if (idJsonArray == null || idJsonArray.length() == 0) {
                        continue;
                    }

                    for (int i = 0; i < idJsonArray.length(); i++) {
                        // getString can throw JSONException, which the catch below turns into
                        // dropping the whole placement.
                        String adIdConfig = idJsonArray.getString(i);
                        JSONObject adIdObject = null;

                        // Versioned id_config is used only for a versioned placement. If it lacks
                        // this name, adIdObject stays null and the id is skipped, with no fallback
                        // to the default id_config.
                        if (idObject != null && useOnline) {
                            adIdObject = idObject.optJSONObject(adIdConfig);
                        } else {
                            adIdObject = defaultIdObject.optJSONObject(adIdConfig);
                        }


                        // A country entry replaces the whole id object, not individual fields.
                        if (countryIdTotalObject != null) {
                            JSONObject adIdCountryObject = countryIdTotalObject.optJSONObject(adIdConfig);

                            if (adIdCountryObject != null) {
                                //有国家维度的配置，优先读取
                                adIdObject = adIdCountryObject;
                            }
                        }

                        if (adIdObject == null) {
                            continue;
                        }

                        String adType = adIdObject.optString("type");
                        String adId = adIdObject.optString("id");
                        String freshAdId = adIdObject.optString("fresh_id");
                        // Width and height default to 300 and are used only for native_admob.
                        // cache_minute and cache_show_times default to 0.
                        int adWidth = adIdObject.optInt("width", 300);
                        int adHeight = adIdObject.optInt("height", 300);
                        int adCachePeriodInMinute = adIdObject.optInt("cache_minute");
                        int adMaxShowTimes = adIdObject.optInt("cache_show_times");

                        String adMixId = adIdObject.optString("mix_id");
                        String adMixFreshId = adIdObject.optString("mix_fresh_id");
                        int adMixRatio = adIdObject.optInt("mix_ratio", 0);

                        // Example: mRandomRatio 42 and mix_ratio 50 give 42 < 50, so mix_id
                        // replaces the id, and mix_fresh_id (or mix_id if that is empty) replaces
                        // the fresh id. mix_ratio 0 never switches and 100 always does.
                        if (mRandomRatio < adMixRatio && !TextUtils.isEmpty(adMixId)) {
                            adId = adMixId;
                            if (!TextUtils.isEmpty(adMixFreshId)) {
                                freshAdId = adMixFreshId;
                            } else {
                                freshAdId = adMixId;
                            }
                        }

                        // Runs after the mix step, so for a fresh user a non-empty fresh id wins
                        // over both id and mix_id.
                        if (isFreshUser() && !TextUtils.isEmpty(freshAdId)) {
                            adId = freshAdId;
                        }

                        // The lookup is by id alone. A cached instance is reused whatever its
                        // class, so an id first created under one type keeps that class even if
                        // its type changes.
                        BaseAd baseAd = mExistAdMap.get(adId);
                        // optString returns "" rather than null for a missing type. An
                        // unrecognised type leaves baseAd as looked up, so the id is still added
                        // if it was already cached.
                        switch (adType) {
                            case "full_admob":
                                if (baseAd == null) {
                                    baseAd = new AdmobFullAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "full_fb":
                                if (baseAd == null) {
                                    baseAd = new FbFullAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "full_home":
                                if (baseAd == null) {
                                    baseAd = new HomeFullAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "full_admob_cache":
                                if (baseAd == null) {
                                    baseAd = new AdmobCacheFullAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_du":
                                if (baseAd == null) {
                                    // Du ids must be numeric; Integer.valueOf throws
                                    // NumberFormatException otherwise, which drops the placement
                                    // below. fbids are set only when the object is first created.
                                    baseAd = new DuNativeAd(mContext, Integer.valueOf(adId));
                                    ((DuNativeAd) baseAd).setFbidArray(adIdObject.optJSONArray("fbids"));
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_fb":
                                if (baseAd == null) {
                                    baseAd = new FbNativeAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_home":
                                if (baseAd == null) {
                                    baseAd = new HomeNativeAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_admob":
                                if (baseAd == null) {
                                    baseAd = new AdmobNativeAd(mContext, adId, adWidth, adHeight);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_advanced_admob":
                                if (baseAd == null) {
                                    baseAd = new AdmobAdvancedNativeAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                            case "native_ct":
                                if (baseAd == null) {
                                    baseAd = new CTNativeAd(mContext, adId);
                                    mExistAdMap.put(adId, baseAd);
                                }
                                break;
                        }

                        // These setters run on shared instances on every parse. When one id
                        // appears in several placements, the last one processed sets its placement
                        // name and cache values.
                        if (baseAd != null) {
                            baseAd.setPlacementName(placementName);
                            baseAd.setCachePeriodInMinute(adCachePeriodInMinute);
                            baseAd.setMaxCacheShowTimes(adMaxShowTimes);
                            baseAd.setAutoReload(autoReload);
                            adArrayList.add(baseAd);
                        }
                    }

                    // A placement whose ids were all skipped is still added, with an empty ad
                    // list.
                    placementAttr.setAds(adArrayList);
                    adConfigMap.put(placementName, placementAttr);
                } catch (JSONException | NumberFormatException e) {
                    Crashlytics.logException(e);
                    StatAgent.onEvent(mContext, StatName.SDK100_AD_CONFIG_JSON_EXCEPTION);
                }
            }
        }
        // One reference assignment publishes the finished map to readers of the volatile field.
        mAdConfigMap = adConfigMap;
    }

    /**
     * Builds {"native":[{"pid":id,"fbids":[...]},...]} from every DuNativeAd in the current map
     * and passes it to DuAdNetwork.init. It returns without doing anything when the map is empty
     * or contains no Du ads.
     */
    private void setDuAdConfig() {
        if (mAdConfigMap == null || mAdConfigMap.size() == 0) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray nativeArray = new JSONArray();
        for (AdPlacementAttr attr : mAdConfigMap.values()) {
            for (BaseAd ad : attr.getAds()) {
                // Stamps each ad with its placement name again. For an instance shared by several
                // placements, the name left behind depends on HashMap iteration order.
                ad.setPlacementName(attr.getPlacementName());
                if (ad instanceof DuNativeAd) {
                    try {
                        JSONObject nativeAdJson = new JSONObject();
                        nativeAdJson.put("pid", ad.getAdId());
                        nativeAdJson.put("fbids", ((DuNativeAd) ad).getFbidArray());
                        nativeArray.put(nativeAdJson);
                    } catch (Exception e) {
                        StatAgent.onEvent(mContext, StatName.SDK100_DU_JSON_EXCEPTION);
                    }
                }
            }
        }

        if (nativeArray.length() > 0) {
            try {
                jsonObject.put("native", nativeArray);
                DuAdNetwork.init(mContext.getApplicationContext(), jsonObject.toString());
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Uses the same 7-day test as setFirebaseProperty. If no launch time is stored, it reads 0, so
     * the difference is huge and the user counts as old.
     */
    private boolean isFreshUser() {
        long firstLauchTime = AdPreferenceManager.getInstance(mContext).getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0);
        long nowTime = System.currentTimeMillis();
        boolean isFesh = nowTime - firstLauchTime < AD_USER_MIN_DAYS_INTERVAL;
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "isFreshUser() isFreshUser =" + isFesh);
        }
        return isFesh;
    }

    /**
     * Static field, so every caller sees the result of the most recent parse.
     */
    private void resetFreshUserType() {
        newOrOldUser = isFreshUser() ? "newUser" : "oldUser";
    }

    private String getAdPlacementConfigVersionKey(Context context) {
        return "com_config_" + Util.getVersionName(context).replace('.', '_') + ".default";
    }

    /**
     * Returns the keys in the JSONObject's own iteration order, or an empty list for null.
     */
    private ArrayList<String> getJsonKeys(JSONObject jsonObject) {
        ArrayList<String> list = new ArrayList<>();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                list.add(keys.next());
            }
        }
        return list;
    }
}
