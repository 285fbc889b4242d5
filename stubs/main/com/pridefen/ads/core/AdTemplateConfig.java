// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.core.AdTemplateConfig: the
// ad sources a request tries, in order, with the AdMob unit id and Facebook placement id they use.
// The stand-in's template tries every source in enum order and names no AdMob or Facebook id, so
// those two sources fail over to the next at once.
package com.pridefen.ads.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdTemplateConfig {
    public List<AdSourceType> adSourceOrder = new ArrayList<>(Arrays.asList(AdSourceType.values()));
    public String adMobUnitId;
    public String fbId;

    public enum AdSourceType {
        ct, ad_d, ad_c, fb
    }
}
