// Stand-in for the CT ad SDK (com.pridefen.ads) class com.pridefen.ads.core.RequestHolder: one ad
// request. It walks the template's sources through AdLoaderByConfig on the main thread: the CT
// source delivers the plain ad of the request's slot id (it fails when the slot id is empty or the
// SDK was not started); a failed source moves on to the next; the first success or the end of the
// sources reaches the listener once. No network.
package com.pridefen.ads.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.AdTemplateConfig.AdSourceType;
import com.pridefen.ads.enums.AdType;
import com.pridefen.ads.enums.CTMsgEnum;
import com.pridefen.ads.utils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class RequestHolder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CTAdvanceNative ad;
    private final String slotId;
    private final CTAdEventListener listener;
    private final AdTemplateConfig config;
    private final AdType adType;
    private final AdLoaderByConfig loader;
    private final List<String> errors = new ArrayList<>();
    private AdSourceType adSourceType;
    private boolean finished;

    RequestHolder(CTAdvanceNative ad, String slotId, CTAdEventListener listener, AdTemplateConfig config, AdType adType) {
        this.ad = ad;
        this.slotId = slotId;
        this.listener = listener;
        this.config = config;
        this.adType = adType;
        this.loader = new AdLoaderByConfig(this);
    }

    void start() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loader.loadNextAdSource();
            }
        });
    }

    public AdTemplateConfig getAdTemplateConfig() {
        return config;
    }

    /**
     * Requests made through CTService may be served by any source of the template.
     */
    public boolean isOnlyForCTAd() {
        return false;
    }

    public void setAdSourceType(AdSourceType adSourceType) {
        this.adSourceType = adSourceType;
    }

    public String getAdMobUnitId() {
        return config.adMobUnitId;
    }

    public String getFbId() {
        return config.fbId;
    }

    public boolean isNative() {
        return adType == AdType.NATIVE;
    }

    public AdType getAdType() {
        return adType;
    }

    public void addError(CTError error) {
        errors.add(error.getMessage());
    }

    public void sendAdMsg(CTMsgEnum msg) {
        sendAdMsg(msg, null);
    }

    public void sendAdMsg(final CTMsgEnum msg, final String info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleAdMsg(msg, info);
            }
        });
    }

    private void handleAdMsg(CTMsgEnum msg, String info) {
        if (finished) {
            return;
        }
        if (info != null) {
            errors.add(info);
        }
        switch (msg) {
            case MSG_ID_START_LOAD_GAID:
                if (TextUtils.isEmpty(slotId) || ContextHolder.getGlobalAppContext() == null) {
                    handleAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL, "CT Error: no slot id or CTService not started");
                } else {
                    deliver(slotId);
                }
                break;
            case MSG_ID_AD_DATA_SUCCESS:
                deliver(adSourceType == AdSourceType.fb ? getFbId() : getAdMobUnitId());
                break;
            case MSG_ID_AD_DATA_FAIL:
            case MSG_ID_AD_DATA_INVALID:
                loader.loadNextAdSource();
                break;
            case MSG_ID_ALL_ADSOURCE_FAIL:
                finished = true;
                ad.setErrorsMsg(TextUtils.join("; ", errors));
                if (listener != null) {
                    listener.onAdviewGotAdFail(ad);
                }
                break;
            default:
                break;
        }
    }

    private void deliver(String id) {
        finished = true;
        ad.fill(id);
        if (listener != null) {
            listener.onAdviewGotAdSucceed(ad);
        }
    }
}
