/*
 * Shared string keys for the VIP module: the config file name read by VipUtil.isHideTryFree and a
 * set of keys for purchase, try, guide and bonus steps.
 */
package co.mellevel.lib.vip.utils;

public class VipConstant {
    /**
     * Passed to FirebaseConfigManager.getOnlineConfig; the JSON it returns must fit VipGuideModel.
     */
    public static final String CONFIG_VIP_HIDE_TRY_FREE = "vip_hide_tryfree.json";

    /**
     * Each value is a distinct literal; anything matching on these strings breaks if a value
     * changes, so rename the constant, not the string.
     */
    public static final String VIP_PURCHASE_CHANGE_OK = "vip_purchase_change_ok"; // vip 购买成功
    public static final String VIP_PURCHASE_CHANGE_FAIL = "vip_purchase_change_fail"; // vip 购买失败
    public static final String VIP_PURCHASE_CLICK = "vip_purchase_click";  // vip 界面购买点击
    public static final String VIP_TRY_CLICK = "vip_try_click"; // Try 按钮点击
    public static final String VIP_GUIDE_SHOW = "vip_guide_show";
    public static final String VIP_GUIDE_CLICK = "vip_guide_click";
    public static final String VIP_ENTER_PAGE = "vip_enter_page";
    public static final String VIP_BONUS_CHANGE_OK = "vip_bonus_change_ok";
    public static final String VIP_BONUS_CHANGE_START = "vip_bonus_change_start";
    public static final String VIP_BONUS_CHANGE_FAIL = "vip_bonus_change_fail";
    public static final String STAT_VIP_BILLING_SERVICE_UNAVAILABLE = "vip_billing_service_unavailable";
    public static final String STAT_PLAY_BILLING_CONSOLE_ERROR = "play_billing_console_error";

    /**
     * Separate from the CHANGE keys above: VIP_PURCHASE_SUCCESS and VIP_PURCHASE_CHANGE_OK are
     * different strings and are not interchangeable.
     */
    public static final String VIP_PURCHASE_FAIL = "vip_purchase_fail";
    public static final String VIP_PURCHASE_SUCCESS = "vip_purchase_success";
    public static final String VIP_PURCHASE_PROCESS = "vip_purchase_process";
    public static final String VIP_PURCHASE_TRY_CLICK = "vip_purchase_try_click"; // vip 页面 try 点击
    public static final String VIP_PURCHASE_TRY_SHOW = "vip_purchase_try_show"; // vip 页面 try 展示
    public static final String VIP_PURCHASE_CANCEL = "vip_purchase_cancel";
}
