/*
 * Holds VPN state constants and tracks traffic counters, pushing them to registered listeners.
 * mlastByteCount keeps the total bytes in and out and the increase of each since the previous
 * report. updateByteCount recomputes these and notifies every listener, and a newly added listener
 * first receives the current values.
 */
package co.mellevel.lib.utils;

import java.util.Vector;

public class VpnStatus {
    public static final int DISCONNECTED = 0;
    public static final int STARTING = 3;
    public static final int STARTTED = 4;
    public static final int CONNECTING = 5;
    public static final int AUTHING = 6;
    public static final int SETTING = 7;
    public static final int CONNECTED = 8;
    public static final int RECONNECTING = 9;
    public static final int WAIT = 10;

    /**
     * Slots 0 and 1 hold the last totals in and out, slots 2 and 3 the last increases.
     */
    private static long[] mlastByteCount = new long[]{0, 0, 0, 0};

    private static Vector<ByteCountListener> byteCountListener = new Vector<>();

    public static synchronized void addByteCountListener(ByteCountListener bcl) {
        if (!byteCountListener.contains(bcl)) {
            // A new listener is sent the last known values before being added, so it need not wait
            // for the next update; adding it twice does nothing.
            bcl.updateByteCount(mlastByteCount[0], mlastByteCount[1], mlastByteCount[2], mlastByteCount[3]);
            byteCountListener.add(bcl);
        }
    }

    public static synchronized void removeByteCountListener(ByteCountListener bcl) {
        byteCountListener.remove(bcl);
    }

    public static synchronized void updateByteCount(long in, long out) {
        long lastIn = mlastByteCount[0];
        long lastOut = mlastByteCount[1];

        // A drop in the total yields 0 rather than a negative delta: last in 1000, new in 200
        // gives 0, while new in 1500 gives 500.
        mlastByteCount[2] = Math.max(0, in - lastIn);
        mlastByteCount[3] = Math.max(0, out - lastOut);

        mlastByteCount = new long[]{in, out, mlastByteCount[2], mlastByteCount[3]};
        for (ByteCountListener bcl : byteCountListener) {
            bcl.updateByteCount(in, out, mlastByteCount[2], mlastByteCount[3]);
        }
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }
}
