/*
 * Tests the mail feedback screen against the local SmtpServer: text typed into the subject and
 * content fields is sent when the send menu item is clicked, and the received mail is read back
 * from the server. A stopped server produces the failure path, and an empty content field is
 * refused before anything is sent.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import co.mellevel.lib.fb.R;
import co.mellevel.stub.SmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ACSendMailActivityTest {

    @Before
    public void setUp() throws Exception {
        SmtpServer.start();
    }

    @After
    public void tearDown() {
        SmtpServer.stop();
    }

    @Test
    public void typedMailIsSentToTheMailServer() throws Exception {
        // user_id 42 is expected to appear in the body as User: 42.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACSendMailActivity.class).putExtra("user_id", 42);
        ACSendMailActivity activity = Robolectric.buildActivity(ACSendMailActivity.class, intent).setup().visible().get();
        ((EditText) activity.findViewById(R.id.et_subject)).setText("Login");
        ((EditText) activity.findViewById(R.id.et_mail_content)).setText("It fails\nevery time");

        shadowOf(activity).clickMenuItem(R.id.action_send_mail);
        // Sending runs off the main thread, so the loop sleeps and idles the looper up to 1000
        // times until a mail arrives and a dialog shows.
        for (int i = 0; i < 1000 && (SmtpServer.getMails().isEmpty() || ShadowDialog.getLatestDialog() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SmtpServer.Mail mail = SmtpServer.getMails().get(0);
        assertEquals("feedback@localhost", mail.from);
        assertEquals("feedback@localhost", mail.to.get(0));
        // The screen prefixes the subject with Android-, and line breaks in the content become br
        // tags in the body.
        assertTrue(mail.data.contains("Subject: Android-Login"));
        assertTrue(mail.data.contains("It fails<br>every time"));
        assertTrue(mail.data.contains("User: 42"));
    }

    @Test
    public void mailThatCannotBeSentKeepsTheScreenAndSaysSo() throws Exception {
        SmtpServer.stop();
        ACSendMailActivity activity = Robolectric.buildActivity(ACSendMailActivity.class).setup().visible().get();
        ((EditText) activity.findViewById(R.id.et_mail_content)).setText("It fails");

        shadowOf(activity).clickMenuItem(R.id.action_send_mail);
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 2.1 s of looper time runs out any timed dialog before the toast and the screen's state
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(activity.getString(R.string.fb_send_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("It fails", ((EditText) activity.findViewById(R.id.et_mail_content)).getText().toString());
    }

    @Test
    public void emptyMailIsRefused() {
        ACSendMailActivity activity = Robolectric.buildActivity(ACSendMailActivity.class).setup().visible().get();

        // The refusal happens at once: the toast is there right after the click, with no waiting
        // loop.
        shadowOf(activity).clickMenuItem(R.id.action_send_mail);
        assertEquals(activity.getString(R.string.ac_fb_write_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(SmtpServer.getMails().isEmpty());
    }
}
