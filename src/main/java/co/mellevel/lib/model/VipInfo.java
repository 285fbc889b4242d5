/*
 * Gson-mapped record of a user's VIP state: expiry, remaining time, auto-renew flag, product,
 * user, service type and request time. The helpers' isVip and isSubUser read expireTime,
 * remainTime and autoRenewing from it. Holds the service-type codes and in-app product ids as
 * constants; only remainTime can be changed after parsing.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.stat.model.BaseModel;

import com.google.gson.annotations.SerializedName;

public class VipInfo extends BaseModel {
    /**
     * Compared in epoch milliseconds by the helpers, against either System.currentTimeMillis or
     * VpnUtils UTC time.
     */
    @SerializedName("expire_time")
    private long expireTime;
    /**
     * Any positive value makes isVip true in both helpers, whatever the expiry.
     */
    @SerializedName("remain_time")
    private long remainTime;
    /**
     * Decides which expiry rule the helpers apply: true gives two days of grace past expireTime.
     */
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("user_id")
    private int mUserId;
    /**
     * Holds one of the VIP_TYPE_* codes below; 0 means normal.
     */
    @SerializedName("service_type")
    private int serviceType = VIP_TYPE_NORMAL;
    @SerializedName("request_time")
    private long requestTime;

    public static final int VIP_TYPE_NORMAL = 0;
    public static final int VIP_TYPE_SUB_MONTH = 1;
    public static final int VIP_TYPE_REWARD = 2;
    public static final int VIP_TYPE_SUB_YEAR = 3;

    /**
     * Product id strings; the comments mark one-off periods, subscriptions and Snap subscriptions.
     */
    public static final String IAB_PRODUCT_ONE_MONTH = "vpn_day_30"; // 1 month
    public static final String IAB_PRODUCT_SIX_MONTH = "vpn_day_180"; // 6 month
    public static final String IAB_PRODUCT_SUB_WEEK = "vpn_sub_week";
    public static final String IAB_PRODUCT_MONTHLY = "vpn_sub_month";
    public static final String IAB_PRODUCT_YEARLY = "vpn_sub_year";
    public static final String IAB_PRODUCT_TRY_FREE = "vpn_sub_1month_trial";
    public static final String IAB_PRODUCT_SUB_MONTH = "vpn_sub_month1"; // 1 month sub
    public static final String IAB_PRODUCT_SUB_YEAR = "vpn_sub_year1"; // 1 year sub
    public static final String IAB_SNAP_SUB_MONTH = "vip_1_month"; // Snap 1 month sub
    public static final String IAB_SNAP_SUB_YEAR = "vip_12_months"; // Snap 1 year sub

    public int getServiceType() {
        return serviceType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    /**
     * The only setter, so changing remaining time is the one way to alter the isVip result after
     * parsing.
     */
    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public int getUserId() {
        return mUserId;
    }

    /**
     * Leaves out user id, service type and request time.
     */
    @Override
    public String toString() {
        return "expire_time: " + expireTime
                + " remain_time:" + remainTime
                + " auto_renewing:" + autoRenewing
                + " product_id:" + productId;
    }
}
