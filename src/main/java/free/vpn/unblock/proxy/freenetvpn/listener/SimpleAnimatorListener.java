package free.vpn.unblock.proxy.freenetvpn.listener;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with empty callbacks, so callers override only the ones they need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
