/*
 * Checks the welcome screen shown when VIP starts. With free_vip, it names the granted days, shows
 * its picture and sizes its window to 80% of the screen width, and its enjoy control returns to
 * the VIP page and finishes. Without free_vip, it shows a generic thank-you.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipWelcomeActivityTest {

    @Test
    public void welcomeShowsDaysAndEnjoyReturnsToTheVipPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipWelcomeActivity.class)
                .putExtra("free_vip", true).putExtra("vip_days", 7);
        VipWelcomeActivity activity = Robolectric.buildActivity(VipWelcomeActivity.class, intent).setup().get();

        assertEquals("You got 7 days of VIP for free.", ((TextView) activity.findViewById(R.id.vip_days_tv)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.vip_iv)).getDrawable());
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The cast truncates: a 1080 px screen gives 864, and 1081 gives 864.8, which becomes 864.
        assertEquals((int) (screenWidth * 0.8), activity.getWindow().getAttributes().width);

        activity.findViewById(R.id.vip_enjoy_tv).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipBisinessActivity.class.getName(), next.getComponent().getClassName());
        // SINGLE_TOP with CLEAR_TOP brings an existing VIP page forward and drops the screens
        // above it instead of stacking a second copy; assertEquals requires exactly these two
        // flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // Finishing keeps the welcome screen from staying in the back stack under the VIP page.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchasedVipShowsTheGenericText() {
        // No vip_days extra is passed: the generic text must not depend on it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipWelcomeActivity.class).putExtra("free_vip", false);
        VipWelcomeActivity activity = Robolectric.buildActivity(VipWelcomeActivity.class, intent).setup().get();

        assertEquals("Thank you! Your VIP is now active.", ((TextView) activity.findViewById(R.id.vip_days_tv)).getText().toString());
    }
}
