/*
 * Loads a list of ads in priority order and hands the first ready one to an AdLoaderListener, or
 * an error once every ad in the list has reported a failure. doRequest walks the list and returns
 * an ad that is already ready, trying its cached copy first. Until it meets a ready ad, it starts
 * each ad loading, and load results come back through mBaseAdListener. With a positive delay,
 * results arriving before the delay has passed are held back, and DelayReturnRunnable later picks
 * the first ready ad in list order. Setting mIsFinish and nulling mAdLoaderListener after a
 * delivery keep later results from reaching the caller, and cancelRequest stops both paths.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

import java.util.ArrayList;

public class AdRequestReturnFirst extends BaseAdRequest {
    private Context mContext;
    private ArrayList<BaseAd> mAdsList;
    private AdLoaderListener mAdLoaderListener;
    /**
     * Minimum wait in milliseconds before a loaded ad may be returned; 0 or less returns the first
     * ready ad at once (see needDelayReturn).
     */
    private int mAdReturnDelayMills = 0;
    private AdLoadedRunnable mLoadedRunnable;
    private DelayReturnRunnable mDelayReturnRunnable;
    private String mPlacementName;
    /**
     * Each error reason is appended with a leading newline, so errors "a" then "b" give "\na\nb"
     * as the text passed to onError.
     */
    private StringBuilder mErrorBuilder = new StringBuilder();
    private boolean mIsFinish = false;
    private boolean mIsCanceled = false;
    private int mErrorReturnCount = 0;  //统计失败任务数量
    /**
     * Set by doRequest and compared with mAdReturnDelayMills in onLoaded to decide whether the
     * delay has passed.
     */
    private long mRequestStartTime = 0L;

    /**
     * One listener object is attached to every ad started by retrieveToLoadAd and is also called
     * directly for ads that were already ready; cancelRequest nulls the field, which the runnables
     * check before calling it.
     */
    private BaseAdListener mBaseAdListener = new AdListenerAdapter() {
        @Override
        public void onLoaded(BaseAd baseAd) {
            if (mIsCanceled || isFinish()) {
                return;
            }

            boolean isDelayReturn = needDelayReturn();
            boolean isTimeout = System.currentTimeMillis() - mRequestStartTime >= mAdReturnDelayMills;
            // With a 3000 ms delay, an ad loaded 1200 ms after doRequest is dropped here;
            // DelayReturnRunnable, posted for 3100 ms, then finds it ready and calls this again
            // when isTimeout is true.
            if (isDelayReturn && !isTimeout) {
                return;
            }
            // Marked finished before calling out, so any later load returns at the top instead of
            // reaching the caller.
            mIsFinish = true;
            if (mAdLoaderListener != null) {
                mAdLoaderListener.onAdLoaded(baseAd);
                //Count the show time of the returned ad
                baseAd.countShowedTime();
                mAdLoaderListener = null;
            }

        }

        @Override
        public void onAdLoadError(String adType, String errorReason) {
            mErrorBuilder.append("\n").append(errorReason);
            mErrorReturnCount++;
            // After a cancel, errors only mark the request finished and report nothing.
            if (mIsCanceled) {
                mIsFinish = true;
            } else if (mErrorReturnCount == getSubTaskCount()) {
                mIsFinish = true;
                if (mAdLoaderListener != null) {
                    mAdLoaderListener.onError(mErrorBuilder.toString());
                    mAdLoaderListener = null;
                }
                // The statistic uses the first ad's placement name, not mPlacementName.
                BaseAdRequest.sendNoAdStat(mContext, mAdsList.get(0).getPlacementName(), mAdsList);
            }
        }
    };

    public AdRequestReturnFirst(Context context, ArrayList<BaseAd> adList, AdLoaderListener adLoaderListener, int delayMills) {
        this.mContext = context;
        this.mAdsList = adList;
        this.mAdLoaderListener = adLoaderListener;
        this.mAdReturnDelayMills = delayMills;
        this.mIsFinish = false;
        this.mIsCanceled = false;
        mErrorReturnCount = 0;
    }

    /**
     * Swaps the receiver for results still to come; onLoaded will not call it once mIsFinish is
     * set.
     */
    public void resetAdLoaderListener(AdLoaderListener adLoaderListener) {
        this.mAdLoaderListener = adLoaderListener;
    }

    private boolean needDelayReturn() {
        return mAdReturnDelayMills > 0;
    }

    @Override
    public void doRequest() {
        // A null or empty list does nothing: no timer is posted and no callback is ever made.
        if (getSubTaskCount() == 0) {
            return;
        }

        mRequestStartTime = System.currentTimeMillis();
        boolean isDelayReturn = needDelayReturn();
        if (isDelayReturn) {
            mDelayReturnRunnable = new DelayReturnRunnable();
            // The extra 100 ms makes the timer fire after the delay has fully passed, so the
            // onLoaded calls it makes pass the isTimeout check.
            AdSdkManager.postDelay(mDelayReturnRunnable, mAdReturnDelayMills + 100);
        }

        // Stops at the first entry that is ready, through its cached copy or itself; entries
        // before it have been started loading and entries after it are left untouched. In delay
        // mode the ready ad is not returned here, and DelayReturnRunnable delivers it later.
        for (final BaseAd ad : mAdsList) {
            final BaseAd cacheAd = ad.getCachedAd();
            if (cacheAd != null && cacheAd.isReadyToShow()) {
                if (!isDelayReturn) {
                    returnAdToListener(cacheAd);
                    // After returning, the list entry (not its cached copy) is reloaded into its
                    // cache when isCacheShowedTimesValid is false and auto reload is on, with the
                    // current VPN flag passed on first.
                    if (!cacheAd.isCacheShowedTimesValid() && cacheAd.isAutoReload()) {
                        ad.setVpnConnected(mVpnConnected);
                        reloadToCache(ad);
                    }
                }
                return;
            }

            if (ad.isReadyToShow()) {
                if (!isDelayReturn) {
                    returnAdToListener(ad);
                    if (!ad.isCacheShowedTimesValid() && ad.isAutoReload()) {
                        ad.setVpnConnected(mVpnConnected);
                        reloadToCache(ad);
                    }
                }
                return;
            }
            retrieveToLoadAd(ad);
        }
    }

    /**
     * Native ads other than FbNativeAd reload with a direct call; FbNativeAd and all non-native
     * ads are posted through AdSdkManager.postRunnable.
     */
    private void reloadToCache(final BaseAd ad) {
        if (!(ad instanceof FbNativeAd) && ad instanceof BaseNativeAd) {
            ad.reloadToCache();
        } else {
            AdSdkManager.postRunnable(new Runnable() {
                @Override
                public void run() {
                    ad.reloadToCache();
                }
            });
        }
    }

    /**
     * HomeNativeAd results are posted with the delay from getHomeAdReturnDelayMills, and other
     * native ads are posted with none. Non-native ads go to onLoaded synchronously. Posted
     * deliveries are kept in mLoadedRunnable so cancelRequest can remove them.
     */
    private void returnAdToListener(BaseAd ad) {
        if (ad instanceof HomeNativeAd) {
            long delayMills = getHomeAdReturnDelayMills();
            mLoadedRunnable = new AdLoadedRunnable(ad);
            AdSdkManager.postDelay(mLoadedRunnable, delayMills);
        } else if (ad instanceof BaseNativeAd) {
            mLoadedRunnable = new AdLoadedRunnable(ad);
            AdSdkManager.postRunnable(mLoadedRunnable);
        } else {
            if (mBaseAdListener != null) {
                mBaseAdListener.onLoaded(ad);
            }
        }
    }

    /**
     * Copies this request's home delay, VPN flag and load scene onto the ad, then attaches
     * mBaseAdListener and reloads, using the same direct-or-posted split as reloadToCache.
     */
    private void retrieveToLoadAd(final BaseAd ad) {
        if (ad instanceof HomeNativeAd) {
            ((HomeNativeAd) ad).setHomeAdReturnDelayMills(getHomeAdReturnDelayMills());
        }
        ad.setVpnConnected(mVpnConnected);
        ad.setLoadScene(mLoadScene);
        if (ad instanceof FbNativeAd || !(ad instanceof BaseNativeAd)) {
            AdSdkManager.postRunnable(new Runnable() {
                @Override
                public void run() {
                    ad.setAdListener(mBaseAdListener);
                    ad.reload();
                }
            });
        } else {
            ad.setAdListener(mBaseAdListener);
            ad.reload();
        }
    }


    @Override
    public int getSubTaskCount() {
        return mAdsList == null ? 0 : mAdsList.size();
    }

    @Override
    public boolean hasNextSubTask() {
        // With the index fixed at 0, this is true whenever the list holds two or more ads.
        return getCurrentSubTaskIndex() < getSubTaskCount() - 1;
    }

    @Override
    protected int getCurrentSubTaskIndex() {
        return 0;
    }

    @Override
    public void setPlacementName(String placementName) {
        this.mPlacementName = placementName;
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    /**
     * Besides removing the posted runnables, nulling mBaseAdListener makes them do nothing if they
     * still run; ads already holding the listener object see mIsCanceled and report nothing.
     */
    @Override
    public void cancelRequest() {
        mIsFinish = true;
        mIsCanceled = true;
        mAdLoaderListener = null;
        mBaseAdListener = null;
        AdSdkManager.removeRunnable(mLoadedRunnable);
        AdSdkManager.removeRunnable(mDelayReturnRunnable);
    }

    /**
     * Delivers a ready ad later through onLoaded. It reads mBaseAdListener at run time, so a
     * cancel in between skips the delivery.
     */
    private class AdLoadedRunnable implements Runnable {
        private BaseAd mBaseAd;

        public AdLoadedRunnable(BaseAd ad) {
            this.mBaseAd = ad;
        }

        @Override
        public void run() {
            if (mBaseAdListener != null) {
                mBaseAdListener.onLoaded(mBaseAd);
            }
        }
    }

    /**
     * 广告合理时间到达后依然没有回调广告（在此期间各家Ad已加载出部分或全部加载出结果）
     * 回调所有已Ready的广告
     */
    private class DelayReturnRunnable implements Runnable {
        @Override
        public void run() {
            // Walks the list in priority order, each entry's ready cached copy before the entry,
            // as doRequest does. The first ready ad finishes the request, and onLoaded ignores
            // the rest.
            for (int i = 0; i < mAdsList.size(); i++) {
                final BaseAd cacheAd = mAdsList.get(i).getCachedAd();
                final BaseAd ad = cacheAd != null && cacheAd.isReadyToShow() ? cacheAd : mAdsList.get(i);
                if (!ad.isReadyToShow()) {
                    continue;
                }

                if (mBaseAdListener != null) {
                    mBaseAdListener.onLoaded(ad);
                }
            }
        }
    }
}
