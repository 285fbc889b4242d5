/*
 * Wraps a CTAdvanceNative obtained from CTService as a BaseNativeAd. load starts one request at a
 * time, guarded by the loading flag. On success, the callback stores the returned native, copies
 * its text, URLs and rating into the base fields, then reports onLoaded; on failure it reports
 * onAdLoadError. Display goes through registerViewForInteraction, which attaches the SDK layout to
 * the caller's view, can strip click handlers from all but the chosen clickable views, and wires
 * an ad-choice icon. unregisterView undoes the click wiring and drops adListener; destory also
 * resets every field and listener.
 */
package co.mellevel.lib.ad.native_ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.vo.AdsNativeVO;

import java.util.HashMap;
import java.util.List;

public class CTNativeAd extends BaseNativeAd {
    private CTAdvanceNative ctAdvanceNative;
    private String pid;
    /**
     * Set only by the success callback. isLoaded also requires the SDK object to report itself
     * loaded.
     */
    private volatile boolean loaded = false;
    private volatile boolean loading = false;
    /**
     * The view from the last registration. unregisterView uses it to find what to clear, and a
     * null value means nothing is registered.
     */
    private View adClickView;

    public CTNativeAd(Context context, String pid) {
        this.context = context;
        this.pid = pid;
        init();
    }

    /**
     * Unlike resetState, also drops the bitmap ready listeners. reload uses only resetState, so
     * those listeners survive a reload but not destory.
     */
    private void init() {
        resetState();
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
    }

    private void resetState() {
        iconBitmap = null;
        imageBitmap = null;
        loaded = false;
        loading = false;
        ctAdvanceNative = null;
    }

    @Override
    public void registerViewForInteraction(View view) {
        // Without a loaded SDK object the call is ignored, and no display stat is recorded.
        if (ctAdvanceNative != null) {
            onAdDisplayedStat(this);
            ctAdvanceNative.addADLayoutToADContainer(view);
            adClickView = view;
            addAdChoice(view);
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        if (ctAdvanceNative != null) {
            onAdDisplayedStat(this);
            ctAdvanceNative.addADLayoutToADContainer(view);
            adClickView = view;

            // Runs after the SDK layout is attached, so the stripping also covers views the layout
            // added.
            unregisterAdViewClick(view, clickableViews);
            addAdChoice(view);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addAdChoice(View adView) {
        // Layouts without the ct_ad_choice view get no ad-choice icon.
        ImageView adChoiceView = adView.findViewById(R.id.ct_ad_choice);
        if (adChoiceView != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            adChoiceView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A minimum of 16 dp each way. For example, at density 3.0 this is 48 px.
            adChoiceView.setMinimumWidth((int) (16.0f * scale));
            adChoiceView.setMinimumHeight((int) (16.0f * scale));
            adChoiceView.setImageResource(R.drawable.ic_yeahmobi);
            adChoiceView.setClickable(true);
            // Replaces any earlier touch listener. Returning false lets the touch go on to normal
            // click handling.
            adChoiceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            adChoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link is read at click time from the current SDK object. A null object or
                    // an empty link makes the click do nothing.
                    if (ctAdvanceNative != null && !TextUtils.isEmpty(ctAdvanceNative.getAdChoiceLinkUrl())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctAdvanceNative.getAdChoiceLinkUrl()));
                        // NEW_TASK is required because the stored context may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    public CTAdvanceNative getCtAdvanceNative() {
        return ctAdvanceNative;
    }

    @Override
    public void unregisterView() {
        if (adClickView != null) {
            // A null list clears every view under adClickView, including views that were left
            // clickable at registration.
            unregisterAdViewClick(adClickView, null);
            ctAdvanceNative.unRegisterAdClickArea(null);
            adClickView = null;
        }
        // adListener is dropped even when no view was registered.
        adListener = null;
    }

    @Override
    public void destory() {
        // Unregisters first, while ctAdvanceNative is still set, because init nulls it.
        unregisterView();
        init();
    }

    private void unregisterAdViewClick(View nativeView, List<View> clickableViews) {
        // Recurse into children, leaving the views in clickableViews untouched
        if (nativeView instanceof ViewGroup) {
            int childCount = ((ViewGroup) nativeView).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) nativeView).getChildAt(i);
                // Views in clickableViews are not descended into, so their whole subtrees keep
                // their handlers. Example: container holding [title, button] with clickableViews =
                // [button]: the container and title lose their click handlers, while the button
                // and its children keep theirs.
                if (clickableViews == null || clickableViews.indexOf(child) == -1) {
                    unregisterAdViewClick(child, clickableViews);
                }
            }
        }

        if (clickableViews == null || clickableViews.indexOf(nativeView) == -1) {
            nativeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            nativeView.setOnClickListener(null);
        }
    }

