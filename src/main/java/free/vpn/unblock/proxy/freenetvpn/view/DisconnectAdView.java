/*
 * Shows one native ad inside a frame by filling an inflated layout with the ad's title, body,
 * call-to-action text, icon and image, then registering that layout for the ad's interaction.
 * AdMob ads render their own layout inside adLayout instead. CTNativeAd ads replace the frame's
 * children with a view they supply, so showAd rebuilds or restores the inflated views before a
 * different kind of ad. The listener records a click, shows the progress bar and reloads the ad,
 * and refreshAd then shows the reloaded content while the view is visible. nativeAd, placement and
 * clicked are shared between these paths.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.utils.VpnData;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.freenetvpn.R;

public class DisconnectAdView extends FrameLayout {
    private Context context;

    private String placement = "";
    private BaseNativeAd nativeAd;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView headlineView;
    private TextView bodyView;
    private TextView callToActionView;
    private RelativeLayout adLayout;
    private FrameLayout adChoiceLayout;

    private ContentLoadingProgressBar progressBar;
    private boolean clicked;
    private ViewGroup.LayoutParams layoutParams;
    private OnAdClickListener clickListener;

    public DisconnectAdView(Context context) {
        this(context, null);
    }

    public DisconnectAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisconnectAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Attaches the inflated layout to this frame, and the lookups below refer to it; showAd
        // calls this again after removeAllViews.
        LayoutInflater.from(context).inflate(R.layout.layout_disconnect_ad, this, true);

        adImage = findViewById(R.id.ad_image);
        adIcon = findViewById(R.id.ad_icon);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        callToActionView = findViewById(R.id.ad_call_to_action);
        progressBar = findViewById(R.id.progressForwarding);
        adLayout = findViewById(R.id.layout_ad);
        adChoiceLayout = findViewById(R.id.ad_choice_layout);

        // Saved so that adLayout or a CTNativeAd view can be re-added with the same layout
        // parameters after being detached.
        layoutParams = adLayout.getLayoutParams();
    }

    /**
     * Returns true only when the ad was displayed; an unloaded ad, or VpnData.isVipUser() being
     * true, leaves the current content as it is.
     */
    public boolean showAd(String placement, BaseNativeAd ad) {
        if (ad == null || !ad.isLoaded()) {
            return false;
        }

        if (VpnData.isVipUser()) {
            return false;
        }

        // The previous ad stops listening and releases its registered views before another one
        // takes over.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
        }
        // An AdMob ad emptied the ad layout, so other ads need the inflated views again.
        if (nativeAd instanceof AdmobAdvancedNativeAd && !(ad instanceof AdmobAdvancedNativeAd)) {
            removeAllViews();
            initViews();
        }
        // Clears the previous ad's choices icon before addAdView adds one for the new ad.
        adChoiceLayout.removeAllViews();
        addAdView(ad);

        // The AdMob layouts replace adLayout's children, so the call-to-action view is looked up
        // again in them; this path skips the fade, the text binding and
        // registerViewForInteraction.
        if (ad instanceof AdmobAdvancedNativeAd) {
            adLayout.removeAllViews();
            ((AdmobAdvancedNativeAd) ad).displayAdView(
                    adLayout, R.layout.connect_admob_ad_install, R.layout.connect_admob_ad_content);
            callToActionView = findViewById(R.id.ad_call_to_action);
            ad.setAdListener(adListener);
            nativeAd = ad;
            return true;
        }

        // The tag marks that the fade-in has run, so it plays once per inflated adLayout.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);

            ObjectAnimator open = ObjectAnimator.ofFloat(adLayout, "alpha", 0.0f, 1.0f);
            open.setDuration(200);
            open.start();
        }

        this.placement = placement;
        // Can be null when the last lookup ran against an AdMob layout without that id.
        if (callToActionView == null) {
            callToActionView = findViewById(R.id.ad_call_to_action);
        }

        if (callToActionView != null) {
            callToActionView.setText(ad.callAction);
            callToActionView.setVisibility(VISIBLE);
        }
        headlineView.setText(ad.adTitle);
        bodyView.setText(ad.adDescription);
        progressBar.setVisibility(INVISIBLE);

        ImageAgent.displayImage(context, ad.iconUrl, adIcon, R.drawable.ad_load_icon);
        ImageAgent.displayImageResult(context, ad.imageUrl, adImage);

        // Unregistering first keeps the ad from being registered twice, clearing removes any click
        // listener on the frame itself, and resetting clicked makes refreshAd wait for a new
        // click.
        ad.unregisterView();
        setOnClickListener(null);
        ad.setAdListener(adListener);
        ad.registerViewForInteraction(adLayout);
        clicked = false;
        nativeAd = ad;

        return true;
    }

    private void addAdView(BaseNativeAd ad) {
        // A CTNativeAd supplies a complete view that replaces every child of this frame and is
        // placed with adLayout's saved parameters.
        if (ad instanceof CTNativeAd) {
            CTNativeAd ctNativeAd = (CTNativeAd) ad;
            removeAllViews();

            View view = ctNativeAd.getCtAdvanceNative();
            if (view.getId() == View.NO_ID) {
                view.setId(R.id.splash_ct_ad_layout);
            }
            // A view can have only one parent, so it is detached from any previous one before
            // addView.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            addView(view, layoutParams);

            ImageView imageView = new ImageView(context);
            imageView.setId(R.id.ct_ad_choice);
            adChoiceLayout.addView(imageView);

        } else {
            if (ad instanceof FbNativeAd) {
                NativeAd fbNativeAd = ((FbNativeAd) ad).getFbNativeAd();
                if (fbNativeAd != null) {
                    AdChoicesView choicesView = new AdChoicesView(context, fbNativeAd, true);
                    adChoiceLayout.addView(choicesView);
                }
            }

            // After a CTNativeAd replaced the children, adLayout is put back as the only child,
            // first detached from any other parent.
            if (indexOfChild(adLayout) == -1) {
                removeAllViews();
                ViewParent parent = adLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(adLayout);
                }
                addView(adLayout, layoutParams);
            }
        }
    }

    public void refreshAd() {
        // Acts only after a click, which reloaded the ad, and only while visible; showAd returns
        // false if the reload has not finished.
        if (getVisibility() == VISIBLE && clicked) {
            showAd(placement, nativeAd);
        }
    }

    private BaseAdListener adListener = new AdListenerAdapter() {
        @Override
        public void onClick() {
            // clicked lets refreshAd show the new content, while the call-to-action is hidden and
            // the progress bar shown until the reload lands.
            clicked = true;
            if (clickListener != null) {
                clickListener.onAdClick();
            }
            if (callToActionView != null) {
                callToActionView.setVisibility(INVISIBLE);
            }
            progressBar.setVisibility(VISIBLE);
            nativeAd.unregisterView();
            nativeAd.reload();

            // The click time goes to VpnAgent on every click; the extra stat is sent only for the
            // vpn_connected_native placement.
            VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
            if ("vpn_connected_native".equals(placement)) {
                VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_click");
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only unregisters, so the ad object is kept for a later showAd or refreshAd; release is
        // what destroys it.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    public interface OnAdClickListener {
        void onAdClick();
    }

    public void dismissAd() {
        // INVISIBLE keeps the view's space in the layout, and refreshAd does nothing while the
        // view is not VISIBLE.
        setVisibility(INVISIBLE);
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    public void release() {
        if (nativeAd != null) {
            nativeAd.destory();
        }
    }

    public void setOnAdClickListener(OnAdClickListener listener) {
        clickListener = listener;
    }
}
