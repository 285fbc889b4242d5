/*
 * Shows the privacy policy page in a WebView, and the finish override makes every exit return
 * RESULT_OK to the caller. initView sets up the WebView and initData loads the fixed policy
 * address into it.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import free.vpn.unblock.proxy.freenetvpn.R;

public class PrivacyPolicyActivity extends BaseStatActivity {
    private WebView webView;


    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    public void initView() {
        webView = findViewById(R.id.privacy_policy_webview);
        // Renders this WebView on a software layer instead of a hardware one.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void initData() {
        loadPolicyPage();
    }

    @Override
    public void finish() {
        // The result is set before every finish, so any way of leaving reports RESULT_OK to the
        // caller.
        setResult(RESULT_OK);
        super.finish();
    }


    private void loadPolicyPage() {
        String url = "http://policy-site.example/2018/06/privacy-policy.html?m=1";
        webView.loadUrl(url);
        // Loading the link in the same view and returning true keeps followed links inside this
        // WebView instead of passing them to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
