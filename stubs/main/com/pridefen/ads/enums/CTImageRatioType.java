// Stand-in for the CT ad SDK (com.pridefen.ads) enum com.pridefen.ads.enums.CTImageRatioType: the
// aspect ratio asked for the ad image.
package com.pridefen.ads.enums;

public enum CTImageRatioType {
    RATIO_19_TO_10
}
