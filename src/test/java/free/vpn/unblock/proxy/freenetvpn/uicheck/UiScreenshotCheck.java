package free.vpn.unblock.proxy.freenetvpn.uicheck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.support.VpnTestSupport;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** ui helper's own look at the screens (not committed). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UiScreenshotCheck {
    @Test
    public void shots() throws Exception {
        Field f = Class.forName("free.vpn.unblock.proxy.freenetvpn.b.AppPreferences").getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        VpnTestSupport.resetVpnSdk();
        co.mellevel.stub.ApiServer.start();
        co.mellevel.stub.VpnEndpoint.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(1);
            shot(a, "policy");
            a.findViewById(R.id.policy_agree_tv).performClick();
            idle(4);
            shot(a, "splash");
            idle(4);
            VpnTestSupport.waitFor(() -> co.mellevel.lib.VpnAgent.getInstance().isPrepared(), 30);
            idle(1);
            shot(a, "main");
            a.findViewById(R.id.main_server_tv).performClick();
            idle(1);
            shot(a, "servers");
            a.onBackPressed();
            a.onError(3, "");
            idle(2);
            shot(a, "error");
            android.widget.ImageView eye = a.findViewById(R.id.main_eye_iv);
            System.out.println("EYE drawable alpha=" + eye.getDrawable().getAlpha() + " bounds=" + eye.getDrawable().getBounds() + " imageAlpha=" + eye.getImageAlpha() + " res=" + shadowOf(eye.getDrawable()).getCreatedFromResId() + " err=" + R.drawable.ic_eye_error + " layer=" + eye.getLayerType() + " vis=" + eye.isShown());
        } finally {
            co.mellevel.stub.VpnEndpoint.stop();
            co.mellevel.stub.ApiServer.stop();
        }
    }

    private static void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + name);
        print(root, "");
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/ui/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + t + (v.getAlpha() != 1 ? " alpha=" + v.getAlpha() : "") + (v.getRotationX() != 0 ? " rotX=" + v.getRotationX() : "") + (v.getScaleY() != 1 ? " scaleY=" + v.getScaleY() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
