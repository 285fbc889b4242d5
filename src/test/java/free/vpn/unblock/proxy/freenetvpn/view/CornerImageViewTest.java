/*
 * Checks CornerImageView in two cases. A TransitionDrawable passed to setImageDrawable is kept as
 * the same object. A border width set after a first draw shows up in the next draw, which is
 * measured through the last path recorded on a Robolectric canvas.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CornerImageViewTest {

    /** The splash ad picture takes the cross-fade drawable an image loader hands it. */
    @Test
    public void crossFadeImageIsSet() {
        CornerImageView view = new CornerImageView(Robolectric.buildActivity(Activity.class).setup().get());
        // Any two layers make a valid TransitionDrawable.
        TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.GRAY), new ColorDrawable(Color.RED)});
        view.setImageDrawable(fade);
        // assertSame rather than assertEquals: the view must keep this exact object, not a copy or
        // a wrapper.
        assertSame(fade, view.getDrawable());
    }

    /** A border set after the first draw is drawn around the image. */
    @Test
    public void borderAddedAfterTheFirstDrawIsDrawn() {
        CornerImageView view = new CornerImageView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        // The first draw happens with no border, so the border set next must be picked up without
        // another measure or layout.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        view.setBorderWidthDP(2);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The last path painted on the shadow canvas is taken to be the border.
        Path border = shadowOf(canvas).getDrawnPath(shadowOf(canvas).getPathPaintHistoryCount() - 1);
        RectF bounds = new RectF();
        border.computeBounds(bounds, true);
        // With a 100 px view and 2 dp of border, at Robolectric's default density of 1 the bounds
        // are expected to be 102 px wide; the 0.5 delta allows for rounding.
        assertEquals(102f, bounds.width(), 0.5f);
    }
}
