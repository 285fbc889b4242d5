/*
 * Opens the About screen, checks that the version label reads "V 1.0", then taps the privacy
 * policy link and reads the shadow's record of started activities to check that
 * PrivacyPolicyActivity was opened.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionAndOpensThePolicy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        activity.findViewById(R.id.textViewPrivacyPolicy).performClick();
        // Returns null if the tap started nothing, and the next line would then throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }
}
