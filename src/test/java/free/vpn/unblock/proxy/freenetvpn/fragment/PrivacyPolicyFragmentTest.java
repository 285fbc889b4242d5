/*
 * Checks the privacy policy link and page. The fragment's policy text carries a clickable span
 * over the words Privacy Policy, and clicking it starts PrivacyPolicyActivity. That page loads a
 * URL into its WebView, and tapping home finishes it with RESULT_OK.
 */
package free.vpn.unblock.proxy.freenetvpn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyFragmentTest {

    @Test
    public void policyLinkOpensThePolicyPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        TextView policy = fragment.getView().findViewById(R.id.policy_tv);
        Spanned text = (Spanned) policy.getText();
        // links[0] is taken as the policy span; if the text held no span, the index would throw.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calls the span directly rather than tapping the text, which would need laid-out
        // character positions.
        links[0].onClick(policy);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        // Runs posted work so the WebView's load has been recorded before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.privacy_policy_webview);
        // Only checks that some URL was loaded, not which one.
        assertNotNull(shadowOf(webView).getLastLoadedUrl());
    }

    /** The action bar's home on the policy page finishes it with RESULT_OK for the caller. */
    @Test
    public void leavingThePolicyPageReportsOk() {
        // Started with no intent, as a page opened on its own.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
