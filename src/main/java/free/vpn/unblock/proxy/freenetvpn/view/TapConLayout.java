/*
 * Drives a tap-to-connect button. setStatus maps a numeric status to an icon and label, the
 * layout's visibility, and an optional pointing-hand hint, while a tap on the button asks the
 * hosting MainActivity to connect or to cancel. status, wasConnected and clickable are shared by
 * both paths: a tap records whether the VPN was connected, and a later status 3 uses that to show
 * a one-second disconnecting label during which taps are ignored. setTapHandView must be called
 * before the first status change, because every change hides the hand view.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;

public class TapConLayout extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView tapImage;
    private ImageView tapHandView;
    private TextView tapText;
    private AnimatorSet handAnimator;
    /**
     * Starts at 1, so setStatus(1) on a new layout does nothing.
     */
    private int status = 1;
    private boolean wasConnected = false;
    private boolean clickable = true;
    /**
     * Created on the thread that constructs the layout, and runs the delayed disconnecting step
     * there.
     */
    private Handler handler = new Handler();

    public TapConLayout(Context context) {
        this(context, null);
    }

    public TapConLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapConLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_tap_connect, this, true);
        tapImage = findViewById(R.id.tap_img);
        tapText = findViewById(R.id.tap_tv);
        tapImage.setOnClickListener(this);
    }

    public void setStatus(int newStatus) {
        if (newStatus != status) {
            // Only code 2 hides the layout, so any later change shows it again.
            if (newStatus != 2) {
                setVisibility(VISIBLE);
            }
            // The hand hint is cleared on every change; only code 6 turns it back on.
            stopHandAnimation();
            switch (newStatus) {
                case 5:
                    showConnectingText();
                    break;

                case 3:
                    if (wasConnected) {
                        showDisconnectingText();
                    } else {
                        showDisconnectedText();
                    }
                    break;

                case 6:
                    startHandAnimation();
                    showRetryText();
                    break;
                case 7:
                case 8:
                    showRetryText();
                    break;

                case 9:
                    showAutoRetryText();
                    break;

                case 12:
                    showCheckingText();
                    break;

                case 1:
                    showDisconnectedText();
                    break;

                case 4:
                    showConnectedText();
                    break;

                // Code 10 cancels the pending disconnecting step and the hint, but leaves the icon
                // and label as they were.
                case 10:
                    reset();
                    break;

                case 2:
                    hideLayout();
                    break;
            }
            status = newStatus;
        }
    }

    private void stopHandAnimation() {
        tapHandView.setVisibility(GONE);
        if (handAnimator != null && handAnimator.isRunning()) {
            handAnimator.cancel();
        }
    }

    private void startHandAnimation() {
        tapHandView.setVisibility(VISIBLE);
        if (handAnimator == null) {
            // The hand moves 35 dp left and 20 dp down at the same time, 1500 ms each way,
            // reversing forever. The set is built once and only restarted afterwards.
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(tapHandView, View.TRANSLATION_X, 0, -AppUtils.dpToPxFloat(AppContext.getInstance(), 35));
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(tapHandView, View.TRANSLATION_Y, 0, AppUtils.dpToPxFloat(AppContext.getInstance(), 20));
            animator1.setRepeatCount(ObjectAnimator.INFINITE);
            animator1.setRepeatMode(ObjectAnimator.REVERSE);
            animator2.setRepeatCount(ObjectAnimator.INFINITE);
            animator2.setRepeatMode(ObjectAnimator.REVERSE);
            handAnimator = new AnimatorSet();
            handAnimator.setDuration(1500);
            handAnimator.playTogether(animator1, animator2);
        }
        handAnimator.start();
    }

    private void hideLayout() {
        setVisibility(INVISIBLE);
    }

    private void showConnectingText() {
        tapImage.setImageResource(R.drawable.ic_tap_connecting);
        tapText.setText(context.getString(R.string.tap_connecting));
    }

    private void showCheckingText() {
        tapImage.setImageResource(R.drawable.ic_tap_connecting);
        tapText.setText(context.getString(R.string.tap_checking));
    }

    private void showConnectedText() {
        tapImage.setImageResource(R.drawable.ic_tap_connected);
        tapText.setText(context.getString(R.string.tap_connected));
    }

    private void showDisconnectedText() {
        tapImage.setImageResource(R.drawable.ic_tap_disconnected);
        tapText.setText(context.getString(R.string.tap_to_connect));
    }

    private void showRetryText() {
        tapImage.setImageResource(R.drawable.ic_tap_disconnected);
        tapText.setText(context.getString(R.string.retry));
    }

    private void showAutoRetryText() {
        tapImage.setImageResource(R.drawable.ic_tap_disconnected);
        tapText.setText(context.getString(R.string.auto_retry));
    }

    /**
     * Shows the disconnecting state for 1000 ms with taps blocked, then switches to the
     * tap-to-connect label; status stays 3 throughout.
     */
    private void showDisconnectingText() {
        tapImage.setImageResource(R.drawable.ic_tap_connecting);
        tapText.setText(context.getString(R.string.tap_disconnecting));
        wasConnected = false;

        clickable = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickable = true;
                showDisconnectedText();
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tap_img) {
            handleTap();
        }
    }

    private void handleTap() {
        // Taps are dropped during the disconnecting delay and when the layout is not hosted by
        // MainActivity.
        if (!clickable || !(context instanceof MainActivity)) {
            return;
        }

        // Recorded on every tap before acting, so a later status 3 can tell whether a connected
        // session was just ended.
        wasConnected = VpnAgent.getInstance().isConnected();
        // Status 4 (connected), status 5 (connecting) or an agent that reports a live connection
        // turns the tap into a cancel request instead of a new connection.
        if (status == 4 || status == 5 || VpnAgent.getInstance().isConnected()) {
            ((MainActivity) context).setConnectCancelled(true);
            return;
        }
        ((MainActivity) context).connectVpn();
    }

    public void setTapHandView(ImageView handView) {
        this.tapHandView = handView;
    }

    /**
     * Drops every pending handler callback, including the delayed end of the disconnecting state,
     * and stops the hand hint.
     */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        stopHandAnimation();
    }
}
