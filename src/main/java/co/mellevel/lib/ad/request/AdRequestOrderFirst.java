/*
 * Loads a placement's ads one at a time in list order and reports the first success to an
 * AdLoaderListener. Each step first uses a ready cached copy or an ad that is already ready;
 * otherwise it starts a reload and arms a 50-second timeout. The shared mBaseAdListener moves to
 * the next index on an error or timeout from the current platform. It reports either the loaded ad
 * or the collected error messages once, then clears the listener. The mIsFinish and mIsCanceled
 * flags stop all further work.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

import java.util.ArrayList;

public class AdRequestOrderFirst extends BaseAdRequest {
    private ArrayList<BaseAd> mAdsList;
    /**
     * Every error message is appended after a newline, even ones later ignored; the full text is
     * reported only when the last ad fails.
     */
    private StringBuilder mErrorBuilder = new StringBuilder();
    private AdLoaderListener mAdLoaderListener;
    private Context mContext;
    /**
     * Stays -1 until doRequest sets it to 0.
     */
    private int mCurIndex = -1;
    private String mPlacementName;
    private boolean mIsFinish = false;
    private boolean mIsCanceled = false;
    /**
     * 50 * 1000 ms = 50 seconds for each attempt that starts a reload.
     */
    private final long REQUEST_TIMEOUT_INTERVAL = 50 * 1000;
    /**
     * The platform being tried now; errors tagged with any other platform do not move to the next
     * ad. For example, while index 1 "fb" is loading, a late "admob" error from index 0 is
     * recorded but ignored.
     */
    private String mLastAdType = "";

    public AdRequestOrderFirst(Context context, ArrayList<BaseAd> adsList, AdLoaderListener listener, int returnDelayMills) {
        this.mContext = context;
        mAdsList = adsList;
        mAdLoaderListener = listener;

        mIsFinish = false;
        mIsCanceled = false;
    }

    @Override
    public void resetAdLoaderListener(AdLoaderListener listener) {
        mAdLoaderListener = listener;
    }

    @Override
    public void doRequest() {
        // With an empty or null list nothing runs, no callback is made, and the request never
        // reports finished.
        if (getSubTaskCount() == 0) return;
        mCurIndex = 0;
        AdSdkManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                retrieveToLoadAd();
            }
        });
    }

    private void retrieveToLoadAd() {
        int currentIndex = getCurrentSubTaskIndex();
        BaseAd baseAd = mAdsList.get(currentIndex);
        mLastAdType = baseAd.getPlatform();

        BaseAd cachedAd = baseAd.getCachedAd();
        // A ready ad goes through the same listener, so the finish, show count and listener
        // clearing all apply, and no timeout is armed.
        if (cachedAd != null && cachedAd.isReadyToShow()) {
            mBaseAdListener.onLoaded(cachedAd);

            // After reporting, the owning ad is reloaded to refill its cache if the shown count is
            // no longer valid.
            if (!cachedAd.isCacheShowedTimesValid()) {
                if (cachedAd.isAutoReload()) {
                    baseAd.setVpnConnected(mVpnConnected);
                    baseAd.reloadToCache();
                }
            }
            return;
        }

        if (baseAd.isReadyToShow()) {
            mBaseAdListener.onLoaded(baseAd);

            if (!baseAd.isCacheShowedTimesValid()) {
                if (baseAd.isAutoReload()) {
                    baseAd.setVpnConnected(mVpnConnected);
                    baseAd.reloadToCache();
                }
            }
            return;
        }

        if (baseAd instanceof HomeNativeAd) {
            ((HomeNativeAd) baseAd).setHomeAdReturnDelayMills(-1);
        }
        // The listener is attached before reload so that any callback from this attempt reaches
        // it.
        baseAd.setAdListener(mBaseAdListener);
        baseAd.setVpnConnected(mVpnConnected);
        baseAd.setLoadScene(mLoadScene);
        baseAd.reload();

        // The timeout reports an error with mLastAdType, so it passes the platform check in
        // onAdLoadError.
        AdSdkManager.postDelay(mTimeoutRunnable, REQUEST_TIMEOUT_INTERVAL);
    }

    @Override
    public int getSubTaskCount() {
        return mAdsList == null ? 0 : mAdsList.size();
    }

    @Override
    public boolean hasNextSubTask() {
        // Example with 3 ads: index 1 gives 1 < 2, so there is a next ad; index 2 gives false.
        return !mIsFinish && !mIsCanceled && getCurrentSubTaskIndex() < getSubTaskCount() - 1;
    }

    @Override
    public int getCurrentSubTaskIndex() {
        return mCurIndex;
    }

    @Override
    public void setPlacementName(String name) {
        mPlacementName = name;
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    @Override
    public void cancelRequest() {
        // Setting mIsFinish as well lets AdLoader's isFinish checks treat a cancelled request as
        // done.
        mIsFinish = true;
        mIsCanceled = true;
    }

    private BaseAdListener mBaseAdListener = new AdListenerAdapter() {
        @Override
        public void onLoaded(BaseAd ad) {
            // The pending timeout is removed before the cancel and finish checks, so it is cleared
            // even when the result is ignored.
            AdSdkManager.removeRunnable(mTimeoutRunnable);

            if (mIsCanceled) return;
            if (isFinish()) return;
            if (mAdLoaderListener != null) {
                mAdLoaderListener.onAdLoaded(ad);
                // The show is counted after handing the ad over, and clearing the listener ensures
                // onAdLoaded is sent at most once.
                ad.countShowedTime();
                mAdLoaderListener = null;
            }
            mIsFinish = true;
        }

        @Override
        public void onAdLoadError(String adType, String errorMessage) {
            // Recorded before any check, so errors from cancelled or stale attempts still end up
            // in the report.
            mErrorBuilder.append("\n").append(errorMessage);

            if (mIsCanceled) return;
            if (isFinish()) return;
            if (!TextUtils.equals(mLastAdType, adType)) return;
            AdSdkManager.removeRunnable(mTimeoutRunnable);

            // Advances synchronously on the thread that delivered the error.
            if (hasNextSubTask()) {
                mCurIndex++;
                retrieveToLoadAd();
                return;
            }
            // With no ads left, the no-ad stat is sent for the whole list before the error is
            // reported.
            sendNoAdStat(mContext, mPlacementName, mAdsList);

            mIsFinish = true;
            if (mAdLoaderListener != null) {
                mAdLoaderListener.onError(mErrorBuilder.toString());
                mAdLoaderListener = null;
            }
        }
    };

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A timeout is handled as a load error from the current platform with the message
            // "timeout".
            mBaseAdListener.onAdLoadError(mLastAdType, "timeout");
        }
    };
}
