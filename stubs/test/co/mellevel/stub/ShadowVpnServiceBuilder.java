/*
 * Host piece for Robolectric: android.net.VpnService.Builder. Its String overloads need
 * InetAddress.parseNumericAddress, which only Android's libcore has, so they go through the
 * InetAddress overloads; establish() gives the tun descriptor (the read end of a pipe) instead of
 * Robolectric's null; addDisallowedApplication checks the package with the app's package manager,
 * as Robolectric has no package service for the builder's own check.
 */
package co.mellevel.stub;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;
    private final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Unlike Android's builder, this never throws UnsupportedOperationException after
        // addAllowedApplication was called.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return builder;
    }

    public List<String> getDisallowedApplications() {
        return disallowedApplications;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        } catch (IOException e) {
            return null;
        }
    }

    private static InetAddress numeric(String address) {
        try {
            // A host name is looked up here, while Android's numeric parsing rejects it with
            // IllegalArgumentException; only a name that cannot be resolved throws that here.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address);
        }
    }
}
