/*
 * Helper for the main activity that bundles its ad, dialog and menu logic. It reads shared ad
 * state from AppContext (pending flag, last ad time), stored values from AppPreferences and
 * connection state from VpnAgent, so those singletons must exist before construction. The app wall
 * follows a fixed sequence: preloadWall preloads and then calls loadWall, loadWall builds the wall
 * handler and loads it on a pool thread running its own Looper, and releaseWall releases the
 * handler and quits that Looper. The connected full-screen ad, on close, shows a short leaving
 * dialog, queues an app-return ad and finishes the activity.
 */
package free.vpn.unblock.proxy.freenetvpn.b;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.GsonUtil;
import co.mellevel.lib.stat.util.StatCommonUtil;
import co.mellevel.lib.stat.util.ThreadPoolManager;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.utils.VipUtil;

import com.crashlytics.android.Crashlytics;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipWelcomeActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;
import free.vpn.unblock.proxy.freenetvpn.model.CheckUpdateModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainHelper {
    private AppContext appContext;
    private VpnAgent vpnAgent;
    private AppPreferences prefs;
    private boolean wallLoaded;
    private MvWallHandler wallHandler;
    /**
     * volatile because it is written on the pool thread in loadWall and read on the caller's
     * thread in releaseWall.
     */
    private volatile Looper wallLooper;
    /**
     * new Handler() binds to the Looper of the constructing thread. exitWithDelay posts to it, so
     * this object must be built on a thread that has a Looper, such as the UI thread.
     */
    private Handler handler = new Handler();

    public MainHelper() {
        appContext = AppContext.getInstance();
        vpnAgent = VpnAgent.getInstance();
        prefs = AppPreferences.getInstance();
    }


    /**
     * Sends the launch stat when lastAdTime is still 0, or when a return ad is pending and more
     * than 30000 ms have passed since the last ad. Example: pending, with the last ad 10 s ago,
     * sends nothing.
     */
    public void sendLaunchStat() {
        long lastTime = appContext.getLastAdTime();
        if (lastTime == 0) {
            StatUtil.sendStat(appContext, "vpn_0_launch");
        } else if (appContext.isPendingAd() && System.currentTimeMillis() - lastTime > 30000) {
            StatUtil.sendStat(appContext, "vpn_0_launch");
        }
    }

    /**
     * Non-VIP only. Images are preloaded only while the VPN is connected. loadWall runs only if an
     * earlier load has not already finished.
     */
    public void preloadWall(ViewGroup container, boolean newUser) {
        if (!VpnData.isVipUser()) {
            MobVistaSDK mobVistaSDK = MobVistaSDKFactory.getMobVistaSDK();
            Map<String, Object> preloadMap = new HashMap<>();
            preloadMap.put("layout_type", 3);
            // The new-user flag selects which of two manifest meta-data unit IDs is used. loadWall
            // repeats the same choice.
            preloadMap.put("unit_id", newUser ? AppUtils.getMetaData(appContext, "mob_vista_app_wall_unit_id_newuser") : AppUtils.getMetaData(appContext, "mob_vista_app_wall_unit_id_olduser"));
            if (vpnAgent != null && vpnAgent.isConnected()) {
                preloadMap.put("isPreloadImg", true);
            } else {
                preloadMap.put("isPreloadImg", false);
            }
            mobVistaSDK.preload(preloadMap);
            if (!wallLoaded) {
                loadWall(container, newUser);
            }
        }
    }

    public void loadWall(ViewGroup container, boolean newUser) {
        if (!VpnData.isVipUser()) {
            Map<String, Object> wallMap = MvWallHandler.getWallProperties(newUser ? AppUtils.getMetaData(appContext, "mob_vista_app_wall_unit_id_newuser") : AppUtils.getMetaData(appContext, "mob_vista_app_wall_unit_id_olduser"));

            // The values are color resource IDs, passed as ints to the wall's property map.
            wallMap.put("wall_status_color", R.color.color_toolbar);
            wallMap.put("wall_navigation_color", R.color.color_toolbar);
            wallMap.put("wall_title_background_color", R.color.color_toolbar);
            wallMap.put("wall_tab_background_id", R.color.color_toolbar);
            wallMap.put("wall_tab_line_background_id", R.color.colorPrimary);
            wallMap.put("wall_button_background_id", R.color.colorPrimary);
            wallHandler = new MvWallHandler(wallMap, appContext, container);
            // The wall loads on a pool thread, which needs its own Looper. Looper.loop() does not
            // return until releaseWall quits that looper, so the task keeps its pool thread until
            // then.
            // wallLoaded becomes true only after load() returns on that thread, so preloadWall may
            // still see false until then.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    //在子线程中调用
                    Looper.prepare();
                    wallLooper = Looper.myLooper();
                    wallHandler.load();
                    wallLoaded = true;
                    Looper.loop();
                }
            });
        }
    }

    /**
     * With controlInterval set, the ad is refused if fewer than 30 s have passed since
     * AdShowHelper's last recorded show. The method returns whatever show() reports, or false if
     * the user is VIP or no ad is cached.
     */
    public boolean showConnectedAd(final MainActivity activity, boolean controlInterval) {
        boolean showing = false;
        if (controlInterval && !AdShowHelper.isIntervalElapsed(30)) {
        } else if (!VpnData.isVipUser()) {
            // Only an already cached ad is used. Nothing is loaded here, so an empty cache just
            // returns false.
            final BaseAd ad = new AdLoader.AdRequestBuilder(AppContext.getInstance()).setPlacementName("vpn_connected_full").build().getCachedAd();
            if (ad != null) {
                // The listener is attached before show() so that closing the ad always leads to
                // the delayed exit and then detaches itself.
                ad.setAdListener(new AdListenerAdapter() {
                    @Override
                    public void onClose() {
                        super.onClose();
                        exitWithDelay(activity);
                        ad.setAdListener(null);
                    }
                });
                showing = ad.show();
            }
        }
        return showing;
    }

    /**
     * Shows a leaving dialog, then after 1000 ms dismisses it and finishes the activity. This
     * happens only if the activity is still not finishing and the dialog is still showing, so
     * dismissing it earlier cancels the exit. Exceptions in that step are logged, not rethrown.
     */
    private void exitWithDelay(final MainActivity activity) {
        if (!activity.isFinishing()) {
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(appContext.getString(R.string.exit_leaving));
            dialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && dialog.isShowing()) {
                        try {
                            dialog.dismiss();

                            // Setting pendingAd here is what later lets
                            // AppContext.canShowInterstitial and sendLaunchStat treat the next
                            // launch as a return from this exit.
                            appContext.setPendingAd(true);
                            loadAppReturnAd("backpress");

                            activity.finish();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Starts an async load for the app-return placement. While the VPN is connected, two platforms
     * are excluded; otherwise only one is excluded. VIP users load nothing.
     */
    public void loadAppReturnAd(String loadScene) {
        if (!VpnData.isVipUser()) {
            AdLoader.AdRequestBuilder builder = new AdLoader.AdRequestBuilder(appContext);
            builder.setPlacementName("app_return").setLoadScene(loadScene);
            if (vpnAgent != null && vpnAgent.isConnected()) {
                builder.setVpnConnected(true)
                        .setExcludedPlatforms("full_fb", "native_advanced_admob")
                        .build().loadAdAsync();
            } else {
                builder.setVpnConnected(false)
                        .setExcludedPlatforms("full_fb")
                        .build().loadAdAsync();
            }
        }
    }

    /**
     * True only when the default locale's language is zh and its country is CN, and the country
     * code from AppUtils is CN or "??". Example: zh_TW returns false without the country code
     * being consulted.
     */
    public boolean isInChina() {
        boolean inChina = false;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            if ("zh".equals(language.toLowerCase()) && "CN".equals(country.toUpperCase())) {
                String code = AppUtils.getCountryCode(AppContext.getInstance());
                if (code.equals("CN") || code.equals("??")) {
                    inChina = true;
                }
            }
        }
        return inChina;
    }

    public void showNoteDialog(final MainActivity activity) {
        if (!activity.isFinishing()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            TextView view = new TextView(activity);
            view.setGravity(Gravity.CENTER);
            view.setPadding(10, 24, 10, 6);
            view.setText(R.string.text_dlg_note);
            view.setTextColor(activity.getResources().getColor(R.color.black));
            view.setTextSize(18);
            builder.setCustomTitle(view);
            builder.setMessage(R.string.text_dlg_avoid_msg);
            builder.setPositiveButton(R.string.text_dlg_avoid_positive, listener);
            builder.show();
        }
    }

    /**
     * Returns true only when a dialog was requested. That requires the remote config to be
     * present, the installed version code to be below the model's version, the show flag to be on,
     * and more than the configured interval in hours to have passed since the last display.
     * Example: an interval of 24 needs 86400000 ms. The 60L factors keep the product in long
     * arithmetic.
     */
    public boolean checkUpdate(MainActivity activity) {
        boolean check = false;

        String json = FirebaseConfigManager.getOnlineConfig("update_check.json");
        if (TextUtils.isEmpty(json)) {
            return check;
        }

        CheckUpdateModel model = GsonUtil.gson2Bean(json, CheckUpdateModel.class);
        int code = StatCommonUtil.getVersionCode(appContext);
        if (code >= model.getVersion()) {
            return check;
        }

        // This is -1 if the dialog was never shown, so the elapsed check passes on the first
        // qualifying run.
        long showTime = prefs.getUpgradeShowTime();
        if (model.isShow() && System.currentTimeMillis() - showTime > model.getInterval() * 60L * 60L * 1000L) {
            check = true;
            showUpdateDialog(activity, model);
        }

        return check;
    }

    private void showUpdateDialog(final MainActivity activity, CheckUpdateModel model) {
        if (!activity.isFinishing()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openMarket(activity, activity.getPackageName());
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(model.getTitle());
            builder.setMessage(model.getMessage());
            builder.setPositiveButton(R.string.upgrade_dlg_positive, listener);
            builder.show();
            // The time is recorded when the dialog is shown, not when the button is tapped, so
            // dismissing it still restarts the interval.
            prefs.setUpgradeShowTime(System.currentTimeMillis());
        }
    }

    public void openVipWelcome(MainActivity activity) {
        Intent intent = new Intent(activity, VipWelcomeActivity.class);
        intent.putExtra("free_vip", false);
        activity.startActivity(intent);
    }

    /**
     * The item is hidden when there is no user, or when both of its IDs are 0. Otherwise the title
     * shows the plan text for VIP users and the upgrade text for everyone else, coloured across
     * its full length.
     */
    public void updateVipMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_vip);
        if (menuItem == null) {
            return;
        }

        if (VpnData.user == null || (VpnData.user.mRealId == 0 && VpnData.user.mVpnId == 0)) {
            menuItem.setVisible(false);
            return;
        }

        SpannableString ss;
        if (VpnData.isVipUser()) {
            ss = new SpannableString(appContext.getString(R.string.menu_vip_plan));
        } else {
            ss = new SpannableString(appContext.getString(R.string.menu_vip_upgrade));
        }

        ss.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(R.color.color_vip_golden)), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        menuItem.setTitle(ss);

        // setIconTintList exists only from API 26, so older devices keep the default icon tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuItem.setIconTintList(null);
        }
    }

    public void updateInviteMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_invite);
        if (menuItem == null) {
            return;
        }

        if (VpnData.user == null || (VpnData.user.mRealId == 0 && VpnData.user.mVpnId == 0)) {
            menuItem.setVisible(false);
            return;
        }

        // show_vip_bonus defaults to true when the config is missing, the key is absent or parsing
        // fails, so the bonus badge shows by default.
        JSONObject json = FirebaseConfigManager.getOnlineJson("show_invite.json");
        boolean showBonus = true;
        if (json != null && json.has("show_vip_bonus")) {
            try {
                showBonus = json.getBoolean("show_vip_bonus");
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }

        // Only the action view is hidden, not the item itself. The badge layout is attached only
        // for a non-VIP user whose bonus is enabled and not yet granted.
        if (!showBonus || VpnData.isVipUser() || VipSharePref.getInstance(appContext).getInviteBonusSuccess()) {
            View view = menuItem.getActionView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        } else {
            menuItem.setActionView(R.layout.layout_menu_invite);
        }
    }

    /**
     * Every condition must hold, including at least 2 recorded connections and no return ad
     * pending.
     */
    public boolean shouldShowVipGuide() {
        return !VpnData.isVipUser()
                && !VipSharePref.getInstance(appContext).getVipGuideShow()
                && !appContext.isPendingAd()
                && !VipUtil.isHideTryFree(appContext)
                && prefs.getConnectedCount() >= 2;
    }

    /**
     * Either field may still be null if loadWall never ran, so each is checked. Quitting the
     * Looper lets loadWall's pool task return from Looper.loop().
     */
    public void releaseWall() {
        if (wallHandler != null) {
            wallHandler.release();
        }
        if (wallLooper != null) {
            wallLooper.quit();
        }
    }
}
