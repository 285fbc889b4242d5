/*
 * Fans one in-app broadcast out to any number of listeners. The first registerObserver call
 * creates the shared list and registers a single receiver for the package-scoped order-verified
 * action; later calls only add listeners. When unRegisterObserver empties the list, the receiver
 * is unregistered and both statics go back to null, so the next registration starts over. Every
 * broadcast received calls onVipVerifySuccess on each listener, ignoring the intent's contents.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.vip.utils.VipUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VipOrderVerifiedReceiver extends BroadcastReceiver {
    public static final String BROADCAST_ORDER_VERIFIED = "vip_order_verified";
    private static List<IVipOrderVerifiedListener> sObserverList;
    private static VipOrderVerifiedReceiver sVipVerifyReceiver;

    public static void registerObserver(Context context, IVipOrderVerifiedListener listener) {
        if (sObserverList == null) {
            sObserverList = Collections.synchronizedList(new ArrayList<>());

            sVipVerifyReceiver = new VipOrderVerifiedReceiver();
            // The action is prefixed with the package name, e.g.
            // "com.app.vipsdk.vip_order_verified", so the sender must build it through
            // VipUtil.getVipAction too.
            IntentFilter filter = new IntentFilter(VipUtil.getVipAction(context, BROADCAST_ORDER_VERIFIED));
            // From API 33 the export flag is passed explicitly; not exported means broadcasts from
            // other apps are not delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(sVipVerifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(sVipVerifyReceiver, filter);
            }
        }

        // The base listener class does not override equals, so this dedupes by instance: adding
        // the same object twice keeps one entry.
        if (!sObserverList.contains(listener)) {
            sObserverList.add(listener);
        }
    }

    public static void unRegisterObserver(Context context, IVipOrderVerifiedListener listener) {
        if (sObserverList != null) {
            if (sObserverList.contains(listener)) {
                sObserverList.remove(listener);
            }

            if (sObserverList.isEmpty()) {
                try {
                    // Throws IllegalArgumentException when given a context other than the one used
                    // to register; it is logged and the statics are still cleared.
                    context.unregisterReceiver(sVipVerifyReceiver);
                } catch (IllegalArgumentException e) {
                    DebugLog.exception(e);
                }
                sVipVerifyReceiver = null;
                sObserverList = null;
            }
        }
    }

    private void notifyVipVerifySuccess() {
        if (sObserverList != null) {
            // A copy is walked, so a listener may unregister itself from its callback.
            for (IVipOrderVerifiedListener listener : new ArrayList<>(sObserverList)) {
                listener.onVipVerifySuccess();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyVipVerifySuccess();
    }


    /**
     * Holds its referent weakly, so a listener sitting in the static list does not keep that
     * object alive; callbacks must expect mWeakReference.get() to return null.
     */
    public static abstract class IVipOrderVerifiedListener<T> {
        protected WeakReference<T> mWeakReference;

        protected IVipOrderVerifiedListener(T referent) {
            mWeakReference = new WeakReference<>(referent);
        }

        public abstract void onVipVerifySuccess();
    }
}
