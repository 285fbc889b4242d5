/*
 * Checks under Robolectric that a SpreadImageView built from a bare context and given a 100×40
 * bitmap afterwards draws only a 1-pixel-wide strip of it on its first frame.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpreadImageViewTest {

    /** Made in code, the view takes its image later and spreads it from the left, 1 % a frame. */
    @Test
    public void viewMadeInCodeSpreadsTheImageSetLater() {
        SpreadImageView view = new SpreadImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setImageBitmap(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
        // An exact 100 by 40 measure and layout give the view the bitmap's own size, so each
        // percent of the spread is one pixel of width.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 40);

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Robolectric's shadow canvas records each draw call as text, and the assertion searches
        // that record.
        String drawn = shadowOf(canvas).getDescription();
        // 1 % of the 100-pixel width is 1.0, drawn at the full 40-pixel height.
        assertTrue(drawn, drawn.contains("with height=40.0 and width=1.0"));
    }
}
