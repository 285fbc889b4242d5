/*
 * Rate-limits toasts: all four methods share lastToastTime, so any shown toast blocks every kind
 * of toast for the next 2000 ms. The stamp is set only after a toast is shown, so blocked calls do
 * not extend the wait. lastToastTime starts at 0, so the first call always shows.
 */
package free.vpn.unblock.proxy.freenetvpn.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static long lastToastTime;

    public static void showShortToast(final Context context, final int id) {
        if (!isToastCooldownOver()) {
            return;
        }

        String txt = context.getResources().getString(id);
        Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showShortToast(final Context context, final String txt) {
        if (!isToastCooldownOver()) {
            return;
        }

        Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showLongToast(final Context context, final int id) {
        if (!isToastCooldownOver()) {
            return;
        }

        String txt = context.getResources().getString(id);
        Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showLongToast(final Context context, final String txt) {
        if (!isToastCooldownOver()) {
            return;
        }

        Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    private static boolean isToastCooldownOver() {
        //每2秒只弹出一个
        return (System.currentTimeMillis() - lastToastTime) >= 2000;
    }
}
