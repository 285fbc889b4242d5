/*
 * Pro variant of the VIP address set; only the purchase path differs from the default.
 */
package co.mellevel.lib.vip.impl;

/**
 *  Pro VIP 地址配置
 */
public class VipProHelper extends VipSimpleImpl {
    @Override
    public String getVipBuyUrl() {
        return "/v2/purchase/";
    }
}
