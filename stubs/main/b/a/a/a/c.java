// Stand-in for Fabric (io.fabric.sdk.android.Fabric, under the obfuscated name b.a.a.a.c the tree
// calls): Fabric.with(context, kits) keeps the kits it was started with.
package b.a.a.a;

import android.content.Context;

public class c {
    private static c sInstance;
    public final Object[] kits;

    private c(Object[] kits) {
        this.kits = kits;
    }

    /** with(Context, Kit...) */
    public static synchronized c a(Context context, Object... kits) {
        sInstance = new c(kits);
        return sInstance;
    }
}