    @Override
    public void reload() {
        // resetState clears loading, so the guarded load below is not skipped even while a request
        // is still in flight.
        resetState();
        CTNativeAd.this.load();
    }

    @Override
    public void reloadToCache() {
        // A separate instance with the same pid; this ad's state is untouched. Only a successful
        // load reaches setCacheAd.
        CTNativeAd cacheAd = new CTNativeAd(context, pid);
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
        return "native_ct";
    }

    @Override
    public String getAdId() {
        return pid;
    }

    @Override
    public void load() {
        // A second call while a request is pending is ignored. An already loaded ad can start a
        // new request.
        if (!isLoading()) {
            loading = true;
            // The returned object is stored at once, but loaded stays false until the success
            // callback, so isLoaded remains false meanwhile.
            ctAdvanceNative = CTService.getAdvanceNative(pid, context, CTImageRatioType.RATIO_19_TO_10, new CTAdEventListener() {
                @Override
                public void onAdviewGotAdSucceed(CTNative ctNative) {
                    // -1 is passed as the duration because this class records no start time.
                    onLoadedStat(CTNativeAd.this, -1L);
                    loading = false;

                    if (ctNative == null) {
                        loaded = false;
                        if (CTNativeAd.this.adListener != null) {
                            adListener.onAdLoadError(getPlatform(), "ctNative == null");
                        }
                    } else {
                        loaded = true;
                        // The timestamp and shown-time reset happen before loadResources and
                        // onLoaded, so the listener sees fresh state.
                        mLoadedTimeStamp = System.currentTimeMillis();
                        CTNativeAd.this.resetShowedTime();
                        ctAdvanceNative = (CTAdvanceNative) ctNative;
                        loadResources();
                        if (CTNativeAd.this.adListener != null) {
                            adListener.onLoaded(CTNativeAd.this);
                        }
                    }
                }

                @Override
                public void onAdsVoGotAdSucceed(AdsNativeVO adsNativeVO) {

                }

                @Override
                public void onInterstitialLoadSucceed(CTNative ctNative) {

                }

                @Override
                public void onAdviewGotAdFail(CTNative ctNative) {
                    // The stat is recorded only when a native is supplied, but the listener is
                    // told in either case.
                    if (ctNative != null) {
                        onLoadErrorStat(CTNativeAd.this, -1);
                    }

                    loading = false;
                    loaded = false;
                    if (CTNativeAd.this.adListener != null) {
                        StringBuilder errorMsg = new StringBuilder();
                        errorMsg.append("CTNativeAd onAdviewGotAdFail(): ");
                        if (ctNative != null) {
                            errorMsg.append(ctNative.getErrorsMsg());
                        }
                        adListener.onAdLoadError(getPlatform(), errorMsg.toString());
                    }
                }

                @Override
                public void onAdviewIntoLandpage(CTNative ctNative) {

                }

                @Override
                public void onStartLandingPageFail(CTNative ctNative) {

                }

                @Override
                public void onAdviewDismissedLandpage(CTNative ctNative) {

                }

                @Override
                public void onAdviewClicked(CTNative ctNative) {
                    onClickStat(CTNativeAd.this);
                    if (CTNativeAd.this.adListener != null) {
                        CTNativeAd.this.adListener.onClick();
                    }
                }

                @Override
                public void onAdviewClosed(CTNative ctNative) {

                }

                @Override
                public void onAdviewDestroyed(CTNative ctNative) {

                }
            });

            // These stats run each time a request starts, independent of its result.
            Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", hashMap);
            Util.reportAdLoadStat(context);
        }
    }

    @Override
    public boolean show() {
        // Always false; native display goes through registerViewForInteraction instead.
        return false;
    }

    @Override
    public boolean isLoaded() {
        return loaded && ctAdvanceNative != null && ctAdvanceNative.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void loadResources() {
        adTitle = ctAdvanceNative.getTitle();
        adDescription = ctAdvanceNative.getDesc();
        callAction = ctAdvanceNative.getButtonStr();
        iconUrl = ctAdvanceNative.getIconUrl();
        imageUrl = ctAdvanceNative.getImageUrl();

        try {
            // "4.5" gives 4.5. A null or non-numeric rate makes parseFloat throw, and the rating
            // becomes 5.0.
            rating = Float.parseFloat(ctAdvanceNative.getRate());
        } catch (Exception e) {
            rating = 5.0f;
        }
    }
}
