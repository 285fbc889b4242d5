/*
 * Tests the rating card that RateManager gives for the main key. showCard attaches the card to an
 * activity's content view with a listener that records each callback in calls. The tests press a
 * star, then inspect the recorded order, the started store intent, and whether RateManager still
 * offers the card.
 */
package co.mellevel.lib.rate;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import co.mellevel.lib.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {
    /**
     * Callback names in arrival order, for example star5 then dismiss; JUnit creates a new test
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private RateDialogFragment showCard(FragmentActivity activity) {
        RateDialogFragment card = RateManager.getRateFragment(activity, "main");
        card.setRateClickListener(new RateClickListenerAdapter() {
            @Override
            public void onStarClick(int star) {
                calls.add("star" + star);
            }

            @Override
            public void onFeedback() {
                calls.add("feedback");
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        });
        // commitAllowingStateLoss followed by idling the main looper gets the fragment attached
        // and its view created before the test looks up star views.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card, "rate_fragment").commitAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    @Test
    public void fiveStarsOpenTheStoreAndTheCardIsNoLongerDue() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(RateManager.canShowRate(activity, "main"));
        // Before the user has rated, a full ad is not allowed for this key.
        assertFalse(RateManager.allowFullAd(activity, "main"));
        RateDialogFragment card = showCard(activity);

        card.getView().findViewById(R.id.iv_rate_star_5).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("[star5, dismiss]", calls.toString());
        assertFalse(card.isAdded());
        // After a five-star rating RateManager no longer returns a card, and it allows the full
        // ad.
        assertNull(RateManager.getRateFragment(activity, "main"));
        assertTrue(RateManager.allowFullAd(activity, "main"));
    }

    @Test
    public void lowStarsAskForFeedback() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        showCard(activity).getView().findViewById(R.id.iv_rate_star_2).performClick();
        // Two stars lead to feedback instead of the store, so no activity was started.
        assertEquals("[star2, feedback, dismiss]", calls.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
