/*
 * Builds the command line that starts the bundled openvpn binary against the client config file in
 * the app's cache dir. It first checks that the binary can be run and answers null when it cannot.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;

import java.io.File;

public class VPNLaunchHelper {
    /**
     * The openvpn executable, shipped in the native library dir under a library name so that the
     * installer unpacks it there and it may be executed.
     */
    static final String OPENVPN_EXECUTABLE = "libopenvpn.so";

    /**
     * The openvpn command line for the config that VpnUtils.saveConfigFile wrote, or null when
     * the executable is missing.
     */
    public static String[] buildOpenvpnArgv(Context context) {
        File executable = new File(context.getApplicationInfo().nativeLibraryDir, OPENVPN_EXECUTABLE);
        // canExecute is false both when the file is absent and when it lacks execute permission,
        // so either case gives null.
        if (!executable.canExecute()) {
            return null;
        }
        // Only the path is built here and the file is not checked, so the config must already be
        // in the cache dir when the process starts.
        File config = new File(context.getCacheDir(), OpenVpnService.CLIENT_CONFIG_FILE);
        return new String[]{executable.getAbsolutePath(), "--config", config.getAbsolutePath()};
    }
}
