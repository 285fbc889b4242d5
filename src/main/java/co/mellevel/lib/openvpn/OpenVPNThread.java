/*
 * Starts the openvpn binary with the given arguments and drains its output on a daemon thread. It
 * waits for the binary to exit, then calls the service's processDied. LD_LIBRARY_PATH is set to
 * the native library directory when one is given, so the binary can load libraries from it.
 * Nothing is reported when the run ends by interrupt.
 */
package co.mellevel.lib.openvpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the openvpn process until it exits or this thread is interrupted, then tells the service.
 */
public class OpenVPNThread implements Runnable {
    private final OpenVpnService mService;
    private final String[] mArgv;
    private final String mNativeDir;

    public OpenVPNThread(OpenVpnService service, String[] argv, String nativeLibraryDir) {
        mService = service;
        mArgv = argv;
        mNativeDir = nativeLibraryDir;
    }

    /**
     * An interrupt comes from the service stopping the process itself, so only an exit or a
     * failed start is reported.
     */
    @Override
    public void run() {
        Process process = null;
        try {
            if (mArgv == null) {
                Log.e(OpenVpnService.TAG, "No openvpn executable");
            } else {
                // stderr is merged into stdout, so one reader drains both, and neither pipe can
                // fill up and block the process.
                ProcessBuilder builder = new ProcessBuilder(mArgv).redirectErrorStream(true);
                if (mNativeDir != null) {
                    builder.environment().put("LD_LIBRARY_PATH", mNativeDir);
                }
                process = builder.start();
                // The reader starts before waitFor, so output keeps being consumed while the
                // process runs.
                logOutput(process);
                int exitValue = process.waitFor();
                if (OpenVpnService.isDebug()) {
                    Log.i(OpenVpnService.TAG, "openvpn exited with " + exitValue);
                }
            }
        } catch (InterruptedException e) {
            // Only waitFor throws this, and it runs after process is set, so process is not null
            // here.
            process.destroy();
            return;
        } catch (IOException e) {
            Log.e(OpenVpnService.TAG, "Cannot start openvpn: " + e.getMessage());
        }
        // Reached after a normal exit, a missing argument list or a failed start.
        mService.processDied();
    }

    private void logOutput(final Process process) {
        Thread logger = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (OpenVpnService.isDebug()) {
                            Log.d(OpenVpnService.TAG, line);
                        }
                    }
                } catch (IOException e) {
                    // process gone
                }
            }
        }, "OpenVPNProcessOutput");
        // A daemon, so it never keeps the process alive; it ends on its own when the output stream
        // reaches its end.
        logger.setDaemon(true);
        logger.start();
    }
}
