/*
 * Robot variant of the VIP address set, overriding both the purchase and bonus paths while the
 * rest come from the default.
 */
package co.mellevel.lib.vip.impl;

/**
 * Robot VIP 地址配置
 */
public class VipRobotHelper extends VipSimpleImpl {
    @Override
    public String getVipBuyUrl() {
        return "/purchase/";
    }

    @Override
    public String getVipBonusUrl() {
        return "/bonus/";
    }
}
