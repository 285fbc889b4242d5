/*
 * Static ad and session timing helper. showAd shows a given ad unless less than 60 s has passed
 * since the last recorded show, with an interstitial flag that skips this check. It records the
 * show time and attaches a listener that reports clicks to the VPN agent and detaches itself on
 * close. Separately, a session start time is formatted as an elapsed HH:MM:SS string.
 */
package free.vpn.unblock.proxy.freenetvpn.b;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;

public class AdShowHelper {

    private static long startTime;

    /**
     * 0 until the first show, so before any ad the elapsed time equals the current epoch
     * milliseconds and every interval check passes.
     */
    private static long lastShowTime = 0L;

    public static void markAdShown() {
        setLastShowTime(System.currentTimeMillis());
    }

    public static void setLastShowTime(long time) {
        lastShowTime = time;
    }

    public static boolean canShowAd() {
        return isIntervalElapsed(60);
    }

    /**
     * The seconds are converted to milliseconds. For example, 60 requires lastShowTime to be at
     * least 60000 ms in the past.
     */
    public static boolean isIntervalElapsed(long seconds) {
        return System.currentTimeMillis() - lastShowTime >= seconds * 1000L;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long start) {
        startTime = start;
    }

    /**
     * Example: spend 3725 s gives 3725/3600=1 hour, (3725/60)%60=2 minutes, 3725%60=5 seconds, so
     * "01:02:05". Hours are capped at 99. If startTime was never set, the elapsed time counts from
     * the epoch and hits the cap.
     */
    public static String formatSessionTime() {
        StringBuilder builder = new StringBuilder();

        long spend = (System.currentTimeMillis() - startTime) / 1000;
        int time = (int) (spend / 3600);
        builder.append(padTwoDigits(time > 99 ? 99 : time));
        time = (int) ((spend / 60) % 60);
        builder.append(":");
        builder.append(padTwoDigits(time));
        time = (int) (spend % 60);
        builder.append(":");
        builder.append(padTwoDigits(time));

        return builder.toString();
    }

    /**
     * 1 to 9 get a leading zero. 10 and above are returned as plain decimal text.
     */
    public static String padTwoDigits(int num) {
        if (num == 0) {
            return "00";
        } else if (num > 0 && num < 10) {
            return "0" + Integer.toString(num);
        } else {
            return "" + num;
        }
    }

    public static boolean showAd(BaseAd ad) {
        return showAd(ad, false);
    }

    /**
     * isInter skips the interval gate. Native ads other than HomeFullAd are refused. The method
     * returns true, and records the time, only for a show that does not throw.
     */
    public static boolean showAd(final BaseAd ad, boolean isInter) {
        boolean success = false;
        if (!isInter && !canShowAd()) {
        } else if (ad != null && (!(ad instanceof BaseNativeAd) || ad instanceof HomeFullAd)) {
            try {
                ad.show();
                markAdShown();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is attached after show() whether or not show threw, and it clears
            // itself in onClose.
            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
                    VpnAgent.getInstance().sendSkipVPNStat("vpn_8_shunt_click");
                }

                @Override
                public void onClose() {
                    super.onClose();
                    ad.setAdListener(null);
                }
            });
        }
        return success;
    }
}
