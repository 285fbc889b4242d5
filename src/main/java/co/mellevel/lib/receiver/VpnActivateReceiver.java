/*
 * Fans out activation-step broadcasts to registered listeners through one shared receiver. The
 * first regObserver call creates the listener list and registers a single receiver for the action
 * VpnHelper returns; later calls only add listeners. When unRegObserver empties the list, it
 * unregisters the receiver and resets both statics, so the next registration starts over.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnActivateReceiver extends BroadcastReceiver {

    private static VpnActivateReceiver sActivateReceiver;
    private static List<IActivateListener> sObserverList;
    public static final String ACTIVATE_STEP = "step";

    /**
     * The contains check ignores duplicate listeners. The receiver is registered with the context
     * passed on the first call, so later unregistering needs a context that accepts it.
     */
    public static void regObserver(Context context, IActivateListener observer) {
        if (sObserverList == null) {
            sObserverList = Collections.synchronizedList(new ArrayList<IActivateListener>());
            sActivateReceiver = new VpnActivateReceiver();

            IntentFilter filter = new IntentFilter(VpnHelper.getActivateStatusAction());
            context.registerReceiver(sActivateReceiver, filter);
        }
        if (!sObserverList.contains(observer)) {
            sObserverList.add(observer);
        }
    }

    public static void unRegObserver(Context context, IActivateListener observer) {
        if (sObserverList == null) return;
        if (sObserverList.contains(observer)) {
            sObserverList.remove(observer);
        }
        if (sObserverList.isEmpty()) {
            try {
                // If this context never registered the receiver, the IllegalArgumentException is
                // logged and the statics are still cleared.
                context.unregisterReceiver(sActivateReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.exception(e);
            }
            // Clearing both statics makes the next regObserver create and register a new receiver.
            sActivateReceiver = null;
            sObserverList = null;
        }
    }

    private void notifyActivated(int step) {
        if (sObserverList == null) {
            return;
        }
        // A copy is walked, so a listener may unregister itself (or others register) meanwhile.
        for (IActivateListener observer : new ArrayList<>(sObserverList)) {
            observer.onActivated(step);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the "step" extra delivers -1 to every listener.
        int step = intent.getIntExtra(ACTIVATE_STEP, -1);
        notifyActivated(step);
    }

    public interface IActivateListener {
        void onActivated(int step);
    }
}
