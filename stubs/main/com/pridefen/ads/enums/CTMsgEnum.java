// Stand-in for the CT ad SDK (com.pridefen.ads) enum com.pridefen.ads.enums.CTMsgEnum: the messages
// an ad source sends to its request (see the RequestHolder stand-in).
package com.pridefen.ads.enums;

public enum CTMsgEnum {
    /** Start loading the CT network's own ad. */
    MSG_ID_START_LOAD_GAID,
    /** The current source delivered an ad. */
    MSG_ID_AD_DATA_SUCCESS,
    /** The current source failed; try the next one. */
    MSG_ID_AD_DATA_FAIL,
    /** The current source was refused or misconfigured; try the next one. */
    MSG_ID_AD_DATA_INVALID,
    /** No source is left. */
    MSG_ID_ALL_ADSOURCE_FAIL
}
