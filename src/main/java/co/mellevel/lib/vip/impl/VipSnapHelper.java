/*
 * Snap variant of the VIP address set; only the purchase path differs from the default.
 */
package co.mellevel.lib.vip.impl;

/**
 *  Snap / Power Snap VIP 地址配置
 */
public class VipSnapHelper extends VipSimpleImpl {
    @Override
    public String getVipBuyUrl() {
        return "/v1/service/purchase/";
    }
}
