/*
 * Holds the facts of one connection attempt and posts them when run, typically on another thread.
 * run does nothing without a server or a logged-in VpnData.user, and any failure is only printed.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;

import org.json.JSONObject;

/**
 * Reports one connection attempt (the app helper's summary of server and port, plus the result,
 * its start and duration, and the MTU when one was measured) to the CONN URL.
 */
public class SubmitConnRunnable implements Runnable {
    private Context context;
    private long connStartTime;
    private VpnServer server;
    private int portIndex;
    /**
     * An Integer, so null means no MTU was given: the five-argument constructor leaves it null and
     * no "mtu" key is sent.
     */
    private Integer mtu;
    private boolean success;

    public SubmitConnRunnable(Context context, long connStartTime, VpnServer server, int portIndex, boolean success) {
        this.context = context.getApplicationContext();
        this.connStartTime = connStartTime;
        this.server = server;
        this.portIndex = portIndex;
        this.success = success;
    }

    /**
     * A negative mtu means the probe download through the tunnel failed.
     */
    public SubmitConnRunnable(Context context, long connStartTime, VpnServer server, int portIndex, int mtu, boolean success) {
        this(context, connStartTime, server, portIndex, success);
        this.mtu = mtu;
    }

    @Override
    public void run() {
        if (server == null || VpnData.user == null) {
            return;
        }
        try {
            // The app helper builds the base record for the server and the port at portIndex; this
            // method only adds result, timing and MTU.
            JSONObject info = HelperFactory.getAppHelper().buildSummitInfo(context, VpnData.user, server, portIndex);
            info.put("success", success);
            // A start time of 0 or less leaves out start and duration. The duration is measured
            // when run executes, so a delayed run makes it longer.
            if (connStartTime > 0) {
                info.put("start_time", connStartTime);
                info.put("duration", System.currentTimeMillis() - connStartTime);
            }
            if (mtu != null) {
                info.put("mtu", mtu);
            }
            HttpsClient.getInstance().post(UrlGenerator.getUrl(UrlGenerator.Method.CONN), info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
