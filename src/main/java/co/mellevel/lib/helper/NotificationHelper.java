/*
 * Builds the VPN status notification and puts the service in the foreground with it. getContentMsg
 * maps a VpnStatus code to the title, and humanReadableByteCount formats traffic figures for the
 * text. showNotification does nothing until setDisplayBytecount(true) has been called, because the
 * flag starts false.
 */
package co.mellevel.lib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import co.mellevel.lib.utils.VpnStatus;
import co.mellevel.lib.vpnsdk.R;

import java.util.Locale;

/**
 * The ongoing notification of a running VPN: the status as title, the status or byte counts as
 * text. It keeps the service in the foreground.
 */
public class NotificationHelper {
    /**
     * One fixed id, so each showNotification call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 10001;
    private static final String CHANNEL_ID = "vpn_status";
    private boolean displayBytecount;

    /**
     * Bytes as "1.5 MB"; with speed, bits as "12.0 kbit" (the caller appends "/s").
     */
    public static String humanReadableByteCount(long bytes, boolean speed) {
        if (speed) {
            bytes = bytes * 8;
        }
        // Speeds use decimal steps of 1000, and sizes use binary steps of 1024.
        int unit = speed ? 1000 : 1024;
        String suffix = speed ? "bit" : "B";
        if (bytes < unit) {
            // Values below one unit, and negative values, are printed as they are; for example,
            // 512 gives "512 B".
            return bytes + " " + suffix;
        }
        // This is the floor of the logarithm to the unit's base, and it is at least 1 here: 1536
        // bytes gives 1 and 3145728 gives 2.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes the prefix letters, so 1 picks k or K; speeds use lower-case k for kilo.
        char prefix = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
        // For example, 1536 bytes gives "1.5 KB", and 1500 bytes as a speed are 12000 bits, giving
        // "12.0 kbit". Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%.1f %s%s", bytes / Math.pow(unit, exp), prefix, suffix);
    }

    /**
     * Off after the VPN closed, so a late byte count does not bring the notification back.
     */
    public void setDisplayBytecount(boolean display) {
        displayBytecount = display;
    }

    public String getContentMsg(Context context, int status) {
        switch (status) {
            case VpnStatus.CONNECTED:
                return context.getString(R.string.vpn_state_connected);
            case VpnStatus.STARTING:
            case VpnStatus.STARTTED:
            case VpnStatus.CONNECTING:
                return context.getString(R.string.vpn_state_connecting);
            case VpnStatus.AUTHING:
                return context.getString(R.string.vpn_state_auth);
            case VpnStatus.SETTING:
                return context.getString(R.string.vpn_state_config);
            case VpnStatus.RECONNECTING:
                return context.getString(R.string.vpn_state_reconnecting);
            case VpnStatus.WAIT:
                return context.getString(R.string.vpn_state_wait);
            default:
                // Any status not listed, including unknown codes, reads as disconnected.
                return context.getString(R.string.vpn_state_disconnected);
        }
    }

    public void showNotification(Service service, String content, String ticker, int status) {
        if (!displayBytecount) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O on; creating an existing id again does not add a
            // second channel, so this can run on every call.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // This is null when the app has no launcher activity, and then tapping the notification
        // opens nothing.
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        // Ongoing keeps the notification from being swiped away, and only-alert-once keeps the
        // frequent updates silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle(getContentMsg(service, status))
                .setContentText(content)
                .setTicker(ticker)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(service, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Reusing the id updates the foreground notification in place.
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
