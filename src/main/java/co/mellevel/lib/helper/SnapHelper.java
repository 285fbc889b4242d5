/*
 * A MasterHelper flavour with its own server-list and remaining-data paths, no MTU test, VIP
 * support and delay-only scoring. Its VIP check uses remaining time first and then the
 * subscription test.
 */
package co.mellevel.lib.helper;

import android.text.format.DateUtils;

import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.utils.VpnUtils;

public class SnapHelper extends MasterHelper {
    @Override
    public String getRequestServersMethod() {
        return "/query/servers_list_pro_opt/";
    }

    @Override
    public String getRemainUrl() {
        return "/v1/query/data/remains/";
    }

    @Override
    public boolean isMTUTest() {
        return false;
    }

    @Override
    public boolean supportVip() {
        return true;
    }

    @Override
    public int getScore(int failures, int delay) {
        // Same delay-only score as RobotHelper: for example, delay 500 scores 2500, zero or less
        // scores 0, and MAX_SCORE or more scores 1.
        return delay <= 0 ? 0 : delay < MAX_SCORE ? (MAX_SCORE - delay) : 1;
    }

    @Override
    public boolean isVip(VipInfo info) {
        boolean isVip;
        if (info.getRemainTime() > 0) {
            isVip = true;
        } else {
            // Delegating here makes the result match RobotHelper.isVip for every input.
            isVip = isSubUser(info);
        }

        return isVip;
    }

    @Override
    public boolean isSubUser(VipInfo info) {
        boolean isSubUser;
        if (info.isAutoRenewing()) {
            // Auto-renewing subscriptions keep a two-day grace after expiry; others get none.
            isSubUser = info.getExpireTime() + DateUtils.DAY_IN_MILLIS * 2 > System.currentTimeMillis();
        } else {
            isSubUser = info.getExpireTime() > VpnUtils.getCurrentUTCTimeMills();
        }
        return isSubUser;
    }

    @Override
    public String getFirebaseServerListConfigKey() {
        return "server_list_opt_v2.json";
    }
}
