// Stand-in for the CT ad SDK (com.pridefen.ads) view com.pridefen.ads.core.CTNative: the view of a CT
// ad, carrying the errors of a failed request.
package com.pridefen.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

public class CTNative extends FrameLayout {
    private String errorsMsg;

    public CTNative(Context context) {
        super(context);
    }

    void setErrorsMsg(String errorsMsg) {
        this.errorsMsg = errorsMsg;
    }

    public String getErrorsMsg() {
        return errorsMsg;
    }
}
