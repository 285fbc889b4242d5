/*
 * Shows a privacy notice whose trailing link opens PrivacyPolicyActivity, with agree and close
 * buttons below it. Agreeing stores the choice in AppPreferences and then tells the
 * PolicyListener. Closing only tells the listener. The listener is supplied from outside through
 * setListener; without one, clicks still save agreement but notify nobody.
 */
package free.vpn.unblock.proxy.freenetvpn.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.PrivacyPolicyActivity;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private PolicyListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept here because PolicySpan later uses it to start the policy
        // screen and to read colours.
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_policy_fragment, container, false);

        String line = context.getString(R.string.privacy_policy_line);
        SpannableStringBuilder ssb = new SpannableStringBuilder(line);
        PolicySpan linkPolicy = new PolicySpan();
        // Only the last 14 characters become the link. The string resource must therefore end with
        // its link text and be at least 14 characters long, or setSpan throws.
        ssb.setSpan(linkPolicy, line.length() - 14, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = view.findViewById(R.id.policy_tv);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb);

        view.findViewById(R.id.policy_agree_tv).setOnClickListener(this);
        view.findViewById(R.id.policy_close_tv).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.policy_agree_tv) {
            // Agreement is saved before the listener check, so it persists even when no listener
            // is set.
            AppPreferences.getInstance().setPolicyAgreed(true);
            if (listener != null) {
                listener.onAgree();
            }
        } else if (id == R.id.policy_close_tv) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    private class PolicySpan extends ClickableSpan {
        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(context, PrivacyPolicyActivity.class);
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Replaces the default link colour with the app's orange and keeps the underline.
            ds.setColor(context.getResources().getColor(R.color.color_main_orange));
            ds.setUnderlineText(true);
        }
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }

    public interface PolicyListener {
        void onAgree();
        void onClose();
    }
}
