/*
 * Drives the feedback screen end to end against the local FeedbackServer. open builds the activity
 * and waits for its question list, and row reaches a single question row; each test checks or
 * types into rows before pressing submit. Posted reports are read back from the server as JSON,
 * while toasts and dialogs come from Robolectric's shadows. The failure case comes from stopping
 * the server before the screen opens.
 */
package co.mellevel.lib.fb.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.QuestionAdapter;
import co.mellevel.stub.FeedbackServer;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import org.json.JSONObject;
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
public class ACFeedbackActivityTest {

    @Before
    public void setUp() throws Exception {
        // opened from the main screen, after the app started its SDKs (and set the config defaults)
        AppPreferences.getInstance().setPolicyAgreed(true);
        ((AppContext) RuntimeEnvironment.getApplication()).initSdks();
        // Each test gets its own FeedbackServer run, paired with the stop in tearDown.
        FeedbackServer.start();
    }

    @After
    public void tearDown() {
        FeedbackServer.stop();
    }

    /** Starts the screen and waits for its questions, which load off the UI thread. */
    static ACFeedbackActivity open(Intent intent) throws InterruptedException {
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.rv_questions);
        // Up to 500 polls of 10 ms each, idling the main looper so that the posted adapter
        // assignment can run.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measuring and laying out at 480 by 4000 pixels binds every row, so
        // findViewHolderForLayoutPosition can reach positions up to the footer.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    private static RecyclerView.ViewHolder row(ACFeedbackActivity activity, int position) {
        // Returns null for a position the list has not laid out; open's tall layout is what keeps
        // positions 1 to 6 reachable.
        return ((RecyclerView) activity.findViewById(R.id.rv_questions)).findViewHolderForLayoutPosition(position);
    }

    @Test
    public void checkedQuestionAndEmailArePostedAndSuccessShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class)
                .putExtra("user_id", 42).putExtra("token", "tok");
        ACFeedbackActivity activity = open(intent);
        RecyclerView list = activity.findViewById(R.id.rv_questions);
        // Seven items, with the footer at position 6; the casts to QuestionAdapter.FooterVH rely
        // on that.
        assertEquals(7, list.getAdapter().getItemCount());

        CheckBox first = row(activity, 1).itemView.findViewById(R.id.cb_question);
        assertEquals("Cannot connect", first.getText().toString());
        // Checking the box puts this question in the report; its detail text is then typed into
        // the same row.
        first.performClick();
        ((EditText) row(activity, 1).itemView.findViewById(R.id.et_question_detail)).setText("drops on wifi");
        ((QuestionAdapter.FooterVH) row(activity, 6)).mailEt.setText("me@example.com");
        activity.findViewById(R.id.btn_submit).performClick();

        // Waits for both a report at the server and a dialog on screen, at most 500 rounds of 10
        // ms.
        for (int i = 0; i < 500 && (FeedbackServer.getReports().isEmpty() || ShadowDialog.getLatestDialog() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        JSONObject report = FeedbackServer.getReports().get(0);
        assertEquals("me@example.com", report.getString("email"));
        assertEquals(42, report.getInt("user_id"));
        assertEquals("tok", report.getString("token"));
        // app_type is not in the intent; the screen is expected to send 105 on its own.
        assertEquals(105, report.getInt("app_type"));
        assertEquals(1, report.getJSONArray("questions").length());
        assertEquals("Cannot connect", report.getJSONArray("questions").getJSONObject(0).getString("category"));
        assertEquals("drops on wifi", report.getJSONArray("questions").getJSONObject(0).getString("detail"));

        // 2.1 s of looper time lets the success dialog's timed dismissal run, after which the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportThatCannotBePostedKeepsTheScreenAndSaysSo() throws Exception {
        // With the server stopped before the screen opens, the post fails; row 1 is checked so
        // that only the send can fail, not validation.
        FeedbackServer.stop();
        ACFeedbackActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class));
        row(activity, 1).itemView.findViewById(R.id.cb_question).performClick();

        activity.findViewById(R.id.btn_submit).performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Idles past any timed dialog before checking that the failure toast is shown and that the
        // screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(activity.getString(R.string.fb_send_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The checked question survives the failure, so the user can send again without redoing
        // the form.
        assertTrue(((CheckBox) row(activity, 1).itemView.findViewById(R.id.cb_question)).isChecked());
    }

    @Test
    public void submitIsRefusedWithoutQuestionOrWithMissingOrBadEmail() throws Exception {
        // email_required makes the email mandatory; with nothing checked, the first refusal is
        // about choosing a question.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class).putExtra("email_required", true);
        ACFeedbackActivity activity = open(intent);

        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.fb_choose_question), ShadowToast.getTextOfLatestToast());

        // With a question checked, validation moves on to the empty email and then, below, to its
        // format.
        row(activity, 2).itemView.findViewById(R.id.cb_question).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.fb_fill_email), ShadowToast.getTextOfLatestToast());

        ((QuestionAdapter.FooterVH) row(activity, 6)).mailEt.setText("not-an-email");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(activity.getString(R.string.fb_wrong_format_email), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // None of the three refusals reached the server.
        assertTrue(FeedbackServer.getReports().isEmpty());
    }
}
