/*
 * Holds one user's traffic quota and subscription state, with sentinel values -1 and -3 marking
 * special quotas alongside plain byte counts. Quota is set or increased through updateRemain and
 * addRemain, and usage through updateUsed; getRemainBytes combines the two. Subscription and VIP
 * questions go to the attached VipInfo, and isVip and isSubUser delegate to the helper from
 * HelperFactory.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.stat.util.DebugLog;

public class VpnUser {

    private static final long LIMITLESS = -1;
    private static final long TIME_SUB_MONTH = -1;
    private static final long TIME_SUB_YEAR = -3;
    public static int ILLEGAL_USER_ID = -1;
    public int mRealId = 0;
    public int mVpnId = 0;
    public String userToken = "";
    public String activatedAt = "";
    private long remainBytes = 0;
    private long usedBytes;
    private VipInfo vipInfo = new VipInfo();
    private long expireTime = 0;

    public long getRemainBytes() {
        //无限制
        if (remainBytes == LIMITLESS) return -1;
        // Clamps to zero so usage above quota never goes negative; a stored -3 also yields 0 here
        // when usedBytes is 0, since -3 is not greater than 0.
        return remainBytes > usedBytes ? remainBytes - usedBytes : 0;
    }

    public long getRemainSeconds() {
        //月订阅
        if (vipInfo.getServiceType() == 1 || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_month1")) return TIME_SUB_MONTH;
        //年订阅
        if (vipInfo.getServiceType() == 3 || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_year1")) return TIME_SUB_YEAR;
        //剩余时长
        return vipInfo.getRemainTime();
    }

    public boolean isVip() {
        boolean isVip = false;
        try {
            isVip = HelperFactory.getAppHelper().isVip(vipInfo);
        } catch (AppTypeNotFoundException e) {
            if (DebugLog.isDebug()) {
                e.printStackTrace();
            }
        }
        return isVip;
    }

    public boolean isSubUser() {
        boolean isSub = false;
        try {
            isSub = HelperFactory.getAppHelper().isSubUser(vipInfo);
        } catch (AppTypeNotFoundException e) {
            if (DebugLog.isDebug()) {
                e.printStackTrace();
            }
        }
        return isSub;
    }

    public long getExpireTime() {
        // Reads from vipInfo, not from the expireTime field written by setExpireTime.
        return vipInfo.getExpireTime();
    }

    public boolean isAutoRenewing() {
        return vipInfo.isAutoRenewing();
    }

    /**
     * @param remainBytes 剩余字节数，limit-byte = -1
     */
    public void updateRemain(long remainBytes, long remainTime) {
        if (remainBytes == LIMITLESS) {
            this.remainBytes = -1;
        } else if (remainBytes == TIME_SUB_YEAR) {
            this.remainBytes = -3;
        } else {
            // A positive value is stored only while the current quota is non-negative. For
            // example, with a stored -1, updateRemain(500, 0) sets 0.
            if (remainBytes > 0 && this.remainBytes >= 0)
                this.remainBytes = remainBytes;
            else
                this.remainBytes = 0;
        }

        if (remainTime > 0) vipInfo.setRemainTime(remainTime);
    }

    public void addRemain(long remainBytes, long remainTime) {
        if (remainBytes == LIMITLESS) {
            this.remainBytes = -1;
        } else if (remainBytes == TIME_SUB_YEAR) {
            this.remainBytes = -3;
        } else if (remainBytes > 0 && this.remainBytes >= 0) {
            this.remainBytes += remainBytes;
        }

        if (remainTime > 0) {
            // Time is accumulated onto vipInfo's current remaining time rather than replacing it.
            remainTime += vipInfo.getRemainTime();
            vipInfo.setRemainTime(remainTime);
        }
    }

    public void updateUsed(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

}
