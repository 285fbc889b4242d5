/*
 * Plain holder for one placement's parsed settings: its name, whether it is enabled, a return
 * delay in milliseconds and its ad objects. AdConfigManager fills it through setters while parsing
 * and then publishes it in its map. Unset fields keep Java defaults.
 */
package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

public class AdPlacementAttr {
    private boolean enable;

    private String placementName;

    /**
     * Holds the ads in the order their ids appear in the placement's config array. It is null
     * until setAds runs, which AdConfigManager does before adding the placement to its map.
     */
    private ArrayList<BaseAd> ads;

    private int mReturnDelayMills;

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setReturnDelayMills(int returnDelayMills) {
        this.mReturnDelayMills = returnDelayMills;
    }

    public int getReturnDelayMills() {
        return mReturnDelayMills;
    }

    @Override
    public String toString() {
        return "placementName:"+ placementName + " / enable:" +enable + " / mReturnDelayMills: "+mReturnDelayMills +" / ads=" +ads;
    }
}
