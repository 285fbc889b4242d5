/*
 * Shows one VPN connection state at a time inside a FrameLayout card, and runs the ad, rating and
 * share panels that follow connect and disconnect. Callers go through setStatus or transitionTo.
 * switchState first collapses the card when it is leaving an overlay state, then applyState resets
 * every sub-view, animator and pending message and calls the show method for the new state.
 * Delayed follow-up steps all pass through one Handler whose message codes reuse the state
 * constants but stand for other actions. Rarely used panels sit in ViewStubs that are inflated on
 * first use. The two hand images come from outside through their setters and must be set before
 * any state change.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interfaces.AdLoaderListener;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.request.AdLoader;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.rate.RateClickListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.ThreadPoolManager;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.ShareActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AdShowHelper;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;
import free.vpn.unblock.proxy.freenetvpn.listener.SimpleAnimatorListener;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;
import free.vpn.unblock.proxy.freenetvpn.utils.VpnNodeHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnStatusView extends FrameLayout implements View.OnClickListener {
    /**
     * These constants serve both as view states and as Handler message codes, and the two meanings
     * differ (see the handler). States 4 (connected) and 6 (connect try) have no constant and
     * appear as literals.
     */
    private final int stateIdle = 1;
    private final int stateNetError = 2;
    private final int stateDisconnected = 3;
    private final int stateConnectProgress = 5;
    private final int stateDiagnosis = 8;

    /**
     * As a state it shows the connected layout with the server image and a pointing hand. A click
     * then opens the server list instead of connecting.
     */
    private final int stateConnectError = 7;
    private final int stateError4 = 9;

    /**
     * As a state it stops the progress and releases listeners. It is the only state for which
     * resetViews keeps an open rating dialog.
     */
    private final int stateStopped = 10;
    private final int stateAd = 11;
    private final String rateFragmentTag = "rate_fragment";

    /**
     * Starts at idle, so an early setStatus with the idle value is ignored.
     */
    private int currentState = stateIdle;
    /**
     * Picks between immediate text and the typed, pulsing reveal in showConnectedInfo.
     */
    private boolean instantShow = false;
    /**
     * Holds the result of the last full-screen ad show started by loadFullAd; read through
     * getFullAdShowed.
     */
    private boolean fullAdShown = false;

    private Context context;
    private ViewStub netErrorStub;
    private ViewStub diagnosisStub;
    private ViewStub refreshServerStub;
    private ViewStub error4Stub;
    private ViewStub policyStub;
    private ViewStub shareStub;
    private LinearLayout netErrorLayout;
    private LinearLayout diagnosisLayout;
    private LinearLayout error4Layout;
    private LinearLayout connectedLayout;
    private LinearLayout durationLayout;
    private LinearLayout refreshServerLayout;
    private TextView diagnosisText;
    private ImageView connectedImage;
    private ImageView shareView;
    private TypeTextView connectedAreaText;
    private TextView connectedTitle;
    private TextView connectedSecurityTitle;
    private TypeTextView connectedSecurityText;
    private ConnectProgressView connectProgress;
    private TextView durationText;

    private BaseAd connectedAd;
    private TextView refreshServerText;
    private BaseAd disconnectedAd;
    private DisconnectAdView connectAdView;
    private RateDialogFragment rateFragment;

    private ObjectAnimator hideAnimator;
    private ObjectAnimator flipInAnimator;
    private ObjectAnimator flipOutAnimator;
    private ObjectAnimator rateFlipInAnimator;
    private ObjectAnimator rateFlipOutAnimator;
    private ObjectAnimator idleHideAnimator;
    private ObjectAnimator switchOutAnimator;
    private ObjectAnimator durationAnimator;
    private ObjectAnimator showProgressAnimator;
    private ObjectAnimator serverHandAnimator;
    private AnimatorSet netErrorHandAnimator;
    private AnimatorSet disconnectAnimatorSet;

    private ImageView netErrorHand;
    private ImageView serverHandView;
    private FrameLayout ratingContainer;

    /**
     * Either supplied by setSplashAd or fetched from the "splash" cache. Cleared after the card
     * collapses so the next splash state looks again.
     */
    private BaseAd splashAd;
    private boolean rateShowing;
    /**
     * Wall-clock millis of the last server click. A disconnect state arriving within 20 s of it is
     * dropped.
     */
    private long clickServerTime;
    /**
     * Set when checkCachedFullAd shows a cached full ad; it then stops the asynchronously loaded
     * one from being shown too.
     */
    private boolean fullAdPending;

    private StatusListener statusListener;

    /**
     * Runs after hideView's collapse: it hides the ad panel and drops splashAd so a later splash
     * state does not reuse a shown ad.
     */
    private SimpleAnimatorListener hideListener = new SimpleAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            connectAdView.setVisibility(View.INVISIBLE);
            splashAd = null;
        }
    };

    /**
     * A click on the ad cancels the pending auto-hide (code 8), so the card stays open after the
     * user interacts.
     */
    private DisconnectAdView.OnAdClickListener adClickListener = new DisconnectAdView.OnAdClickListener() {
        @Override
        public void onAdClick() {
            handler.removeMessages(stateDiagnosis);
        }
    };

    /**
     * Registered by startRefresh and only acts on CHECK_FINISH. It re-enables the diagnosis text
     * first, then does nothing more if the refresh panel was never inflated or has been hidden by
     * a state change since.
     */
    private VpnActivateReceiver.IActivateListener activateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int result) {
            if (result == VpnAgent.CHECK_FINISH) {
                diagnosisText.setClickable(true);
                if (refreshServerLayout == null || refreshServerLayout.getVisibility() != VISIBLE)
                    return;
                // Moves to the next node, reports the finished check, then lets openMainAction
                // connect or open the server list.
                VpnNode vpnNode = AppUtils.pickNextNode();
                VpnNodeHolder.setNode(vpnNode);
                if (statusListener != null) {
                    statusListener.onServerCheckFinished();
                }
                openMainAction();
            }
        }
    };

    /**
     * Message codes: 1, 2 and 3 step the refresh progress text, 5 shows a native ad or the rating
     * (by arg1), 8 collapses the card, 7 rechecks the connection after sharing, 9 preloads the
     * disconnect ad, 10 preloads ads, and 11 shows a cached full ad. Returning false leaves the
     * message to Handler.handleMessage as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // startRefresh posts code 1 after 3 s, so the texts appear at about 3, 6 and 9 s.
                // Each step stops the chain once the refresh panel is no longer visible.
                case stateIdle:
                    if (refreshServerLayout.getVisibility() == VISIBLE) {
                        refreshServerText.setText(context.getString(R.string.checking_network));
                        handler.sendEmptyMessageDelayed(stateNetError, 3000);
                    }
                    break;
                case stateNetError:
                    if (refreshServerLayout.getVisibility() == VISIBLE) {
                        refreshServerText.setText(context.getString(R.string.checking_security));
                        handler.sendEmptyMessageDelayed(stateDisconnected, 3000);
                    }
                    break;

                case stateDisconnected:
                    if (refreshServerLayout.getVisibility() == VISIBLE) {
                        refreshServerText.setText(context.getString(R.string.finding_the_best_server));
                    }
                    break;

                // arg1 1 asks for the connected native ad and arg1 2 shows the rating dialog; any
                // other value only schedules the disconnect-ad preload.
                case stateConnectProgress:
                    showNativeAd(msg.arg1);
                    break;

                case stateDiagnosis:
                    hideView();
                    break;

                case stateConnectError:
                    checkConnected();
                    break;

                case stateError4:
                    loadDisconnectedAd();
                    break;

                case stateStopped:
                    preloadAds();
                    break;

                case stateAd:
                    checkCachedFullAd();
                    break;
            }
            return false;
        }
    });

    public VpnStatusView(Context context) {
        this(context, null);
    }

    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VpnStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Inflates the layout straight into this view and keeps references to the stubs and to the
     * views that always exist. Stubs stay uninflated until their state first shows.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_vpn_status_view, this, true);

        netErrorStub = findViewById(R.id.stub_net_error);
        diagnosisStub = findViewById(R.id.stub_diagnosis);
        refreshServerStub = findViewById(R.id.stub_refresh_server);
        error4Stub = findViewById(R.id.stub_error_4);
        policyStub = findViewById(R.id.stub_policy);
        shareStub = findViewById(R.id.stub_share);
        connectedLayout = findViewById(R.id.layout_connected);
        connectedImage = findViewById(R.id.connected_img);
        connectedTitle = findViewById(R.id.connected_server_title_tv);
        connectedAreaText = findViewById(R.id.connected_server_area_tv);
        connectedSecurityTitle = findViewById(R.id.connected_security_title_tv);
        connectedSecurityText = findViewById(R.id.connected_security_tv);
        connectProgress = findViewById(R.id.connecting_layout);
        connectAdView = findViewById(R.id.connect_ad_layout);
        durationLayout = findViewById(R.id.layout_duration);
        durationText = findViewById(R.id.duration_tv);

        connectedLayout.setOnClickListener(this);
    }

    public void setStatus(int status) {
        transitionTo(status, false);
    }

    /**
     * Asking for the current state again does nothing, not even an update of instantShow. Example:
     * with clickServerTime at T, a disconnect at T+15000 gives 15000 < 20000 and is dropped, while
     * one at T+25000 goes through. Idle is not made visible here because hideIdle collapses the
     * card by scale instead.
     */
    public void transitionTo(int state, boolean instantShow) {
        if (state != currentState) {
            if (state == stateDisconnected && System.currentTimeMillis() - clickServerTime < 20000)
                return;

            this.instantShow = instantShow;

            if (state != stateIdle) {
                setVisibility(VISIBLE);
            }

            switchState(state);
        }
    }

    /**
     * currentState is updated only after the show method runs. During a collapse and inside the
     * show method the previous state still applies, which openMainAction and the native-ad
     * callback rely on.
     */
    private void applyState(int targetState) {
        resetViews(targetState);

        switch (targetState) {
            case stateIdle:
                hideIdle();
                break;
            case stateDisconnected:
                showDuration();
                break;
            // 4 is the connected state.
            case 4:
                showConnected();
                break;
            case stateConnectProgress:
                showConnectingProgress();
                break;
            // 6 is the connect-try state.
            case 6:
                showConnectTry();
                break;
            case stateDiagnosis:
                showDiagnosis();
                break;
            case stateNetError:
                showNetError();
                break;
            case stateConnectError:
                showConnectError();
                break;
            case stateStopped:
                stopConnectProgress();
                break;
            case stateError4:
                showError4();
                break;
            case stateAd:
                showSplashAdState();
                break;
        }

        currentState = targetState;
    }

    /**
     * VIP users see nothing. Without any splash ad the card hides and ads are preloaded 200 ms
     * later. When the ad shows, the card collapses itself after 5000 ms unless the ad is clicked.
     * When full ads are allowed, the preload is queued after 400 ms.
     */
    private void showSplashAdState() {
        if (VpnData.isVipUser()) {
            setVisibility(GONE);
            return;
        }

        if (splashAd == null) {
            splashAd = new AdLoader.AdRequestBuilder(context).setPlacementName("splash").build().getCachedAd();
        }

        if (splashAd == null) {
            setVisibility(GONE);
            handler.sendEmptyMessageDelayed(stateStopped, 200);
        } else {
            boolean showed = connectAdView.showAd("splash", (BaseNativeAd) splashAd);
            if (showed) {
                connectAdView.setVisibility(VISIBLE);
                connectAdView.setOnAdClickListener(adClickListener);
                handler.sendEmptyMessageDelayed(stateDiagnosis, 5000);
            }

            if (RateManager.allowFullAd(context, "main")) {
                handler.sendEmptyMessageDelayed(stateStopped, 400);
            }
        }
    }

    public void setSplashAd(BaseAd splashAd) {
        this.splashAd = splashAd;
    }

    /**
     * release also unregisters the check observer and clears every pending message, so nothing
     * queued earlier runs in the stopped state.
     */
    private void stopConnectProgress() {
        connectProgress.stopProgress();
        release();
    }

    /**
     * Hides every panel, touching stub panels only if they were inflated, and restores the scale,
     * rotation and alpha left by collapse or flip animations. netErrorHand and serverHandView are
     * used without a null check, so their setters must have run before the first state change.
     */
    public void resetViews(int state) {
        connectedLayout.setVisibility(INVISIBLE);

        if (netErrorLayout != null) {
            netErrorLayout.setVisibility(INVISIBLE);
        }

        if (diagnosisLayout != null) {
            diagnosisLayout.setVisibility(INVISIBLE);
        }

        connectProgress.hideProgress();
        connectAdView.setVisibility(INVISIBLE);
        durationLayout.setVisibility(INVISIBLE);

        if (refreshServerLayout != null) {
            refreshServerLayout.setVisibility(INVISIBLE);
        }

        if (error4Layout != null) {
            error4Layout.setVisibility(INVISIBLE);
        }

        if (policyStub.getVisibility() == View.VISIBLE) {
            policyStub.setVisibility(View.GONE);
        }

        if (shareView != null) {
            shareView.setVisibility(View.GONE);
        }

        connectedAreaText.setVisibility(GONE);
        connectedAreaText.setText("");
        connectedSecurityTitle.setVisibility(GONE);
        connectedSecurityText.setVisibility(GONE);
        connectedSecurityText.setText("");

        connectProgress.stopProgress();
        netErrorHand.setVisibility(GONE);
        serverHandView.setVisibility(GONE);
        cancelAnimators();
        // Collapse animators end at scaleY 0 and flips leave rotation behind; without this the
        // next state would be drawn flat or turned.
        setScaleY(1);
        setRotationX(0);
        setRotationY(0);
        setAlpha(1);

        // The rating dialog is kept only for the stopped state; every other state closes it.
        if (state != stateStopped) {
            dismissRateFragment();
        }

        // Drops every pending step of the previous state, including the delayed full-ad Runnable,
        // so none of them fires in the new state.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancelling an animator still calls onAnimationEnd, so listeners are removed first. Otherwise
     * a cancelled collapse would re-apply a state or a cancelled flip would swap in an ad.
     */
    private void cancelAnimators() {
        if (netErrorHandAnimator != null && netErrorHandAnimator.isRunning()) {
            netErrorHandAnimator.cancel();
        }

        if (serverHandAnimator != null && serverHandAnimator.isRunning()) {
            serverHandAnimator.cancel();
        }

        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator.cancel();
        }

        if (flipOutAnimator != null) {
            flipOutAnimator.removeAllListeners();
            flipOutAnimator.cancel();
        }

        if (flipInAnimator != null) {
            flipInAnimator.removeAllListeners();
            flipInAnimator.cancel();
        }

        if (disconnectAnimatorSet != null) {
            disconnectAnimatorSet.cancel();
        }

        if (rateFlipOutAnimator != null) {
            rateFlipOutAnimator.removeAllListeners();
            rateFlipOutAnimator.cancel();
        }

        if (idleHideAnimator != null) {
            idleHideAnimator.removeAllListeners();
            idleHideAnimator.cancel();
        }

        if (switchOutAnimator != null) {
            switchOutAnimator.removeAllListeners();
            switchOutAnimator.cancel();
        }

        if (durationAnimator != null) {
            durationAnimator.removeAllListeners();
            durationAnimator.cancel();
        }

        // Its listener is added only when it is made, so the next state 5 makes it again.
        if (showProgressAnimator != null) {
            showProgressAnimator.removeAllListeners();
            showProgressAnimator.cancel();
            showProgressAnimator = null;
        }
    }

    /**
     * When leaving an overlay state, the card collapses over 200 ms and the new state is applied
     * at the end. The listener added each time is cleared by cancelAnimators inside that
     * applyState, so listeners do not pile up, and resetViews restores scaleY to 1.
     */
    public void switchState(final int state) {
        if (isOverlayState(currentState)) {
            if (switchOutAnimator == null) {
                switchOutAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1, 0);
                switchOutAnimator.setDuration(200);
            }

            switchOutAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    applyState(state);
                }
            });

            switchOutAnimator.start();
        } else {
            applyState(state);
        }
    }

    /**
     * The overlay states are 2, 6, 7, 8 and 9: net error, connect try, connect error, diagnosis
     * and error 4.
     */
    public boolean isOverlayState(int state) {
        return state == stateNetError || state == 6 || state == stateConnectError || state == stateDiagnosis || state == stateError4;
    }

    /**
     * Inflated on first use; its click goes to openMainAction.
     */
    private void showError4() {
        if (error4Layout == null) {
            error4Stub.setVisibility(VISIBLE);
            error4Layout = findViewById(R.id.layout_error4);
            error4Layout.setOnClickListener(this);
        }

        error4Layout.setVisibility(VISIBLE);
    }

    /**
     * Clickability is restored every time because startRefresh turns it off while a check runs.
     */
    private void showDiagnosis() {
        if (diagnosisLayout == null) {
            diagnosisStub.setVisibility(VISIBLE);
            diagnosisText = findViewById(R.id.diagnosis_tv);
            diagnosisLayout = findViewById(R.id.layout_diagnosis_layout);
            diagnosisText.setOnClickListener(this);
        }

        diagnosisLayout.setVisibility(VISIBLE);
        diagnosisText.setClickable(true);
        startHandAnimation();
    }

    /**
     * The hand image bobs over the server hint to point at it.
     */
    private void showConnectError() {
        connectedLayout.setVisibility(VISIBLE);
        connectedImage.setImageResource(R.drawable.ic_status_server);
        connectedTitle.setText(context.getString(R.string.connect_error_second));
        showServerHand();
    }

    private void showConnectTry() {
        connectedLayout.setVisibility(VISIBLE);
        connectedImage.setImageResource(R.drawable.ic_status_try);
        connectedTitle.setText(context.getString(R.string.connect_error_first));
    }

    /**
     * On first inflation the layout comes up visible by default; on later calls it must be shown
     * again because resetViews made it invisible. Both the net error and diagnosis states share
     * the same hand animation.
     */
    private void showNetError() {
        if (netErrorLayout == null) {
            netErrorStub.setVisibility(VISIBLE);
            netErrorLayout = findViewById(R.id.layout_net_error);
            netErrorLayout.setOnClickListener(this);
        } else {
            netErrorLayout.setVisibility(VISIBLE);
        }

        startHandAnimation();
    }

    /**
     * The session time fades in over 1 s and then the card flips to the disconnect content. The
     * connect try count is reset for the next attempt.
     */
    private void showDuration() {
        durationLayout.setVisibility(VISIBLE);
        durationText.setText(AdShowHelper.formatSessionTime());

        // Rebuilt on every call and nulled when it ends; a state change in between cancels it with
        // its listener removed, so the flip never runs.
        durationAnimator = ObjectAnimator.ofFloat(durationLayout, "alpha", 0, 1)
                .setDuration(1000);
        durationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                playDisconnectAnimation();
                durationAnimator = null;
            }
        });
        durationAnimator.start();
        connectProgress.setTryTimes(0);
    }

    private void showConnectingProgress() {
        showConnectingAnimation();
    }

    private void showConnected() {
        connectedLayout.setVisibility(VISIBLE);
        connectedImage.setImageResource(R.drawable.ic_status_connected);
        connectedTitle.setText(context.getString(R.string.connected_tip_line1_ellipsis));
        showConnectedInfo();
    }

    /**
     * Collapses the card with a 200 ms scaleY animation instead of GONE, so the view stays in
     * layout. The try count is reset.
     */
    private void hideIdle() {
        if (idleHideAnimator == null) {
            idleHideAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1, 0);
            idleHideAnimator.setDuration(200);
        }

        idleHideAnimator.start();
        connectProgress.setTryTimes(0);
    }

    /**
     * The share branch fires only after showShareButton has inflated the share image and set this
     * listener on it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_net_error) {
            onNetErrorClick();

        } else if (id == R.id.diagnosis_tv) {
            startRefresh();

        } else if (id == R.id.layout_connected || id == R.id.layout_error4) {
            openMainAction();

        } else if (id == R.id.status_share_iv) {
            context.startActivity(new Intent(context, ShareActivity.class));
            StatUtil.sendStat(context, "share_home_click");
            // One second after opening the share screen, code 7 shows the connected layout again
            // if the VPN is still up, and otherwise collapses the card.
            handler.sendEmptyMessageDelayed(stateConnectError, 1000);
        }
    }

    /**
     * Only reachable from the diagnosis text, so showDiagnosis has already created
     * netErrorHandAnimator. The click is turned off until CHECK_FINISH so that a second check
     * cannot start while one is running.
     */
    private void startRefresh() {
        netErrorHandAnimator.removeAllListeners();
        netErrorHandAnimator.cancel();
        netErrorHand.setVisibility(GONE);

        diagnosisText.setClickable(false);

        if (refreshServerLayout == null) {
            refreshServerStub.setVisibility(VISIBLE);
            refreshServerLayout = findViewById(R.id.layout_refresh_server);
            refreshServerText = findViewById(R.id.refresh_server_tv);
        }

        refreshServerLayout.setVisibility(VISIBLE);
        diagnosisLayout.setVisibility(INVISIBLE);

        // The server check runs on the pool. Its finish arrives through VpnActivateReceiver, which
        // is registered just below and unregistered in release.
        ThreadPoolManager.getInstance().addTask(new CheckServerThread(context).enablePingServer(true));
        if (statusListener != null) {
            statusListener.onServerCheckStarted();
        }
        VpnActivateReceiver.regObserver(context, activateListener);

        // Starts the three-step progress text described in the handler.
        handler.sendEmptyMessageDelayed(stateIdle, 3000);
    }

    /**
     * Does nothing when connected (4) or when not hosted by MainActivity. In the connect error
     * state it opens the server list; in every other state it starts a connection.
     */
    private void openMainAction() {
        if (currentState != 4 && context instanceof MainActivity) {
            if (currentState == stateConnectError) {
                ((MainActivity) context).openServers();
            } else {
                ((MainActivity) context).connectVpn();
            }
        }
    }

    private void onNetErrorClick() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).openWifiSettings();
        }
    }

    /**
     * Built once and reused by both the net error and diagnosis states. The hand moves 45 dp left
     * and 20 dp down and back, taking 2 s each way, with no end, until cancelAnimators or
     * startRefresh cancels it.
     */
    private void startHandAnimation() {
        if (netErrorHandAnimator == null) {
            ObjectAnimator transXAnim = ObjectAnimator.ofFloat(netErrorHand, "translationX", 0, -AppUtils.dpToPxFloat(AppContext.getInstance(), 45));
            ObjectAnimator transYAnim = ObjectAnimator.ofFloat(netErrorHand, "translationY", 0, AppUtils.dpToPxFloat(AppContext.getInstance(), 20));
            transXAnim.setRepeatCount(ObjectAnimator.INFINITE);
            transXAnim.setRepeatMode(ObjectAnimator.REVERSE);
            transYAnim.setRepeatCount(ObjectAnimator.INFINITE);
            transYAnim.setRepeatMode(ObjectAnimator.REVERSE);

            netErrorHandAnimator = new AnimatorSet();
            netErrorHandAnimator.setDuration(2000);
            netErrorHandAnimator.playTogether(transXAnim, transYAnim);
        }

        netErrorHand.setVisibility(View.VISIBLE);
        netErrorHandAnimator.start();
    }

    /**
     * Expands the card over 200 ms and only then shows and starts the progress. It is rebuilt
     * after each cancel, as the comment in cancelAnimators explains.
     */
    private void showConnectingAnimation() {
        if (showProgressAnimator == null) {
            showProgressAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0, 1);
            showProgressAnimator.setDuration(200);

            showProgressAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    connectProgress.setVisibility(VISIBLE);
                    connectProgress.startProgress();
                }
            });
        }

        showProgressAnimator.start();
    }

    /**
     * Both paths show the area, or the country when the node's area is empty, followed by a
     * period. The instant path only loads the native ad. The animated path schedules the rating or
     * native step and the full ad instead.
     */
    private void showConnectedInfo() {
        final boolean vipUser = VpnData.isVipUser();

        if (instantShow) {
            connectedTitle.setText(R.string.connected_tip_line1);

            connectedAreaText.setVisibility(VISIBLE);

            VpnNode vpnNode = VpnNodeHolder.getNode();
            if (vpnNode != null) {
                connectedAreaText.setText(String.format("%s.", TextUtils.isEmpty(vpnNode.getArea()) ? vpnNode.getCountry() : vpnNode.getArea()));
            }

            connectedSecurityTitle.setVisibility(VISIBLE);
            connectedSecurityTitle.setText(R.string.connected_tip_line2);

            connectedSecurityText.setVisibility(VISIBLE);
            connectedSecurityText.setText(context.getString(R.string.high));

            if (!vipUser) {
                loadConnectedNativeAd();
            }
        } else {
            // The timings scale with animatorTime. With the default 5000, the title pulses 3 times
            // (one run plus 2 repeats) at 390 ms each, then the area is typed with 750. The
            // security title then pulses 3 times at 415 ms, "high" is typed with 500, and the
            // rating or native step plus the full-ad check fire at 5000 ms.
            final long animatorTime = getAnimatorTime();
            final ObjectAnimator securityAnimator = ObjectAnimator.ofFloat(connectedSecurityTitle, View.ALPHA, 0.3f, 1f);
            securityAnimator.setRepeatCount(2);
            securityAnimator.setDuration((long) (animatorTime * 0.083));
            securityAnimator.setRepeatMode(ObjectAnimator.RESTART);
            securityAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    connectedSecurityTitle.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    connectedSecurityTitle.setText(R.string.connected_tip_line2);

                    connectedSecurityText.setVisibility(VISIBLE);
                    connectedSecurityText.typeText(context.getString(R.string.high), animatorTime / 10);
                }
            });

            final ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(connectedTitle, View.ALPHA, 0.3f, 1f);
            titleAnimator.setRepeatCount(2);
            titleAnimator.setDuration((long) (animatorTime * 0.078));
            titleAnimator.setRepeatMode(ObjectAnimator.RESTART);
            titleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    connectedTitle.setText(R.string.connected_tip_line1);

                    connectedAreaText.setVisibility(VISIBLE);

                    VpnNode vpnNode = VpnNodeHolder.getNode();
                    if (vpnNode != null) {
                        String area = (TextUtils.isEmpty(vpnNode.getArea()) ? vpnNode.getCountry() : vpnNode.getArea()) + ".";
                        connectedAreaText.typeText(area, (long) (animatorTime * 0.15));
                    }

                    // The security pulse starts only when the area text reports that its typing
                    // has ended, so the two lines appear one after the other.
                    connectedAreaText.setOnTypeViewListener(new TypeTextView.TypeTextListener() {
                        @Override
                        public void onTypeStart() {

                        }

                        @Override
                        public void onTypeEnd() {
                            securityAnimator.start();
                        }
                    });
                }
            });
            titleAnimator.start();

            scheduleRateMessage(animatorTime);
            loadFullAd(animatorTime);
        }
    }

    /**
     * Defaults to 5000 ms. An "animator_time" entry in the remote config overrides it, and a parse
     * error keeps the default.
     */
    private long getAnimatorTime() {
        long time = 5000L;
        JSONObject json = FirebaseConfigManager.getFirebaseConfigs("connected_animator.json");
        if (json != null && json.has("animator_time")) {
            try {
                time = json.getLong("animator_time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * Only for non-VIP users, when RateManager and the app allow full ads. A cached ad is shown 1
     * s later. Otherwise code 11 is queued for after the animation and a fresh load starts. The
     * load stat is sent in both cases.
     */
    private void loadFullAd(long delay) {
        if (!VpnData.isVipUser() && RateManager.allowFullAd(context, "main")
                && AppContext.getInstance().isAllowAd()) {
            // Reset on each connect so that a cached show from an earlier session cannot block
            // this one.
            fullAdPending = false;
            final BaseAd ad = new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_full")
                    .setExcludedPlatforms("full_home", "full_admob_cache").build().getCachedAd();
            if (ad != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ad.setVpnConnected(VpnAgent.getInstance().isConnected());
                        fullAdShown = AdShowHelper.showAd(ad, true);
                        VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_show");
                    }
                }, 1000);
            } else {
                handler.sendEmptyMessageDelayed(stateAd, delay);
                new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_full")
                        .setLoadScene("connected")
                        .setVpnConnected(VpnAgent.getInstance().isConnected())
                        .setHomeReturnDelayMills(1800)
                        .setAdLoaderListener(new AdLoaderListener() {
                            @Override
                            public void onAdLoaded(BaseAd ad) {
                                // Whichever comes first wins. A load before the animation ends
                                // cancels the cached-ad check, and a load after a cached ad was
                                // shown is skipped through fullAdPending.
                                handler.removeMessages(stateAd);
                                if (!fullAdPending) {
                                    ad.setVpnConnected(VpnAgent.getInstance().isConnected());
                                    fullAdShown = AdShowHelper.showAd(ad, true);
                                    VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_show");
                                }
                            }

                            @Override
                            public void onError(String code) {
                            }
                        }).build().loadAdAsync();
            }

            VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_load");
        }
    }

    /**
     * Used on the instant path. The ad step waits 4000 ms while the app is starting (the splash
     * hands over), 3000 ms otherwise, and any open rating dialog is closed first.
     */
    private void loadConnectedNativeAd() {
        if (!VpnData.isVipUser()) {
            dismissRateFragment();
            new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_native").build().loadAdAsync();
            VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_load");
            // The request above has no listener. The delayed message (code 5, arg1 1) sends a
            // second request whose listener puts the loaded ad on the card.
            Message message = Message.obtain();
            message.what = stateConnectProgress;
            message.arg1 = 1;
            if (AppContext.getInstance().isStarted()) {
                handler.sendMessageDelayed(message, 4000);
            } else {
                handler.sendMessageDelayed(message, 3000);
            }
        }
    }

    /**
     * arg1 becomes 2 when a rating fragment is available and 1 for non-VIP users without one. A
     * VIP user without a rating keeps the default arg1 of 0, so only the disconnect-ad preload
     * follows.
     */
    private void scheduleRateMessage(long delay) {
        Message message = Message.obtain();
        message.what = stateConnectProgress;

        rateFragment = RateManager.getRateFragment(context, "main");
        if (rateFragment != null) {
            message.arg1 = 2;

        } else if (!VpnData.isVipUser()) {
            message.arg1 = 1;
            new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_native").build().loadAdAsync();
            VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_load");

        }

        handler.sendMessageDelayed(message, delay);
    }

    /**
     * The hand moves 30 dp up and back, 1 s each way, with no end, until cancelAnimators stops it.
     */
    private void showServerHand() {
        serverHandView.setVisibility(VISIBLE);

        if (serverHandAnimator == null) {
            serverHandAnimator = ObjectAnimator.ofFloat(serverHandView, "translationY", 0, -AppUtils.dpToPxFloat(AppContext.getInstance(), 30));
            serverHandAnimator.setDuration(1000);
            serverHandAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            serverHandAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        }

        serverHandAnimator.start();
    }

    /**
     * Turns the card edge-on around the X axis in 500 ms, swaps the content, then turns it back in
     * 500 ms. At the swap a VIP user's card collapses after 3 s, a cached disconnect ad is shown
     * if there is one, and otherwise the share button appears. The ad is taken from the cache
     * before the flip starts.
     */
    public void playDisconnectAnimation() {
        if (flipOutAnimator == null) {
            flipOutAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0, 90f);
            flipOutAnimator.setDuration(500);
        }

        disconnectAnimatorSet = new AnimatorSet();

        updateCameraDistance();

        if (!VpnData.isVipUser()) {
            disconnectedAd = new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_disconnected").build().getCachedAd();
        }

        if (flipInAnimator == null) {
            flipInAnimator = ObjectAnimator.ofFloat(this, "rotationX", 90, 0);
            flipInAnimator.setDuration(500);
        }

        flipOutAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (VpnData.isVipUser()) {
                    handler.sendEmptyMessageDelayed(stateDiagnosis, 3000);
                } else {
                    if (disconnectedAd != null) {
                        showDisconnectedAd();
                    } else {
                        showShareButton();
                    }
                }
            }
        });
        disconnectAnimatorSet.play(flipInAnimator).after(flipOutAnimator);

        disconnectAnimatorSet.start();
    }

    private void showDisconnectedAd() {
        durationLayout.setVisibility(GONE);
        if (!VpnData.isVipUser() && disconnectedAd != null) {
            boolean show = connectAdView.showAd("vpn_disconnected", (BaseNativeAd) disconnectedAd);
            if (show) {
                connectAdView.setVisibility(VISIBLE);
                connectAdView.setOnAdClickListener(adClickListener);
            }
        }
    }

    /**
     * For example, at density 3 the distance is 3 × 8000 × 2 = 48000. A far camera keeps the
     * rotationX flip from stretching the card toward the viewer.
     */
    private void updateCameraDistance() {
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance * 2;
        setCameraDistance(scale);
    }

    /**
     * Lives outside this layout and is dereferenced by resetViews, so it must be set before any
     * state change.
     */
    public void setNetErrorHand(ImageView netErrorHand) {
        this.netErrorHand = netErrorHand;
    }

    public void setServerHandView(ImageView serverHandView) {
        this.serverHandView = serverHandView;
    }

    public void cancelAllAnimators() {
        cancelAnimators();
    }

    /**
     * Undoes startRefresh's registration, drops pending steps, and stops the typing and the ad
     * panel. It runs in the stopped state and can also be called by the owner.
     */
    public void release() {
        VpnActivateReceiver.unRegObserver(context, activateListener);
        handler.removeCallbacksAndMessages(null);

        connectedAreaText.stopTyping();
        connectedSecurityText.stopTyping();
        connectAdView.release();
    }

    /**
     * Acts only after showRateDialog added the fragment and only while the hosting Activity is not
     * finishing; the cast needs the context to be an Activity. dismissAllowingStateLoss works
     * after state has been saved, and any other failure is caught.
     */
    private void dismissRateFragment() {
        if (rateFragment != null && rateShowing && !((Activity) context).isFinishing()) {
            try {
                rateFragment.dismissAllowingStateLoss();
                rateShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkConnected() {
        if (VpnAgent.getInstance().isConnected()) {
            if (shareView != null) {
                shareView.setVisibility(View.GONE);
            }

            connectedLayout.setVisibility(View.VISIBLE);
        } else {
            hideView();
        }
    }

    /**
     * The listener is added on every call; cancelAnimators clears it on the next state change.
     */
    private void hideView() {
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1, 0);
            hideAnimator.setDuration(200);
        }
        hideAnimator.addListener(hideListener);
        hideAnimator.start();
    }

    /**
     * Whichever branch runs, the disconnect ad is preloaded 1.5 s later (code 9).
     */
    private void showNativeAd(int which) {
        if (which == 1) {
            requestConnectedNativeAd();

        } else if (which == 2) {
            showRateDialog();
        }

        handler.sendEmptyMessageDelayed(stateError4, 1500);
    }

    private void loadDisconnectedAd() {
        if (!VpnData.isVipUser()) {
            new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_disconnected")
                    .setExcludedPlatforms("native_fb").build().loadAdAsync();
        }
    }

    /**
     * Shares the flip animators with showConnectedNativeAd. At the edge-on point the fragment goes
     * into the rating container, unless it is already added, and the connected layout is hidden
     * behind it. Star clicks record the time. Feedback opens the in-app form when the network
     * country is known, is not "US" and a user exists; otherwise it calls Util.viewApp with the
     * package name. Dismissing shows the connected layout again.
     */
    private void showRateDialog() {
        if (rateFragment != null) {
            if (ratingContainer == null) {
                ratingContainer = findViewById(R.id.layout_rating_container);
            }

            if (rateFlipInAnimator == null) {
                rateFlipInAnimator = ObjectAnimator.ofFloat(this, "rotationX", 90, 0);
                rateFlipInAnimator.setDuration(500);
            }

            if (rateFlipOutAnimator == null) {
                rateFlipOutAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0, 90);
                rateFlipOutAnimator.setDuration(500);
                updateCameraDistance();
            }

            rateFlipOutAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Guards against adding the same fragment twice when this flip runs again.
                    if (context == null || rateFragment.isAdded()) {
                        return;
                    }

                    ((AppCompatActivity) context)
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.layout_rating_container, rateFragment, rateFragmentTag)
                            .commitAllowingStateLoss();

                    connectedLayout.setVisibility(View.INVISIBLE);
                    rateShowing = true;
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.play(rateFlipInAnimator).after(rateFlipOutAnimator);
            set.start();

            rateFragment.setRateClickListener(new RateClickListenerAdapter() {
                @Override
                public void onStarClick(int star) {
                    AppPreferences.getInstance().setRatingLeaveMillis(System.currentTimeMillis());
                }

                @Override
                public void onFeedback() {
                    if (!TextUtils.isEmpty(AppUtils.getNetworkCountry(context)) && !"US".equalsIgnoreCase(AppUtils.getNetworkCountry(context))
                            && VpnData.user != null) {
                        Intent intent = new Intent(context, ACFeedbackActivity.class);
                        intent.putExtra("user_id", VpnData.user.mVpnId);
                        intent.putExtra("token", VpnData.user.userToken);
                        context.startActivity(intent);
                    } else {
                        Util.viewApp(context, AppUtils.getAppPackageName(context));
                    }
                }

                @Override
                public void onDismiss() {
                    connectedLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The loaded ad is used only if the card is still connected; an error shows the share button
     * instead.
     */
    private void requestConnectedNativeAd() {
        if (!VpnData.isVipUser()) {
            new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_native")
                    .setAdLoaderListener(new AdLoaderListener() {
                        @Override
                        public void onAdLoaded(BaseAd ad) {
                            if (currentState == 4) {
                                connectedAd = ad;
                                if (connectedAd != null && connectedAd instanceof BaseNativeAd) {
                                    showConnectedNativeAd();
                                }
                            }
                        }

                        @Override
                        public void onError(String code) {
                            showShareButton();
                        }
                    }).build().loadAdAsync();
        }
    }

    /**
     * Same 500 ms out-and-in flip as the rating dialog. At the edge-on point connectedAd goes into
     * the ad panel and the connected layout is hidden, even if the ad panel refused it.
     */
    public void showConnectedNativeAd() {
        if (rateFlipInAnimator == null) {
            rateFlipInAnimator = ObjectAnimator.ofFloat(this, "rotationX", 90, 0);
            rateFlipInAnimator.setDuration(500);
        }

        if (rateFlipOutAnimator == null) {
            rateFlipOutAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0, 90);
            rateFlipOutAnimator.setDuration(500);
            updateCameraDistance();
        }

        rateFlipOutAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                boolean show = connectAdView.showAd("vpn_connected_native", (BaseNativeAd) connectedAd);
                if (show) {
                    connectAdView.setVisibility(VISIBLE);
                }
                connectedLayout.setVisibility(INVISIBLE);
                VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_show");
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(rateFlipInAnimator).after(rateFlipOutAnimator);
        set.start();
    }

    /**
     * Acts only while an ad is on screen.
     */
    public void dismissConnectAd() {
        if (connectAdView != null && connectAdView.getVisibility() == VISIBLE) {
            connectAdView.dismissAd();
        }
    }

    /**
     * Progress starts here only after more than 3 failed connects or during an auto reconnect.
     */
    public void startConnectProgress() {
        if (AppContext.getInstance().getCounter() > 3 || VpnAgent.getInstance().isAutoReConnect()) {
            connectProgress.startProgress();
        }
    }

    /**
     * True when the last full ad started by loadFullAd was reported shown.
     */
    public boolean getFullAdShowed() {
        return fullAdShown;
    }

    /**
     * Expects System.currentTimeMillis() values, since transitionTo compares it with that clock.
     */
    public void setClickServerTime(long clickServerTime) {
        this.clickServerTime = clickServerTime;
    }

    public void setOnStatusViewListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The full ad is limited to the cache platform for the splash scene. The native ad is
     * preloaded only when no rating can be shown, because otherwise the rating takes the native
     * ad's place after connecting.
     */
    private void preloadAds() {
        new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_full")
                .setIncludedPlatforms("full_admob_cache")
                .setLoadScene("splash")
                .setVpnConnected(VpnAgent.getInstance().isConnected())
                .build().loadAdAsync();

        if (!RateManager.canShowRate(context, "main")) {
            new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_native")
                    .setExcludedPlatforms("native_fb")
                    .setLoadScene("splash")
                    .setVpnConnected(VpnAgent.getInstance().isConnected())
                    .build().loadAdAsync();
        }
    }

    /**
     * Runs when code 11 fires at the end of the connected animation. The result goes into
     * fullAdPending so the asynchronously loaded ad in loadFullAd is not shown as well.
     */
    private void checkCachedFullAd() {
        BaseAd ad = new AdLoader.AdRequestBuilder(context).setPlacementName("vpn_connected_full")
                .setExcludedPlatforms("full_admob_cache").build().getCachedAd();
        if (ad != null) {
            ad.setVpnConnected(VpnAgent.getInstance().isConnected());
            fullAdPending = AdShowHelper.showAd(ad);
        }
    }

    /**
     * Inflated on first use, with the click routed to onClick. The share image replaces both the
     * duration and connected layouts.
     */
    private void showShareButton() {
        if (shareView == null) {
            shareStub.setVisibility(VISIBLE);
            shareView = findViewById(R.id.status_share_iv);
            shareView.setOnClickListener(this);
        }

        if (durationLayout != null) {
            durationLayout.setVisibility(GONE);
        }
        connectedLayout.setVisibility(INVISIBLE);
        shareView.setVisibility(VISIBLE);
        StatUtil.sendStat(context, "share_home_show");
    }

    /**
     * onServerCheckStarted fires from startRefresh. onServerCheckFinished fires only when the
     * check ends while the refresh panel is still visible, after the next node has been chosen.
     */
    public interface StatusListener {
        void onServerCheckStarted();
        void onServerCheckFinished();
    }
}
