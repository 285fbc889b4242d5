/*
 * Fans out connectivity-change broadcasts to registered listeners through one shared receiver. The
 * first regObserver registers it for ConnectivityManager.CONNECTIVITY_ACTION, and it is
 * unregistered once the last listener is removed. Registration, removal and dispatch all hold
 * sLock, so the list is never replaced or cleared while a broadcast is being delivered. Each
 * listener holds only a weak reference to its owner instance.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.mellevel.lib.stat.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VpnNetworkChangedReceiver extends BroadcastReceiver {
    private static VpnNetworkChangedReceiver sNetworkReceiver;
    private static List<INetworkChangeListener> sObserverList;
    /**
     * The boolean value is never read. The object serves only as the monitor for the synchronized
     * blocks.
     */
    private static final AtomicBoolean sLock = new AtomicBoolean();

    public static void regObserver(Context context, INetworkChangeListener observer) {
        synchronized (sLock) {
            if (sObserverList == null) {
                sObserverList = Collections.synchronizedList(new ArrayList<INetworkChangeListener>());
                sNetworkReceiver = new VpnNetworkChangedReceiver();

                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(sNetworkReceiver, filter);
            }
            if (!sObserverList.contains(observer)) {
                sObserverList.add(observer);
            }
        }

    }

    public static void unRegObserver(Context context, INetworkChangeListener observer) {
        synchronized (sLock) {
            if (sObserverList == null) {
                return;
            }
            if (sObserverList.contains(observer)) {
                sObserverList.remove(observer);
            }
            // Once the last listener is gone, the receiver is unregistered and both statics are
            // reset. The next regObserver then registers a new receiver.
            if (sObserverList.isEmpty()) {
                try {
                    context.unregisterReceiver(sNetworkReceiver);
                } catch (IllegalArgumentException e) {
                    DebugLog.exception(e);
                }
                sNetworkReceiver = null;
                sObserverList = null;
            }
        }
    }

    private void notifyChanged(Context context) {
        synchronized (sLock) {
            if (sObserverList == null) {
                return;
            }
            // The live list is walked under sLock rather than a copy, unlike the activation
            // receiver. Adding or removing a listener from inside onChanged modifies the list
            // during this iteration.
            for (INetworkChangeListener observer : sObserverList) {
                observer.onChanged(context);
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyChanged(context);
    }

    public static abstract class INetworkChangeListener<T> {
        /**
         * The static list holds the listener strongly until it is unregistered, but the owner is
         * held only weakly. Subclasses get null from it once the owner has been collected.
         */
        protected WeakReference<T> mWeakReference;

        protected INetworkChangeListener(T instance) {
            mWeakReference = new WeakReference<>(instance);
        }

        public abstract void onChanged(Context context);
    }
}
