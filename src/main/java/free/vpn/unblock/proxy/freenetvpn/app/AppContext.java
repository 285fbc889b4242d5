/*
 * Application subclass that installs multidex and, only in the app's main process, stores itself
 * as the static instance and starts the tracking, remote config, ad and VPN libraries once the
 * user has agreed to the policy. It also holds in-memory ad state (pending flag, last ad time,
 * counter, started flag), which other classes read through getInstance(). getInstance() stays null
 * in any other process, and so does anything that depends on it.
 */
package free.vpn.unblock.proxy.freenetvpn.app;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.StatCommonUtil;
import co.mellevel.lib.utils.VpnData;

import com.google.firebase.analytics.FirebaseAnalytics;

import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;
import free.vpn.unblock.proxy.freenetvpn.ads.AppReturnAds;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;

public class AppContext extends MultiDexApplication {
    private static AppContext instance;
    private boolean pendingAd = false;
    private boolean allowAd = true;
    private int counter = 0;
    private long lastAdTime = 0;
    private boolean started;

    @Override
    public void onCreate() {
        super.onCreate();

        String processName = AppUtils.getProcessName(this, android.os.Process.myPid());
        if (TextUtils.equals(processName, getPackageName())) {
            // 只在主进程初始化SDK
            instance = this;
            // instance must be set before this call, because initSdks reads AppPreferences, whose
            // constructor fetches SharedPreferences through getInstance().
            initSdks();
        }
    }

    /**
     * Does nothing until the stored policy flag is true. Because it is public, it can be run again
     * after that flag has been set.
     */
    public void initSdks() {
        if (AppPreferences.getInstance().isPolicyAgreed()) {
            AppReturnAds.register(this);
            StatAgent.init(this);
            StatAgent.setFlurryApiKey(this, AppUtils.getMetaData(this, "FLURRY_API_KEY"));
            // 初始广告和统计配置
            FirebaseConfigManager.updateOnlineConfig(this, 0);
            // VIP users never start the ad SDK. Instead they get two analytics user properties:
            // app version code and OS SDK level.
            if (!VpnData.isVipUser()) {
                AdSdkManager.init(this, AppPreferences.getInstance().getFirstLaunchTime(), 0);
            } else {
                FirebaseAnalytics.getInstance(this).setUserProperty("version_code", String.valueOf(StatCommonUtil.getVersionCode(this)));
                FirebaseAnalytics.getInstance(this).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            }

            VpnAgent.init(this);
        }
    }


    public static AppContext getInstance() {
        return instance;
    }

    public void setPendingAd(boolean enable) {
        pendingAd = enable;
    }

    public boolean isPendingAd() {
        return pendingAd;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that classes in secondary dex files can be loaded before
        // onCreate.
        MultiDex.install(this);
    }

    public boolean isAllowAd() {
        return allowAd;
    }

    public void setAllowAd(boolean allowAd) {
        this.allowAd = allowAd;
    }

    public void setLastAdTime(long lastAdTime) {
        this.lastAdTime = lastAdTime;
    }

    public long getLastAdTime() {
        return lastAdTime;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }


    /**
     * All four conditions must hold. lastAdTime 0 means it was never set, and the call returns
     * false. With lastAdTime set 20 s ago, 20000 < 30000 also gives false. At 45 s, with pendingAd
     * true and a non-VIP user, it gives true.
     */
    public boolean canShowInterstitial() {
        return !VpnData.isVipUser()
                && System.currentTimeMillis() - lastAdTime >= 30000
                && lastAdTime != 0
                && pendingAd;
    }

}
