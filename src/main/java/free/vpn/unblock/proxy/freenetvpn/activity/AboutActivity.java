/*
 * Shows the app version and handles taps on two rows: the version row opens the store listing for
 * this package, and the privacy row opens PrivacyPolicyActivity. initView fills the version label
 * and attaches one shared click listener, which dispatches on the tapped view's id.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.utils.AppUtils;

public class AboutActivity extends BaseStatActivity {

    /**
     * One listener serves both rows and picks the action by view id; taps from any other id do
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textViewVersion) {
                AppUtils.openMarket(AboutActivity.this, getPackageName());

            } else if (id == R.id.textViewPrivacyPolicy) {
                openPrivacyPolicy();
            }
        }
    };


    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        // The label is the app version with a "V " prefix, so version "1.2" shows as "V 1.2".
        String version = "V " + AppUtils.getAppVersion(this);
        TextView versionView = findViewById(R.id.textViewCurrentVersion);
        versionView.setText(version);

        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
    }


    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }
}
