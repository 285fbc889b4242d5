/*
 * Shows a list of feedback questions read from remote config, lets the user tick some and
 * optionally give an email, and posts a JSON report to the address returned by Util.getMetaData
 * for "fb_report_url". onCreate reads the intent extras and then either renders at once or starts
 * LoadConfigThread, which fetches the config off the UI thread and hands the string back to
 * renderUI on the UI thread. renderUI wraps each parsed QuestionBean in a ViewModel, adds header
 * and footer rows, and binds the list through QuestionAdapter. The submit handler later reads the
 * checked states and the footer's email field from that same list, so both depend on renderUI
 * having run. A successful post shows a dialog that closes itself after 2000 ms, and closing it
 * finishes the activity.
 */
package co.mellevel.lib.fb.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.QuestionAdapter;
import co.mellevel.lib.fb.other.QuestionBean;
import co.mellevel.lib.fb.other.ViewModel;
import co.mellevel.lib.fb.util.HttpUtil;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACFeedbackActivity extends AppCompatActivity {

    private Context mContext;
    private Dialog mDialog;
    /**
     * Adapter rows in display order: header at index 0, then one row per question, then the footer
     * at size() - 1. Submit and generateJson find the footer's view holder at that last index.
     */
    private ArrayList<ViewModel<QuestionBean>> mQuestionList = new ArrayList<>();
    /**
     * Rebuilt on each submit from the rows whose isChecked() is true, then passed to generateJson.
     */
    private ArrayList<QuestionBean> mQuestions = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * -1 when the "fb_source" extra is missing. Only the value 9 keeps the config priorities of
     * questions other than "Others" (see parseJsonArr).
     */
    private int mFrom;
    private boolean mEmailRequired;
    /**
     * When false, onCreateOptionsMenu inflates no FAQ menu.
     */
    private boolean mAllowActionMenu = true;
    public static final String USER_ID = "user_id";
    public static final String USER_TOKEN = "token";

    /**
     * 0 means no user. configMap then leaves out user_id, but generateJson always writes it into
     * the report.
     */
    private int mUserId = 0;
    private String mUserToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The defaults (-1, false, 0) apply when the launching intent leaves an extra out. The
        // token stays null in that case.
        mFrom = getIntent().getIntExtra("fb_source", -1);
        mEmailRequired = getIntent().getBooleanExtra("email_required", false);
        mUserId = getIntent().getIntExtra(USER_ID, 0);
        mUserToken = getIntent().getStringExtra(USER_TOKEN);

        String faqJson = FirebaseRemoteConfig.getInstance().getString("faq");
        String type = getIntent().getStringExtra("type");
        // The FAQ menu is hidden for type "vip" or when the remote "faq" entry is empty.
        if ("vip".equals(type) || TextUtils.isEmpty(faqJson)) {
            mAllowActionMenu = false;
        }
        setContentView(R.layout.activity_ac_feedback);

        initViews();

        // When isNeedAsync reports false, the config is read and rendered here on the UI thread.
        // Otherwise the fetch runs on LoadConfigThread, and the screen shows no list until it
        // returns.
        if (!FirebaseConfigManager.isNeedAsync("feedback_questions.json")) {
            String questionJson = FirebaseConfigManager.getOnlineConfig("feedback_questions.json");
            renderUI(questionJson);
        } else {
            // The thread holds the activity only weakly, so a slow fetch does not keep a closed
            // screen alive.
            new LoadConfigThread(ACFeedbackActivity.this).start();
        }
    }

    /**
     * Appends to mQuestionList without clearing it, so it is meant to run once per activity.
     * Example: three parsed questions give five rows, with the header at 0, the questions at 1 to
     * 3 and the footer at 4.
     */
    private void renderUI(String questionJson) {
        ArrayList<QuestionBean> beans = parseJsonArr(questionJson);
        for (QuestionBean bean : beans) {
            mQuestionList.add(new ViewModel<>(ViewModel.TYPE_QUESTION, bean));
        }
        // footer item (type 2) at the end, header item (type 0) at the start
        mQuestionList.add(mQuestionList.size(), new ViewModel<QuestionBean>(ViewModel.TYPE_FOOTER));
        mQuestionList.add(0, new ViewModel<QuestionBean>(ViewModel.TYPE_HEADER));

        // The adapter gets email_required in every case, and user_id only when it is non-zero.
        Map<String, Object> configMap = new HashMap<>();
        configMap.put("email_required", mEmailRequired);
        if (mUserId != 0) {
            configMap.put(USER_ID, mUserId);
        }
        QuestionAdapter adapter = new QuestionAdapter(this, mQuestionList, configMap);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.hasFixedSize();
        mRecyclerView.setAdapter(adapter);

        // Logged only after the list is bound. An async fetch that returns empty never calls
        // renderUI, so no event is sent.
        StatAgent.onEvent(this, "fb_show");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.ac_feedback_title));
        }
        mRecyclerView = findViewById(R.id.rv_questions);
        // Any touch on the list hides the soft keyboard. Returning false leaves the event to the
        // RecyclerView, so scrolling and clicks still work.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        Button submit = findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, so a second submit after a failed post does not add the same
                // questions twice.
                mQuestions.clear();
                boolean atLeastChooseOne = false;
                // Header and footer models are checked with isChecked() as well. Only rows
                // reporting true are collected.
                for (ViewModel<QuestionBean> model : mQuestionList) {
                    if (model.isChecked()) {
                        atLeastChooseOne = true;
                        QuestionBean questionBean = model.getBean();
                        mQuestions.add(questionBean);
                    }
                }
                if (!atLeastChooseOne) {
                    Toast.makeText(mContext, mContext.getString(R.string.fb_choose_question), Toast.LENGTH_SHORT).show();
                } else {
                    // The holder is null when the footer row is not laid out, for example when it
                    // is scrolled off screen. email then stays null and counts as empty.
                    QuestionAdapter.FooterVH footer = (QuestionAdapter.FooterVH) mRecyclerView.findViewHolderForLayoutPosition(mQuestionList.size() - 1);
                    String email = null;
                    if (footer != null) {
                        email = footer.mailEt.getText().toString();
                    }
                    // The required check comes first. The format check runs only on a non-empty
                    // address, so an optional empty email passes.
                    if (mEmailRequired && TextUtils.isEmpty(email)) {
                        Toast.makeText(mContext, mContext.getString(R.string.fb_fill_email), Toast.LENGTH_SHORT).show();
                    } else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(mContext, mContext.getString(R.string.fb_wrong_format_email), Toast.LENGTH_SHORT).show();
                    } else {
                        StatAgent.onEvent(mContext, "fb_submit");
                        // The report JSON is built here, on the UI thread that owns the list and
                        // the email field, and posted on the worker thread.
                        final JSONObject report = generateJson(mQuestions);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean posted = false;
                                try {
                                    // Only these three exception types count as a failed post. The
                                    // report was already built on the UI thread.
                                    HttpUtil.getInstance().post(Util.getMetaData(mContext, "fb_report_url"), null, report);
                                    posted = true;
                                } catch (URISyntaxException | JSONException | IOException e) {
                                    e.printStackTrace();
                                }
                                final boolean sent = posted;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed post keeps the screen and its answers, so the
                                        // user can submit again; the success dialog waits for the
                                        // post.
                                        if (!sent) {
                                            Toast.makeText(mContext, mContext.getString(R.string.fb_send_failed), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Skips the dialog when the activity is already leaving,
                                        // so no window is shown on a finishing screen.
                                        if (isFinishing()) {
                                            return;
                                        }
                                        mDialog = new Dialog(mContext, R.style.TranslucentNoTitle);
                                        mDialog.setContentView(R.layout.dialog_feedback_success);
                                        // Closing the dialog, by the timer or by the user, ends
                                        // the feedback screen.
                                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                ((AppCompatActivity) mContext).finish();
                                            }
                                        });
                                        mDialog.show();
                                        // The Handler is created inside runOnUiThread, so it posts
                                        // to the main looper. The dismiss is skipped while
                                        // finishing, and any exception from it is swallowed.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mDialog != null && mDialog.isShowing()) {
                                                    if (!isFinishing()) {
                                                        try {
                                                            mDialog.dismiss();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }, 2000);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Starts from the object returned by Util.getPhoneInfo and adds app, user, email and question
     * fields. On a JSONException, whatever was filled in so far is returned. Example: one checked
     * "Others" question with no detail yields questions = [{"category":"Others","detail":""}].
     */
    private JSONObject generateJson(List<QuestionBean> questions) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = Util.getPhoneInfo(mContext);
            jsonObject.put("app_type", Util.getAppType(mContext));
            jsonObject.put(USER_ID, mUserId);
            jsonObject.put(USER_TOKEN, mUserToken);
            QuestionAdapter.FooterVH footer = (QuestionAdapter.FooterVH) mRecyclerView.findViewHolderForLayoutPosition(mQuestionList.size() - 1);
            // The email comes from the footer again, with "" when its holder is not laid out, so
            // the report never carries a null email.
            jsonObject.put("email", footer == null ? "" : footer.mailEt.getText().toString());
            JSONArray jsonQuestions = new JSONArray();
            for (QuestionBean bean : questions) {
                JSONObject questionJson = new JSONObject();
                questionJson.put("category", bean.getCategory());
                questionJson.put("detail", TextUtils.isEmpty(bean.getDetail()) ? "" : bean.getDetail());
                jsonQuestions.put(questionJson);
            }
            jsonObject.put("questions", jsonQuestions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns an empty list for a null or empty string. Malformed JSON is caught, and the
     * questions parsed before the error are kept.
     */
    private ArrayList<QuestionBean> parseJsonArr(String jsonStr) {
        ArrayList<QuestionBean> beans = new ArrayList<>();

        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    QuestionBean bean = new QuestionBean();
                    bean.setCategory(jsonObject.optString("category"));
                    bean.setDesc(jsonObject.optString("description"));
                    bean.setPriority(jsonObject.optInt("priority"));
                    bean.setTips(jsonObject.optString("tips"));
                    // An "Others" question takes the "default_expand_item" extra as its prefilled
                    // detail and priority 9; without that extra it keeps its config priority.
                    // Every other question is forced to priority 1 unless mFrom is 9. Example:
                    // mFrom -1 and config priority 5 gives 1.
                    if (TextUtils.equals(bean.getCategory(), "Others")) {
                        String detail = getIntent().getStringExtra("default_expand_item");
                        if (!TextUtils.isEmpty(detail)) {
                            bean.setDetail(detail);
                            bean.setPriority(9);
                        }
                    } else if (mFrom != 9) {
                        bean.setPriority(1);
                    }

                    beans.add(bean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return beans;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home acts as back, and the FAQ item opens ACFaqActivity. Any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_faq) {
            startActivity(new Intent(mContext, ACFaqActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = true;
        // The FAQ menu appears only when onCreate allowed it; otherwise the superclass decides.
        if (mAllowActionMenu) {
            getMenuInflater().inflate(R.menu.menu_ac_fb_faq, menu);
        } else {
            handled = super.onCreateOptionsMenu(menu);
        }
        return handled;
    }


    /**
     * Fetches the questions config off the UI thread and renders it only if the result is
     * non-empty and the activity is still reachable.
     */
    private static class LoadConfigThread extends Thread {
        private WeakReference<ACFeedbackActivity> mActivityReference;

        private LoadConfigThread(ACFeedbackActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();
            if (mActivityReference.get() != null) {
                final String questionJson = FirebaseConfigManager.getOnlineConfig("feedback_questions.json");
                // The reference is read a second time and re-checked, because the activity can be
                // collected after the first check and during the fetch.
                final ACFeedbackActivity activity = mActivityReference.get();
                if (!TextUtils.isEmpty(questionJson) && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.renderUI(questionJson);
                        }
                    });

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatAgent.onPause below so the analytics session follows the activity's
        // visible time.
        StatAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }
}
