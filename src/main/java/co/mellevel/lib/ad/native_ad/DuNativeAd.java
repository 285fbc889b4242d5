/*
 * Adapts com.duapps.ad.DuNativeAd to BaseNativeAd. init builds the SDK object and attaches
 * duAdListener. load asks the SDK object for an ad, and the listener's onAdLoaded copies title,
 * description, call to action, URLs and rating into the base fields before telling adListener.
 * Errors and clicks reach adListener once, after which it is dropped. reload detaches the old SDK
 * object and builds a fresh one; unregisterView and destory tear down view binding and the SDK
 * object.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Native ad backed by the duapps SDK, built in init() with a cache size of 1. If construction
 * throws, duNativeAd is null, also after a reload that dropped an older one, and the null checks
 * elsewhere skip the work.
 */
public class DuNativeAd extends BaseNativeAd {
    private static final int DU_AD_CACHE_SIZE = 1;
    /**
     * Set only after the SDK load call returns, and cleared by the error and loaded callbacks or
     * by an exception in load.
     */
    private volatile boolean loading = false;
    private com.duapps.ad.DuNativeAd duNativeAd;
    private int pid;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private JSONArray fbidArray;

    public DuNativeAd(Context context, int pid) {
        this.context = context;
        this.pid = pid;
        init();
    }

    private void init() {
        try {
            // Clears the base image flags and bitmaps so a rebuilt ad starts without the previous
            // ad's images.
            resetImageState();
            iconBitmap = null;
            imageBitmap = null;
            iconBitmapReadyListener = null;
            imageBitmapReadyListener = null;
            duNativeAd = new com.duapps.ad.DuNativeAd(context, pid, DU_AD_CACHE_SIZE);
            // duAdListener is an instance field initializer, so it is already non-null when the
            // constructor calls init.
            duNativeAd.setMobulaAdListener(duAdListener);
        } catch (Exception e) {
            duNativeAd = null;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    private DuAdListener duAdListener = new DuAdListener() {
        @Override
        public void onError(com.duapps.ad.DuNativeAd duAdObj, AdError duAdError) {
            onLoadErrorStat(DuNativeAd.this, duAdError.getErrorCode());
            loading = false;
            if (adListener != null) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("DuNativeAd onError(): ");
                errorMsg.append(duAdError.getErrorMessage()).append(" error_code: " + duAdError.getErrorCode());
                adListener.onAdLoadError(getPlatform(), errorMsg.toString());
                // Cleared after one report, so later callbacks from the SDK object no longer reach
                // this listener.
                adListener = null;
            }
        }

        @Override
        public void onAdLoaded(com.duapps.ad.DuNativeAd duAdObj) {
            // Duration since load: a start at 1000 ms and a callback at 1800 ms records 800.
            onLoadedStat(DuNativeAd.this, System.currentTimeMillis() - startLoadTimeStamp);

            loading = false;
            // Drops bitmaps from an earlier ad so stale images aren't shown with the new text.
            iconBitmap = null;
            imageBitmap = null;
            mLoadedTimeStamp = System.currentTimeMillis();
            resetShowedTime();
            loadResources();
            if (adListener != null) {
                adListener.onLoaded(DuNativeAd.this);
            }
        }

        @Override
        public void onClick(com.duapps.ad.DuNativeAd duAdObj) {
            onClickStat(DuNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
                // Only the first click reaches adListener; later clicks record the stat alone.
                adListener = null;
            }
        }
    };

    public void setFbidArray(JSONArray fbidArray) {
        this.fbidArray = fbidArray;
    }

    public JSONArray getFbidArray() {
        return fbidArray;
    }

    @Override
    public String getPlatform() {
        return "native_du";
    }

    @Override
    public String getAdId() {
        // The int pid as text, for example 12345 gives "12345".
        return String.valueOf(pid);
    }

    @Override
    public void registerViewForInteraction(View view) {
        if (duNativeAd != null) {
            onAdDisplayedStat(this);
            duNativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (duNativeAd != null) {
            onAdDisplayedStat(this);
            duNativeAd.registerViewForInteraction(view, clickableViews);
        }
    }

    @Override
    public void load() {
        try {
            // With no SDK object the call does nothing: there is no callback and loading stays
            // false.
            if (duNativeAd != null) {
                duNativeAd.load();
                startLoadTimeStamp = System.currentTimeMillis();
                loading = true;

                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", hashMap);
                Util.reportAdLoadStat(context);
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Reflects only the SDK object's own state, not this class's loading flag.
        return duNativeAd != null && duNativeAd.isAdLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void loadResources() {
        if (duNativeAd != null) {
            adTitle = duNativeAd.getTitle();
            adDescription = duNativeAd.getShortDesc();
            callAction = duNativeAd.getCallToAction();
            iconUrl = duNativeAd.getIconUrl();
            imageUrl = duNativeAd.getImageUrl();
            rating = duNativeAd.getRatings();
        }
    }

    @Override
    public void unregisterView() {
        if (duNativeAd != null) {
            // Cleared first, so no callback can reach the listener during teardown.
            adListener = null;

            duNativeAd.registerViewForInteraction(null);
            duNativeAd.unregisterView();
            // Clear the SDK object's internal field "f" through reflection
            try {
                Field internalListenerField = duNativeAd.getClass().getDeclaredField("f");
                internalListenerField.setAccessible(true);
                internalListenerField.set(duNativeAd, null);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void destory() {
        unregisterView();
        if (duNativeAd != null) {
            duNativeAd.destory();
        }
        // Nulled even if it was already null, so every later call takes the null-check path.
        duNativeAd = null;
    }

    @Override
    public void reload() {
        if (duNativeAd != null) {
            // Detaches the old SDK object from this ad's listener before init replaces it.
            duNativeAd.unregisterView();
            duNativeAd.setMobulaAdListener(null);
        }

        init();
        load();
    }

    @Override
    public void reloadToCache() {
        DuNativeAd cacheAd = new DuNativeAd(context, pid);
        cacheAd.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }
        });
        cacheAd.load();
    }

    public float getInctRank() {
        // Returns 0 when no SDK object exists.
        return duNativeAd != null ? duNativeAd.getInctRank() : 0;
    }

}
