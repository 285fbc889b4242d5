/*
 * Host helper for the start command and the tests under Robolectric: it plays the device's part
 * for the VPN. start() installs the openvpn stand-in executable where VPNLaunchHelper looks (the
 * native library dir, which Robolectric leaves unset) and starts the servers the VPN reaches
 * (ApiServer, VpnEndpoint); runServices() starts the services the app asked for (Robolectric
 * starts none by itself) and destroys those that stopped themselves.
 * Needs the shadows ShadowLocalSocket, ShadowLocalServerSocket and ShadowVpnServiceBuilder.
 */
package co.mellevel.stub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import co.mellevel.stub.openvpn.OpenVpnProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class VpnHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    public static void start(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
        }
        // VPNLaunchHelper.OPENVPN_EXECUTABLE
        File executable = new File(info.nativeLibraryDir, "libopenvpn.so");
        executable.getParentFile().mkdirs();
        String script = "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -XX:TieredStopAtLevel=1 -cp '"
                + System.getProperty("java.class.path") + "' " + OpenVpnProcess.class.getName() + " \"$@\"\n";
        FileOutputStream out = new FileOutputStream(executable);
        out.write(script.getBytes("UTF-8"));
        out.close();
        executable.setExecutable(true);
        ApiServer.start();
        VpnEndpoint.start();
    }

    /**
     * Destroys the running services (their VPN sessions end) and stops the servers.
     */
    public static void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        VpnEndpoint.stop();
        ApiServer.stop();
    }

    /**
     * Returns whether a service was started or destroyed.
     */
    public static boolean runServices() throws ClassNotFoundException {
        boolean acted = false;
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            // A device destroys a service soon after it stops itself; here onDestroy waits for the
            // next runServices call.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
                acted = true;
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // One startId counter is shared by all services, so ids do not count from 1 per
            // service as on a device, and flags are always 0.
            controller.withIntent(intent).startCommand(0, ++startId);
            acted = true;
        }
        return acted;
    }
}
