/*
 * Shows an offer screen for a VIP subscription trial. Tapping the trial button starts a Google
 * Play billing purchase through BillingAgent and records where the purchase came from. The close
 * button only notifies a VipGuideListener, which is set from outside. A "vip_guide_show" event is
 * logged when the fragment is created.
 */
package free.vpn.unblock.proxy.freenetvpn.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.freenetvpn.R;

public class VipGuideFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private BillingAgent billingAgent;
    private VipGuideListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        billingAgent = BillingAgent.getInstance(getActivity());
        StatAgent.onEvent(context, "vip_guide_show");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_vip_guide, container, false);
        view.findViewById(R.id.vip_trial_tv).setOnClickListener(this);
        view.findViewById(R.id.vip_guide_close_tv).setOnClickListener(this);
        // Making the root clickable stops taps on the background here; its id matches neither
        // branch of onClick, so such taps do nothing.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vip_trial_tv) {
            if (billingAgent != null) {
                // Starts the purchase for the one-month trial product as a subscription ("subs").
                billingAgent.initiatePurchaseFlow("vpn_sub_1month_trial", "subs");
                StatAgent.onEvent(context, "vip_guide_click", "from", "guide");
                // Records "guide" in a static field of BillingAgent so the purchase can be tied to
                // this screen.
                BillingAgent.sPurchaseFrom = "guide";
            } else {
                // With no billing agent, an error toast appears only while the fragment is still
                // attached to an activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.google_play_console_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.vip_guide_close_tv) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    public void setListener(VipGuideListener listener) {
        this.listener = listener;
    }

    public interface VipGuideListener {
        void onClose();
    }
}
