/*
 * Shows an FAQ list whose content comes from the "faq.json" online config. onCreate sets up the
 * action bar and layout, then renders either at once or after LoadConfigThread fetches the JSON
 * off the UI thread and posts renderUI back to it. renderUI reads the "type" extra to pick the FAQ
 * set and, for the two VIP types, adds a footer icon that opens ACFeedbackActivity. The
 * email_required flag read in renderUI is kept in a field so the footer click can pass it on.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.ACFaqAdapter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ACFaqActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_KEY_TYPE = "type";
    public static final String INTENT_EXTRA_TYPE_VIP = "vip";
    public static final String INTENT_EXTRA_TYPE_VIP_USER = "vip_user";
    public static final String INTENT_EXTRA_TYPE_GENERAL = "general";
    private ExpandableListView mFaqListView;
    /**
     * Set in renderUI, so it holds the intent's value only once rendering has run; the footer
     * click reads it later.
     */
    private boolean mIsEmailRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.fb_text_faq));
        }

        setContentView(R.layout.activity_ac_faq);
        mFaqListView = findViewById(R.id.list_faq_questions);
        // When the config must be fetched asynchronously, the list stays empty until the
        // background thread posts its result.
        if (FirebaseConfigManager.isNeedAsync("faq.json")) {
            new LoadConfigThread(this).start();
        } else {
            renderUI(FirebaseConfigManager.getOnlineJson("faq.json"));
        }
    }

    private void renderUI(JSONObject json) {
        String intentType = getIntent().getStringExtra(INTENT_EXTRA_KEY_TYPE);
        // A missing or empty type falls back to "general"; any other value is passed to the
        // adapter unchanged.
        mIsEmailRequired = getIntent().getBooleanExtra("email_required", false);
        if (TextUtils.isEmpty(intentType)) {
            intentType = INTENT_EXTRA_TYPE_GENERAL;
        }

        if (INTENT_EXTRA_TYPE_VIP.equals(intentType) || INTENT_EXTRA_TYPE_VIP_USER.equals(intentType)) {
            // The footer is added before setAdapter, which keeps this working on older platform
            // versions that reject footers added after an adapter is set.
            addMoreFaqView();
        }
        ACFaqAdapter faqAdapter = new ACFaqAdapter(this, intentType, json);
        mFaqListView.setAdapter(faqAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addMoreFaqView() {
        View moreFaqView = getLayoutInflater().inflate(R.layout.layout_ac_more_faq, null);
        ImageView ivAppFaq = moreFaqView.findViewById(R.id.iv_app_icon);
        // SRC_OUT draws the filter colour only where the icon is transparent, so the colour fills
        // the shape's background rather than the icon itself.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.colorFbPrimary), PorterDuff.Mode.SRC_OUT);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_ac_fb_more_faq);
        drawable.setColorFilter(filter);
        ivAppFaq.setImageDrawable(drawable);
        ivAppFaq.setOnClickListener(onClickListener);
        mFaqListView.addFooterView(moreFaqView);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_app_icon) {
                Intent intent = new Intent(ACFaqActivity.this, ACFeedbackActivity.class);
                // The feedback screen always opens as "vip" here, even when this screen was opened
                // as "vip_user".
                intent.putExtra(INTENT_EXTRA_KEY_TYPE, INTENT_EXTRA_TYPE_VIP);
                intent.putExtra("email_required", mIsEmailRequired);
                startActivity(intent);
                // Closes the FAQ screen after opening feedback, so going back from feedback skips
                // it.
                ACFaqActivity.this.onBackPressed();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatAgent.onPause below, so every resume reported for this activity has a
        // matching pause.
        StatAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    private static class LoadConfigThread extends Thread {
        /**
         * A weak reference, so the running fetch does not keep a closed activity from being
         * collected.
         */
        private WeakReference<ACFaqActivity> mActivityReference;

        LoadConfigThread(ACFaqActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();

            // Skips the fetch entirely if the activity is already gone.
            if (mActivityReference.get() == null) return;

            final JSONObject json = FirebaseConfigManager.getOnlineJson("faq.json");
            // Read again because the activity may have been collected during the fetch; a null
            // JSON also leaves the list empty.
            final ACFaqActivity activity = mActivityReference.get();
            if (activity != null && json != null) {
                // renderUI touches views, so it must run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.renderUI(json);
                    }
                });
            }
        }
    }
}
