/*
 * Contract for turning a VIP request kind into a request address, with separate getters for the
 * purchase and bonus paths that implementations combine.
 */
package co.mellevel.lib.vip.interfaces;

/**
 * 获取VIP的接口地址
 */
public interface VipInterface {

    /**
     * A new constant needs its own case in VipSimpleImpl's switch, otherwise getVipMethodUrl
     * returns the bare server base for it.
     */
    enum Method {
        // 获取VIP
        BUY,

        // 获取Vpn免费时长/流量
        BONUS,

        // 获取vip展示的app列表
        APP_LIST,

        // 广告地址
        VPN_AD
    }

    /**
     * 根据请求方法返回可访问的Url地址
     *
     * @param method 请求方法
     * @return 可访问的请求url地址
     */
    String getVipMethodUrl(Method method);

    /**
     * 获取VIP信息的地址
     *
     * @return VIP信息地址
     */
    String getVipBuyUrl();

    /**
     * 获取VPN免费时长/流量
     *
     * @return VPN免费时长/流量 地址
     */
    String getVipBonusUrl();
}
