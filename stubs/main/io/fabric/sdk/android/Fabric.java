// Stand-in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with(context, kits) keeps the kits it was
// started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;
    public final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        // Every call here replaces the kept instance, ignores context and starts no kits;
        // Fabric.with in the library keeps the instance from its first call.
        sInstance = new Fabric(kits);
        return sInstance;
    }
}
