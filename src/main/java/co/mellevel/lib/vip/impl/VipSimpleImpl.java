/*
 * Builds the full request address for each VIP method from the API server base plus a per-method
 * path, so a subclass changes one address just by overriding its getter. getVipMethodUrl switches
 * on the enum and calls the getters virtually, which is how the Pro, Robot and Snap variants take
 * effect without repeating the switch.
 */
package co.mellevel.lib.vip.impl;

import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.vip.interfaces.VipInterface;

/**
 * Default VIP service address configuration.
 * <p>
 * Subclasses may override individual addresses.
 */
public class VipSimpleImpl implements VipInterface {

    @Override
    public String getVipMethodUrl(Method method) {
        // The base is read on every call, so a server change applies to the next address built;
        // for BUY with no override the result is the base followed by "/v3/service/buy/".
        String url = UrlGenerator.getApiServer();
        switch (method) {
            case BUY:
                url += getVipBuyUrl();
                break;
            case BONUS:
                url += getVipBonusUrl();
                break;
            case APP_LIST:
                url += getAppListUrl();
                break;
            case VPN_AD:
                // Assigned, not appended: the ad getter yields a complete address, so the server
                // base is dropped for VPN_AD.
                url = getVpnAdUrl();
                break;
        }
        return url;
    }

    @Override
    public String getVipBuyUrl() {
        return "/v3/service/buy/";
    }

    @Override
    public String getVipBonusUrl() {
        return "/service/bonus/";
    }

    public String getAppListUrl() {
        return "/query/support_apps/";
    }

    public String getVpnAdUrl() {
        return "http://promo.example/get_list";
    }
}
