/*
 * Runs the start-up splash: a per-second countdown, an optional native ad from one of several
 * networks, then a shrinking exit that hands control to MainActivity. onCreate requests an ad
 * asynchronously unless there is no network or the user is VIP; both of those cases set countdown
 * to 0, so the splash closes on the first tick. One Handler drives the countdown (message 1) and
 * builds the shine animation over the call-to-action (message 2). Clicking an ad halts the
 * countdown, and returning swaps in a cached ad from the same network. prepareMain runs once, when
 * an ad shows or else at dismissal.
 */
package free.vpn.unblock.proxy.freenetvpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.helper.RobotHelper;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.stat.util.ThreadPoolManager;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.ads.AppReturnAds;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;
import free.vpn.unblock.proxy.freenetvpn.view.CircleProgressbar;

public class SplashFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Root view of the splash, kept so onCreateView can return it again instead of inflating a new
     * one, and used as the parent for ad views and as the target of the exit animation.
     */
    private ViewGroup container;
    private CircleProgressbar skipProgress;
    private LinearLayout adLayout;
    private RelativeLayout adPicLayout;
    private ImageView adImage;
    private FrameLayout adChoiceLayout;
    private ImageView adIcon;
    private TextView adNameView, adDescView;
    private ContentLoadingProgressBar loadingBar;
    private TextView ctaView;
    private ImageView lightView;
    private ImageView badgeView;
    /**
     * Built lazily by handler message 2 and reused on later scheduleLightAnimation calls.
     */
    private ObjectAnimator lightAnimator;

    /**
     * Remaining ticks before dismissal. The first tick comes 3 s after the view is created and the
     * rest follow every 1 s. With 3, the ticks run 3→2, 2→1, 1→0 at 3, 4 and 5 s, and the 6 s tick
     * dismisses. With 0, dismissal happens at 3 s.
     */
    private int countdown = 3;
    /**
     * Set by prepareMain so the exit animation does not run it a second time.
     */
    private boolean adShown;
    /**
     * True from an ad click until the next non-Admob ad is shown; it makes the shine repeat
     * forever and makes the exit reset the ad layout.
     */
    private boolean adClicked;
    /**
     * Layout params of the inflated ad layout, reused whenever an ad view is re-added to the
     * container.
     */
    private ViewGroup.LayoutParams layoutParams;
    private long startTime;
    /**
     * Network of the last clicked ad, used to restrict the cached-ad lookup in loadCachedAd.
     */
    private String platform;
    /**
     * Last non-null ad passed to showAd's branches; bindAdContent unregisters it before
     * registering the next one.
     */
    private BaseNativeAd nativeAd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        if (!AppUtils.isNetworkConnected(context)) {
            StatUtil.sendStat(context, "vpn_0_network_not_available");
            countdown = 0;

        } else if (VpnData.isVipUser()) {
            countdown = 0;

        } else {
            AdLoader adLoader = new AdLoader.AdRequestBuilder(context).setPlacementName("splash")
                    .setAdLoaderListener(new AdLoaderListener() {
                        @Override
                        public void onAdLoaded(BaseAd baseAd) {
                            // An ad that arrives after the countdown has reached 0 is ignored, so
                            // a late load cannot appear on a splash that is closing.
                            if (countdown > 0) {
                                showAd((BaseNativeAd) baseAd);
                                prepareMain();
                            }
                        }

                        @Override
                        public void onError(String error) {

                        }
                    }).build();
            adLoader.loadAdAsync();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a second call this returns the container stored by onViewCreated rather than
        // inflating a fresh layout.
        return this.container != null ? this.container : inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (ViewGroup) view;
        skipProgress = view.findViewById(R.id.splash_skip_progress);
        adLayout = view.findViewById(R.id.layoutAd);
        adPicLayout = view.findViewById(R.id.layoutAdPic);
        adImage = view.findViewById(R.id.splash_ad_content_iv);
        adChoiceLayout = view.findViewById(R.id.adChoiceLayout);
        adIcon = view.findViewById(R.id.ad_app_icon);
        adNameView = view.findViewById(R.id.ad_app_name_tv);
        adDescView = view.findViewById(R.id.ad_app_desc_tv);
        loadingBar = view.findViewById(R.id.progressForwarding);
        ctaView = view.findViewById(R.id.ad_call_to_action);
        lightView = view.findViewById(R.id.light_iv);
        badgeView = view.findViewById(R.id.splash_ad_badge_iv);

        skipProgress.setOnClickListener(this);

        // The first countdown tick comes after 3000 ms; each later tick comes after 1000 ms.
        handler.sendEmptyMessageDelayed(1, 3000);
        ((MainActivity) context).lockDrawer();
        // Start of the 4-second window in which a first ad still gets a single shine pass.
        startTime = System.currentTimeMillis();
        layoutParams = adLayout.getLayoutParams();
    }

    private void prepareMain() {
        adShown = true;

        setupVpnAgent();
        // Servers are re-checked only when RobotHelper asks for it and the last partial ping is
        // more than 600000 ms (10 minutes) old.
        if (RobotHelper.needCheckServers() && System.currentTimeMillis() - VpnSharePref.getInstance().getPartPingServerTime() > 1000 * 60 * 10) {
            ThreadPoolManager.getInstance().addTask(new CheckServerThread(context));
        }
    }

    public void setupVpnAgent() {
        AppContext appContext = AppContext.getInstance();
        // Gives the VPN agent the app name and a PendingIntent that reopens MainActivity in a new
        // task. FLAG_IMMUTABLE is needed because newer Android versions reject PendingIntents that
        // declare no mutability.
        AppReturnAds.register(appContext);
        VpnAgent instance = VpnAgent.getInstance();
        Intent configIntent = new Intent(appContext, MainActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.setVpnName(appContext.getString(R.string.app_name));
        instance.setConfigIntent(PendingIntent.getActivity(appContext, 0, configIntent, PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back after an ad click shows a cached ad from the clicked ad's network in place
        // of the one that was clicked.
        if (adClicked) {
            loadCachedAd();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick or shine build so neither touches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        cancelLightAnimation();
        // A splash ad that arrives later must not reach this fragment's views or its old activity.
        AdLoader.cancelRequest("splash");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.splash_skip_progress) {
            // Removes the pending tick first; otherwise a later tick could call dismissSplash a
            // second time.
            handler.removeMessages(1);
            skipProgress.stopProgress();
            dismissSplash();
        }
    }

    private void showAd(BaseNativeAd baseAd) {
        if (baseAd != null) {
            adChoiceLayout.removeAllViews();
            // Admob ads render themselves into adLayout. This branch neither resets adClicked nor
            // hands the ad to MainActivity.
            if (baseAd instanceof AdmobAdvancedNativeAd) {
                ((AdmobAdvancedNativeAd) baseAd).displayAdView(adLayout);
                adLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                ctaView.setVisibility(View.VISIBLE);

                baseAd.setAdListener(adListener);
                nativeAd = baseAd;

            } else {
                attachAdView(baseAd);
                // The picture area is hidden only when the ad has neither a bitmap nor an image
                // URL.
                if (baseAd.imageBitmap == null && TextUtils.isEmpty(baseAd.imageUrl)) {
                    adPicLayout.setVisibility(View.GONE);
                } else {
                    adPicLayout.setVisibility(View.VISIBLE);
                }
                // bindAdContent runs while nativeAd still holds the previous ad, so it unregisters
                // that ad before nativeAd is replaced. adClicked is still true here after a click,
                // which makes the shine repeat forever.
                bindAdContent(baseAd);

                adClicked = false;
                nativeAd = baseAd;
                baseAd.setAdListener(adListener);

                MainActivity activity = (MainActivity) context;
                // MainActivity keeps this ad while the splash is up; the exit animation clears it
                // back to null.
                activity.setSplashAd(baseAd);
            }
        }
    }

    private void attachAdView(BaseNativeAd baseAd) {
        if (baseAd instanceof CTNativeAd) {
            CTNativeAd ctAd = (CTNativeAd) baseAd;

            removeOtherViews();

            View ctAdvanceNative = ctAd.getCtAdvanceNative();
            // The CT view gets a fixed id when it has none. Without an id, removeOtherViews would
            // treat it like any other child.
            if (ctAdvanceNative.getId() == View.NO_ID) {
                ctAdvanceNative.setId(R.id.splash_ct_ad_layout);
            }
            // A view can have only one parent, and addView throws IllegalStateException if the
            // view is still attached elsewhere.
            if (ctAdvanceNative.getParent() != null) {
                ((ViewGroup) ctAdvanceNative.getParent()).removeView(ctAdvanceNative);
            }
            container.addView(ctAdvanceNative, layoutParams);

            // Adds an empty ImageView with a known id to the choice area for the CT ad.
            ImageView adChoiceIv = new ImageView(context);
            adChoiceIv.setId(R.id.ct_ad_choice);
            adChoiceLayout.addView(adChoiceIv);

        } else {
            if (baseAd instanceof FbNativeAd) {
                FbNativeAd fbAd = (FbNativeAd) baseAd;
                NativeAd fbNativeAd = fbAd.getFbNativeAd();
                if (fbNativeAd != null) {
                    AdChoicesView choicesView = new AdChoicesView(context, fbNativeAd, true);
                    adChoiceLayout.addView(choicesView);
                }
            }

            int adIndex = container.indexOfChild(adLayout);
            // adLayout can be missing because an earlier CT ad removed it through
            // removeOtherViews. In that case the CT view is cleared and adLayout is put back with
            // its saved params.
            if (adIndex == -1) {
                removeOtherViews();
                container.addView(adLayout, layoutParams);
            }
        }
    }

    private void removeOtherViews() {
        int childCount = container.getChildCount();
        // Each removal shifts the indices, so the method restarts from index 0. It stops when only
        // the skip ring and the spread image remain. For example, children [skip, ad, spread] lose
        // "ad" and the retry finds nothing to remove.
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            int id = child.getId();
            if (id != R.id.splash_skip_progress && id != R.id.splash_spread_iv) {
                container.removeViewAt(i);
                // 递归调用，删除剩余子 view
                removeOtherViews();
                break;
            }
        }
    }

    private void bindAdContent(BaseNativeAd baseAd) {
        if (adClicked) {
            // After a click the shine loops forever. Otherwise it runs once, and only if the ad
            // arrives within 4000 ms of onViewCreated.
            scheduleLightAnimation(200, ValueAnimator.INFINITE);
        } else if ((System.currentTimeMillis() - startTime) < 4000) {
            scheduleLightAnimation(200, 0);
        }

        if (context.getResources().getBoolean(R.bool.ad_is_right_to_left)) {
            badgeView.setImageResource(R.drawable.ic_ad_badge_rtl);
        } else {
            badgeView.setImageResource(R.drawable.ic_ad_badge);
        }

        // The tag marks that the 200 ms fade-in has already played. The exit animation clears it
        // after a click so the next ad fades in again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, "alpha", 0f, 1f);
            animator.setDuration(200);
            animator.start();
        }
        adLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        ctaView.setVisibility(View.VISIBLE);

        adNameView.setText(baseAd.adTitle);
        if (!TextUtils.isEmpty(baseAd.adDescription)) {
            adDescView.setText(baseAd.adDescription);
        } else {
            adDescView.setText("");
        }

        ctaView.setText(baseAd.callAction);

        // load ad icon
        ImageAgent.displayImage(context, baseAd.iconUrl, adIcon, R.drawable.ad_load_icon);
        ImageAgent.displayImageResult(context, baseAd.imageUrl, adImage);

        adLayout.setOnClickListener(null);
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        // Facebook ads register only the call-to-action view for clicks; every other network
        // registers the whole ad layout.
        if (baseAd instanceof FbNativeAd) {
            baseAd.registerViewForInteraction(ctaView);
        } else {
            baseAd.registerViewForInteraction(adLayout);
        }
    }

    public void dismissSplash() {
        // Removes only messages with what 0; the countdown's message 1 is cleared by the skip
        // click, and the last tick is the one that calls this method.
        handler.removeMessages(0);

        if (container != null) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(container, "scaleX", 1, 0.1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(container, "scaleY", 1, 0);
            scaleXAnimator.setDuration(300);
            scaleYAnimator.setDuration(300);

            // Height is divided as an int before the float conversion. For example, 1000 px gives
            // 166, not 166.67.
            float spread = container.getHeight() / 6;
            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(container, "translationY", 0, spread);
            translateAnimator.setDuration(300);
            // With the 100 ms delay, the slide finishes at 400 ms while scale and alpha finish at
            // 300 ms. onAnimationEnd fires after the slide.
            translateAnimator.setStartDelay(100);

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(container, "alpha", 1f, 0.3f);
            alphaAnimator.setDuration(300);

            AnimatorSet splashAnimatorSet = new AnimatorSet();
            splashAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    container.setVisibility(View.INVISIBLE);
                    if (adClicked) {
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }
                    // When no ad was shown, prepareMain runs here, so the VPN agent is set up on
                    // every path out of the splash.
                    if (!adShown) {
                        handler.removeMessages(3);
                        prepareMain();
                    }

                    if (context != null) {
                        MainActivity activity = (MainActivity) context;
                        activity.unlockDrawer();
                        activity.autoConnectOrShowAd();
                        activity.removeSplashFragment();
                        activity.setSplashAd(null);
                    }
                }
            });

            splashAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, translateAnimator);
            splashAnimatorSet.start();
        }
    }

    public void loadCachedAd() {
        // Resets the skip ring because this runs after the countdown was halted by a click.
        skipProgress.setProgress(0);
        AdLoader adLoader = new AdLoader.AdRequestBuilder(context)
                .setPlacementName("splash")
                .setIncludedPlatforms(platform)
                .build();
        BaseAd baseAd = adLoader.getCachedAd();
        if (baseAd != null) {
            showAd((BaseNativeAd) baseAd);
        }
    }

    private void scheduleLightAnimation(long delayMillis, int repeatCount) {
        // The first call builds the animator on the handler after the delay. Later calls restart
        // the existing animator immediately with the new repeat count.
        if (lightAnimator == null) {
            Message message = Message.obtain();
            message.what = 2;
            message.arg1 = repeatCount;
            handler.sendMessageDelayed(message, delayMillis);
        } else {
            startLightAnimation(repeatCount);
        }
    }

    private void startLightAnimation(int repeatCount) {
        // Cancelling first lets the new repeat count take effect from a fresh start.
        if (lightAnimator.isRunning() || lightAnimator.isStarted()) {
            lightAnimator.cancel();
        }
        lightAnimator.setRepeatMode(ValueAnimator.RESTART);
        lightAnimator.setRepeatCount(repeatCount);
        lightAnimator.start();
    }

    private void cancelLightAnimation() {
        if (lightAnimator != null && (lightAnimator.isStarted() || lightAnimator.isRunning())) {
            lightAnimator.cancel();
        }
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The skip ring appears on the first tick and fills over 3000 ms. In the
                    // default case that is the three ticks before the dismissing tick.
                    if (skipProgress.getVisibility() != View.VISIBLE) {
                        skipProgress.setVisibility(View.VISIBLE);
                        skipProgress.startProgress(100, 3000);
                    }
                    if (countdown > 0) {
                        countdown--;
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        dismissSplash();
                        AdLoader.cancelRequest("splash");
                    }
                    break;

                case 2:
                    // For Arabic the shine runs right to left. With a 40 px light and a 300 px
                    // button, it moves from 40 to -340, and in other languages from -40 to 340.
                    if ("ar".equals(AppUtils.getLanguage(context))) {
                        lightAnimator = ObjectAnimator.ofFloat(
                                lightView,
                                View.TRANSLATION_X,
                                new float[]{
                                        lightView.getWidth(),
                                        -(ctaView.getWidth() + lightView.getWidth())});
                    } else {
                        lightAnimator = ObjectAnimator.ofFloat(
                                lightView,
                                View.TRANSLATION_X,
                                new float[]{
                                        -lightView.getWidth(),
                                        ctaView.getWidth() + lightView.getWidth()});
                    }
                    lightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    // One pass lasts 2500 ms; repeatCount 0 means a single pass.
                    lightAnimator.setDuration(2500);
                    lightAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            lightView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            lightView.setVisibility(View.INVISIBLE);
                        }
                    });
                    startLightAnimation(msg.arg1);
                    break;
            }

            // Returning false lets Handler.handleMessage run afterwards, which does nothing in a
            // plain Handler.
            return false;
        }
    });

    /**
     * On ad click the countdown halts so the splash stays while the user is away, with the skip
     * ring shown even before the first tick so the user can leave it. The loading bar replaces the
     * button, the ad reloads, and its platform is kept for loadCachedAd.
     */
    private BaseAdListener adListener = new AdListenerAdapter() {
        @Override
        public void onClick() {
            handler.removeMessages(1);
            skipProgress.setVisibility(View.VISIBLE);
            skipProgress.stopProgress();

            adClicked = true;
            loadingBar.setVisibility(View.VISIBLE);
            ctaView.setVisibility(View.INVISIBLE);

            cancelLightAnimation();

            nativeAd.reload();
            platform = nativeAd.getPlatform();
        }
    };
}
