// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.vo.AdsNativeVO: an ad handed
// over as data only; the stand-in never hands ads over this way.
package com.pridefen.ads.vo;

public class AdsNativeVO {
}
