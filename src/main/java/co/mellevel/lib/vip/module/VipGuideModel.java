/*
 * Holds the online switch and the comma-separated country list that VipUtil.isHideTryFree uses to
 * decide whether the try-free option is hidden.
 */
package co.mellevel.lib.vip.module;

import co.mellevel.lib.stat.model.BaseModel;

import com.google.gson.annotations.SerializedName;

public class VipGuideModel extends BaseModel {
    private boolean show;
    /**
     * The JSON key differs from the field name, so the field may be renamed but the key must keep
     * matching the config; entries must be upper-case two-letter codes, as they are compared
     * exactly to getCountryCode's result.
     */
    @SerializedName("mask_countries")
    private String shieldCountries;

    public boolean isShow() {
        return show;
    }

    public String getShieldCountries() {
        return shieldCountries;
    }
}
