/*
 * Shows the eye icon for a numeric connection status by swapping drawables and running alpha or
 * flip animations on the view itself. setStatus acts only when the code changes. It first clears
 * any running effect through resetAnimations, then picks one show method, and stores the code
 * last. The four animators are built lazily on first use and kept in fields, so later states reuse
 * the same objects and resetAnimations can cancel whichever one is running. Codes 6 to 8 share the
 * error pulse; a code outside 1 to 9 only resets and is stored.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.listener.SimpleAnimatorListener;

public class EyeImgView extends AppCompatImageView {
    /**
     * Starts at 1, so a first setStatus(1) on a new view is ignored and sets no drawable.
     */
    private int status = 1;
    private AnimatorSet animatorSet;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator errorAnimator;

    public EyeImgView(Context context) {
        this(context, null);
    }

    public EyeImgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EyeImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
    }

    public void setStatus(int newStatus) {
        if (newStatus != status) {
            // Runs before the new state so alpha, rotation and a running set, flip or pulse from the
            // previous state do not carry over.
            resetAnimations();
            switch (newStatus) {
                case 6:
                case 7:
                case 8:
                    showErrorAnimation();
                    break;

                // Code 5 sets no drawable up front: the connecting sequence fades whatever icon is
                // showing and swaps in the connected one itself.
                case 5:
                    showConnectingAnimation();
                    break;

                case 1:
                    showDisconnected();
                    break;

                case 4:
                    showConnected();
                    break;

                case 2:
                    showNetWrong();
                    break;

                case 3:
                    showUnconnected();
                    break;

                case 9:
                    showBusyIcon();
                    break;
            }
            status = newStatus;
        }
    }

    /**
     * Restores full opacity and a flat icon so a state with no animation starts from a plain
     * image; a cancelled animator leaves its property wherever it stopped.
     */
    private void resetAnimations() {
        setAlpha(1f);
        setRotationX(0);
        setRotationY(0);
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        if (errorAnimator != null && errorAnimator.isRunning()) {
            errorAnimator.cancel();
        }
    }

    private void showBusyIcon() {
        setImageResource(R.drawable.ic_eye_busy);
    }

    private void showErrorAnimation() {
        setImageResource(R.drawable.ic_eye_error);
        startErrorPulse();
    }

    private void showNetWrong() {
        setImageResource(R.drawable.ic_eye_net_wrong);
        startRotateAnimation();
    }

    private void showUnconnected() {
        setImageResource(R.drawable.ic_eye_unconnect);
    }

    private void showConnectingAnimation() {
        startConnectingAnimation();
    }

    private void showConnected() {
        setImageResource(R.drawable.ic_eye_connected);
    }

    private void showDisconnected() {
        setImageResource(R.drawable.ic_eye_unconnect);
    }

    private void startErrorPulse() {
        if (errorAnimator == null) {
            // Fades to 10% and back in 300 ms. A repeat count of 2 plays it three times, about 900
            // ms in all, and it ends at full opacity.
            errorAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0.1f, 1);
            errorAnimator.setDuration(300);
            errorAnimator.setRepeatCount(2);
            errorAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        errorAnimator.start();
    }

    private void startConnectingAnimation() {
        // The fade-out runs once over 1000 ms, and its end listener swaps in the connected icon,
        // so the icon changes while it is nearly invisible.
        if (fadeOutAnimator == null) {
            fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0.1f);
            fadeOutAnimator.setDuration(1000);
            fadeOutAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setImageResource(R.drawable.ic_eye_connected);
                }
            });
        }
        if (fadeInAnimator == null) {
            // After the swap, fades back in over 1500 ms and then reverses forever, pulsing
            // between 10% and full opacity until the next reset.
            fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.1f, 1);
            fadeInAnimator.setDuration(1500);
            fadeInAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fadeInAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            // The set is wired only once; the fade-in starts only after the fade-out ends.
            animatorSet.play(fadeInAnimator).after(fadeOutAnimator);
        }

        animatorSet.start();
    }

    private void startRotateAnimation() {
        if (rotateAnimator == null) {
            // The 14 values are evenly spaced keyframes over 2000 ms, about 154 ms apart. The icon
            // flips to 180 degrees about the X axis and back within roughly 308 ms, then stays
            // flat for the remaining ~1692 ms before restarting, giving a short flip every two
            // seconds.
            rotateAnimator = ObjectAnimator.ofFloat(this, "rotationX", 0, 180f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            rotateAnimator.setDuration(2000);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        rotateAnimator.start();
    }
}
