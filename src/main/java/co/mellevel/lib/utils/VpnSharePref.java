package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VPN SDK's preferences: activation state, update and ping times, the VPN account.
 */
public class VpnSharePref {
    private static final String PREF_FILE = "vpn_share_pref";
    private static VpnSharePref sInstance;
    private SharedPreferences prefs;

    private VpnSharePref(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new VpnSharePref(context);
        }
    }

    public static VpnSharePref getInstance() {
        return sInstance;
    }

    public boolean getIsActivated() {
        return prefs.getBoolean("is_activated", false);
    }

    public void setIsActivated(boolean activated) {
        prefs.edit().putBoolean("is_activated", activated).apply();
    }

    public long getUpdateUserTime() {
        return prefs.getLong("update_user_time", 0);
    }

    public void setUpdateUserTime(long time) {
        prefs.edit().putLong("update_user_time", time).apply();
    }

    public boolean getNotificationStatus(boolean def) {
        return prefs.getBoolean("notification_status", def);
    }

    public long getPingServerTime() {
        return prefs.getLong("ping_server_time", 0);
    }

    public void setPingServerTime(long time) {
        prefs.edit().putLong("ping_server_time", time).apply();
    }

    public long getPartPingServerTime() {
        return prefs.getLong("part_ping_server_time", 0);
    }

    public void setPartPingServerTime(long time) {
        prefs.edit().putLong("part_ping_server_time", time).apply();
    }

    public String getVpnAccount() {
        return getVpnAccount("");
    }

    public String getVpnAccount(String def) {
        return prefs.getString("vpn_account", def);
    }

    public void setVpnAccount(String account) {
        prefs.edit().putString("vpn_account", account).apply();
    }

    public String getVpnPwd() {
        return getVpnPwd("");
    }

    public String getVpnPwd(String def) {
        return prefs.getString("vpn_pwd", def);
    }

    public void setVpnPwd(String pwd) {
        prefs.edit().putString("vpn_pwd", pwd).apply();
    }

    public void setCacheServerVerCode(int versionCode) {
        prefs.edit().putInt("cache_server_ver_code", versionCode).apply();
    }
}
