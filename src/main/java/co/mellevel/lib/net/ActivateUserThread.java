/*
 * Activates or refreshes the VPN account on a background thread, and broadcasts start and finish
 * steps around the work. One static running flag is shared by all instances, so only one of them
 * can be started while a run is under way. The run first sets up the API server. If no usable
 * activated user is stored, activateUser tries the servers one by one; otherwise VIP-capable apps
 * just refresh the remaining quota. Both paths use VIP or normal server URLs according to
 * usingVipServer, which enableVipServer must change before start.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

public class ActivateUserThread extends Thread {
    /**
     * Volatile so that isRunning, called from other threads, sees the value written by the worker
     * thread.
     */
    private static volatile boolean running = false;
    /**
     * Picks the URL set in getUrl; it starts from VpnData.isVipUser.
     */
    private boolean usingVipServer;
    private Context context;
    /**
     * 7200000 ms is two hours.
     */
    private static final long UPDATE_USER_INTERVAL = 7200000L;

    public ActivateUserThread(Context context) {
        this.context = context;
        usingVipServer = VpnData.isVipUser();
    }

    public void enableVipServer(boolean enable) {
        usingVipServer = enable;
    }

    @Override
    public void start() {
        // One lock for all instances, as the flag it guards is static.
        synchronized (ActivateUserThread.class) {
            // If a run is already active, start returns quietly and this thread object is never
            // started.
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Also set here so that a direct call to run still marks the work as active.
        running = true;

        VpnUtils.setupApiServer();

        sendStep(VpnAgent.ACTIVATE_START);
        StatUtil.sendStat(context, "vpn_1_active_start");
        if (isNeedReactivate(context)) {
            running = true;
            //reactivate user or update user's info
            activateUser();
        } else {
            try {
                // If the helper lookup throws, the update is skipped but the finish stats are
                // still sent.
                if (HelperFactory.getAppHelper().supportVip()) {
                    updateUser(VpnData.user);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
            StatUtil.sendStat(context, "vpn_1_active_update");
            StatUtil.sendStat(context, "vpn_1_active_finish");
        }

        sendStep(VpnAgent.ACTIVATE_FINISH);
        // This is cleared only after ACTIVATE_FINISH is broadcast, so a receiver that calls
        // isRunning may still see true.
        running = false;
    }

    private String getUrl(UrlGenerator.Method method) {
        return usingVipServer ? UrlGenerator.getVipUrl(method) : UrlGenerator.getUrl(method);
    }

    public static boolean isNeedReactivate(Context context) {
        return VpnData.user == null
                || VpnData.user.mRealId == 0
                || !VpnSharePref.getInstance().getIsActivated();
    }

    /**
     * Returns false for apps without VIP support; if the helper lookup throws, it falls through to
     * the time check. Example: a last update three hours ago gives 10800000 > 7200000, so it
     * returns true.
     */
    public static boolean isNeedUpdateUer() {
        try {
            if (!HelperFactory.getAppHelper().supportVip()) {
                return false;
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        long lastUpdateTime = VpnSharePref.getInstance().getUpdateUserTime();

        return (System.currentTimeMillis() - lastUpdateTime) > UPDATE_USER_INTERVAL;
    }

    private boolean activateUser() {
        boolean success = false;

        StatUtil.sendStat(context, "vpn_1_active_with_server_start");
        int count = 0;
        VpnUser user;

        // try all servers to reactivate user
        do {
            String url = getUrl(UrlGenerator.Method.ACTIVATE);
            user = VpnUtils.activateFromApi(context, url);
            count++;
            if (user == null) {
                if (usingVipServer) {
                    if (count >= UrlGenerator.getVipServerSize()) {
                        StatUtil.sendStat(context, "vpn_1_active_fail");
                        return false;
                    }
                    UrlGenerator.moveNextVip();
                } else {
                    if (count >= UrlGenerator.getNorServerSize()) {
                        StatUtil.sendStat(context, "vpn_1_active_fail");
                        return false;
                    }
                    // move to next server for next loop
                    UrlGenerator.moveNextServer();
                }

                // it's no need to retry on invalid net when activating
                if (VpnData.isInvalidNet) {
                    StatUtil.sendStat(context, "vpn_1_active_fail");
                    return false;
                }
            }
        } while (user == null);

        // A blacklisted user gets an illegal_user broadcast and returns before the success stats
        // are sent.
        if (user.mVpnId == VpnUser.ILLEGAL_USER_ID) {
            //the user is on the black list
            Intent intent = new Intent(VpnHelper.getActivateStatusAction());
            intent.putExtra("illegal_user", true);
            context.sendBroadcast(intent);
            return false;
        }

        StatUtil.sendStat(context, "vpn_1_active_succ", "times", String.valueOf(count));
        StatUtil.sendStat(context, "vpn_1_active_finish");
        // Zero ids are still reported as a success above; this only adds a separate stat.
        if (user.mVpnId == 0 && user.mRealId == 0) {
            StatUtil.sendStat(context, "vpn_1_active_invalid");
        }

        try {
            // success stays false if the helper lookup throws; apps without VIP support count as
            // successful here.
            success = HelperFactory.getAppHelper().supportVip() ? updateUser(user) : true;
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        return success;
    }

    private boolean updateUser(VpnUser user) {
        String url = getUrl(UrlGenerator.Method.REMAIN);
        // The user is saved only when the remains query succeeds, yet the method returns true
        // either way.
        if (VpnUtils.queryRemains(context, user, url)) {
            VpnUtils.saveUser(context, user);
        }
        return true;
    }

    private void sendStep(int step) {
        Intent intent = new Intent(VpnHelper.getActivateStatusAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
