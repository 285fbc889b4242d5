/*
 * Shared string keys and values for the ad code: preference file and keys, remote config names,
 * JSON field names, ad type identifiers, SDK parameter keys, show-state suffixes, a stat interval
 * and the bundle extra for placements. These strings are matched against stored or served data, so
 * renaming a value stops older stored data from being found.
 */
package co.mellevel.lib.ad.base;

public class AdConstant {
    /**
     * Name of the SharedPreferences file that holds the preference keys below.
     */
    public static final String PREF_AD_FILE_NAME = "ad.prefs";
    public static final String PREF_KEY_LAST_HOME_AD_LOADED = "last_home_ad_loaded";
    public static final String PREF_HOME_AD_SHOW_TIME = "pref_home_ad_show_time";


    /**
     * Name of the remote JSON resource for home-ad configuration.
     */
    public static final String REMOTE_KEY_HOME_AD_CONFIG = "home_ad_config.json";

    /**
     * remote key of ad configuration
     */
    public static final String REMOTE_KEY_AD_CONFIG = "com_config.default";

    /**
     * Field names that split a config entry into its ad type and its settings.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_CONFIG = "config";

    /**
     * Field names for per-ad settings: switch, ids, show and cache limits, ratios, reload and
     * return delay.
     */
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_ID = "id";
    public static final String KEY_MIX_ID = "mix_id";
    public static final String KEY_MIX_FRESH_ID = "mix_fresh_id";
    public static final String KEY_FRESH_ID = "fresh_id";
    public static final String KEY_CACHE_SHOW_TIMES = "cache_show_times";
    public static final String KEY_SHOW_TIMES = "show_times";
    public static final String KEY_CACHE_MINUTE = "cache_minute";

    public static final String KEY_MIX_RATIO = "mix_ratio";
    public static final String KEY_RATIO = "ratio";
    public static final String KEY_AUTO_RELOAD = "auto_reload";
    public static final String KEY_RETURN_AD_DELAY_MILLS = "return_delay_mills";


    public static final String KEY_USE_TRACK_URL = "use_track_url";

    /**
     * Keys for Facebook ids, the home ad and the placement name inside config data.
     */
    public static final String KEY_DU_FB_IDS = "fbids";
    public static final String KEY_HOME_AD = "home_ad";
    public static final String KEY_AD_PLACEMENT = "ad_placement";

    /**
     * Keys for the ad action and for size fields.
     */
    public static final String KEY_AD_ACTION = "action";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    /**
     * Key for id configuration. The next key holds ids that vary by country.
     */
    public static final String KEY_AD_ID_CONFIG = "id_config";
    // common
    public static final String KEY_AD_ID_COUNTRY_CONFIG = "ad_id_country_config";
    /**
     * Keys for fields that describe ad content: package, images and icons, text, layout, rating,
     * click and download.
     */
    public static final String KEY_APP_PKG_NAME = "app_pkg_name";
    public static final String KEY_AD_IMAGE_URL = "image_url";
    public static final String KEY_AD_ICON_URL = "icon_url";
    public static final String KEY_AD_IMAGE_NAME = "image_name";
    public static final String KEY_AD_ICON_NAME = "icon_name";
    public static final String KEY_AD_DESC = "ad_desc";
    public static final String KEY_AD_LAYOUT_TYPE = "layout_type";
    public static final String KEY_AD_RATING = "rating";
    public static final String KEY_AD_NAME = "ad_name";
    public static final String KEY_AD_CLICK = "ad_click";
    public static final String KEY_AD_DOWNLOAD = "download";

    public static final String HOME_AD_DAILY_LAST_PROMO_TIME = "home_ad_daily_last_promo_time";

    // ad types
    public static final String TYPE_NATIVE_CT = "native_ct";
    /**
     * Ad type identifiers matched against the "type" field. Each names an ad format and network.
     */
    public static final String TYPE_NATIVE_DU = "native_du";
    public static final String TYPE_NATIVE_FB = "native_fb";
    public static final String TYPE_NATIVE_ADMOB = "native_admob";
    public static final String TYPE_NATIVE_ADVANCED_ADMOB = "native_advanced_admob";
    public static final String TYPE_NATIVE_MOPUB = "";

    /**
     * Identifiers for full-screen ad types.
     */
    public static final String TYPE_FULL_FB = "full_fb";
    public static final String TYPE_FULL_APPLOVIN = "";
    public static final String TYPE_FULL_ADMOB = "full_admob";
    public static final String TYPE_FULL_ADMOB_CACHE = "full_admob_cache";

    public static final String TYPE_FULL_HOME = "";
    /**
     * Type identifier for the native home ad.
     */
    public static final String TYPE_NATIVE_HOME = "native_home";

    // params
    public static final String CT_NATIVE_SLOT_ID = "ct_native_slot_id";
    /**
     * Keys for SDK parameters read from configuration.
     */
    public static final String MOB_VISTA_APP_WALL_UNIT_ID = "mob_vista_app_wall_unit_id";
    public static final String MOB_VISTA_APP_ID = "mob_vista_app_id";
    public static final String MOB_VISTA_API_KEY = "mob_vista_api_key";
    public static final String MOB_VISTA_FACEBOOK_ID = "mob_vista_facebook_id";

    // home ad daily promotion json file
    public static final String HOME_AD_DAILY_PROMO_CONFIG = "home_ad_daily_promo_config.json";

    /**
     * Suffixes that mark whether an ad was shown.
     */
    public static final String CONSTANT_NO_AD_SHOW = "_no_ad_show";
    public static final String CONSTANT_AD_SHOW = "_ad_show";

    public static final String KEY_AD_CONTENT_ID = "content_id";

    /**
     * 20 * 1000 = 20,000 ms, that is 20 seconds. The long suffix keeps the value a long.
     */
    public static final long AD_STAT_INTERVAL = 20 * 1000L;

    //广告展示的统一使用的key
    public static final String BUNDLE_EXTRA_AD_PLACEMENT_KEY = "ad_placement";
}
