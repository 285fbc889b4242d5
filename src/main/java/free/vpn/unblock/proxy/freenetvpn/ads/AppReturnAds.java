/*
 * Shows an "app_return" interstitial whenever an activity resumes and the app context allows it,
 * using a non-cancelable loading dialog while the ad is fetched. Each request starts the dialog
 * and a 3 s timeout message first. A cached ad is then shown after 1 s, or a new load is started
 * whose listener shows the ad. Showing an ad clears the dialog and the timeout. If the timeout
 * fires instead, it cancels the request, closes the dialog and may auto-connect the VPN when the
 * activity is MainActivity. Pauses stamp the last ad time and back out of ad activities still
 * showing a full ad.
 */
package free.vpn.unblock.proxy.freenetvpn.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.ui.HomeAdActivity;
import co.mellevel.lib.utils.StatUtil;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AdShowHelper;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;

import java.util.Locale;

public class AppReturnAds implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once by register, so the callbacks are registered with the application only once.
     */
    private static AppReturnAds instance;
    private AppContext appContext;
    /**
     * Dialog currently shown by showLoadingDialog; reset to null after an ad is shown, on timeout
     * and when MainActivity is destroyed.
     */
    private Dialog loadingDialog;
    private Handler handler;

    public static void register(Application application) {
        if (instance == null) {
            instance = new AppReturnAds();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public AppReturnAds() {
        appContext = AppContext.getInstance();
        // The Handler binds to the looper of the thread that builds this object. Message 100 is
        // the 3 s loading timeout posted by showLoadingDialog, and its obj is the requesting
        // activity.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        // Loading timed out: stop waiting for the return ad
                        handler.removeMessages(100);
                        AdLoader.cancelRequest("app_return");

                        dismissDialog(loadingDialog);
                        loadingDialog = null;

                        // The VPN auto-connect runs only on this timeout path; showAd removes
                        // message 100, so a shown ad skips it.
                        if (msg.obj != null && msg.obj instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) msg.obj;
                            AppPreferences preferences = AppPreferences.getInstance();
                            if (preferences.isConnectWhenAppStarts() && !VpnAgent.getInstance().isConnected()) {
                                mainActivity.connectVpn();
                            }
                        }
                        break;
                }
                // Returning false lets the Handler fall through to its own handleMessage, which
                // does nothing extra here.
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every activity resume, ad activities included; canShowInterstitial on the app
        // context decides whether a request starts.
        onAppReturned(activity);

        if (!(activity instanceof AdActivity)
                && !(activity instanceof HomeAdActivity)
                && !(activity instanceof AudienceNetworkActivity)) {
            // The pending flag is cleared on the first resume of a non-ad activity, so the stat is
            // sent once per flag set.
            if (appContext.isPendingAd()) {
                appContext.setPendingAd(false);
                StatUtil.sendStat(appContext, "app_0_return");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Stamped on every pause of any activity, not only ad screens.
        appContext.setLastAdTime(System.currentTimeMillis());

        if (activity instanceof AdActivity
                || activity instanceof HomeAdActivity
                || activity instanceof AudienceNetworkActivity) {
            //广告还在显示，但家里界面却要调到后台了。
            if (AdSdkManager.sFullAdShowing) {
                try {
                    // Backing out closes the ad activity; an IllegalStateException from a late
                    // back press is logged instead of crashing.
                    activity.onBackPressed();
                } catch (IllegalStateException exception) {
                    Crashlytics.logException(exception);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Closes the dialog before its MainActivity window goes away.
        if (activity instanceof MainActivity) {
            dismissDialog(loadingDialog);
            loadingDialog = null;
        }
    }

    private void onAppReturned(Activity activity) {
        if (appContext.canShowInterstitial()) {
            requestReturnAd(activity);
        }
    }

    private void requestReturnAd(Activity activity) {
        // The dialog and its 3 s timeout start before the cache lookup, so the timeout covers both
        // the cached and the loading paths.
        showLoadingDialog(activity);

        final BaseAd cachedAd = new AdLoader.AdRequestBuilder(activity)
                .setPlacementName("app_return")
                .setLoadScene("appReturn")
                .setVpnConnected(VpnAgent.getInstance().isConnected())
                .build()
                .getCachedAd();
        if (cachedAd != null) {
            // A cached ad is shown after 1 s, so the loading dialog stays up at least that long.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAd(activity, cachedAd);
                }
            }, 1000L);
            return;
        }

        AdLoader.LoadStrategy strategy = AdLoader.LoadStrategy.RETURN_FIRST;
        if ("".contains(AppUtils.getCountryCode(appContext).toUpperCase(Locale.US))) {
            strategy = AdLoader.LoadStrategy.ORDER_FIRST;
        }

        // Fresh request when nothing is cached; onAdLoaded shows the ad through the same showAd
        // path.
        new AdLoader.AdRequestBuilder(activity)
                .setPlacementName("app_return")
                .setLoadScene("appReturn")
                .setVpnConnected(VpnAgent.getInstance().isConnected())
                .setLoadStrategy(strategy)
                .setHomeReturnDelayMills(2500L)
                .setAdLoaderListener(new AdLoaderListener() {
                    @Override
                    public void onAdLoaded(BaseAd ad) {
                        showAd(activity, ad);
                    }

                    @Override
                    public void onError(String errorDesc) {
                        // Only the dialog is closed here; the field and the timeout message stay,
                        // so after 3 s the timeout still cancels and may auto-connect.
                        dismissDialog(loadingDialog);
                    }
                })
                .build()
                .load();
    }

    private void showAd(Activity activity, BaseAd ad) {
        // Native ads other than HomeFullAd open FullNativeAdActivity; every other ad goes through
        // AdShowHelper.
        if (ad instanceof BaseNativeAd && !(ad instanceof HomeFullAd)) {
            activity.startActivity(new Intent(activity, FullNativeAdActivity.class));
        } else {
            AdShowHelper.showAd(ad, true);
        }

        dismissDialog(loadingDialog);
        loadingDialog = null;
        // Dropping the timeout stops it from cancelling the request or auto-connecting after the
        // ad is up.
        handler.removeMessages(100);
    }

    private void showLoadingDialog(Activity activity) {
        loadingDialog = new Dialog(activity, R.style.AppTheme_DialogTheme);
        loadingDialog.setContentView(R.layout.dlg_loading_layout);
        // Not cancelable by back press, so only showAd, the timeout, an error or MainActivity's
        // destruction close it.
        loadingDialog.setCancelable(false);
        try {
            // A finishing activity gets no dialog, but the timeout below is still scheduled.
            if (!activity.isFinishing() && !loadingDialog.isShowing())
                loadingDialog.show();
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }

        Message msg = Message.obtain();
        msg.what = 100;
        // The activity travels with the message so the timeout can check for MainActivity.
        msg.obj = activity;
        handler.sendMessageDelayed(msg, 3000L);
    }

    private void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                // A Dialog built with a theme wraps its activity in a theme wrapper, so the base
                // context is the activity; a failed cast is caught and logged below.
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    // Dismissing on a finishing activity is skipped.
                    if (!((Activity) context).isFinishing()) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }
}
