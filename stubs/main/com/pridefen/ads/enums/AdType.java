// Stand-in for the CT ad SDK (com.pridefen.ads) enum com.pridefen.ads.enums.AdType: the kind of ad a
// request asks for.
package com.pridefen.ads.enums;

public enum AdType {
    BANNER, INTERSTITIAL, NATIVE
}
