package free.vpn.unblock.proxy.freenetvpn.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CornerImageViewTest {

    /** The splash ad picture takes the cross-fade drawable an image loader hands it. */
    @Test
    public void crossFadeImageIsSet() {
        CornerImageView view = new CornerImageView(Robolectric.buildActivity(Activity.class).setup().get());
        TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(Color.GRAY), new ColorDrawable(Color.RED)});
        view.setImageDrawable(fade);
        assertSame(fade, view.getDrawable());
    }
}
