/*
 * Checks under Robolectric that an EyeImgView set to status 5, then to status 4 after 900 ms, ends
 * fully opaque.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EyeImgViewTest {

    /** As the main screen does on a connect: connecting fades the icon, connected shows it opaque again. */
    @Test
    public void connectedAfterConnectingIsFullyOpaque() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EyeImgView view = new EyeImgView(activity);
        activity.setContentView(view);

        view.setStatus(5);
        // Runs 900 ms of posted main-looper work, so whatever status 5 started is under way when
        // status 4 comes.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        view.setStatus(4);

        // Both the image alpha and the view alpha are checked exactly, so a fade left on either
        // fails.
        assertEquals(255, view.getImageAlpha());
        assertEquals(1f, view.getAlpha(), 0f);
    }
}
