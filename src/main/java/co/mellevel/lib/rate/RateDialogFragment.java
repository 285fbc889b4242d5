/*
 * Shows the five-star card for one scene, which newInstance stores in the fragment arguments. Each
 * showing and each star tap is recorded in RateManager under that scene, and taps are passed to an
 * optional listener that the host sets. The host's choice between the store listing and feedback
 * follows from the star count. Both star taps and the close view end the same way: the card is
 * dismissed and the listener gets onDismiss.
 */
package co.mellevel.lib.rate;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.fb.R;

/**
 * The rating card. The host adds it into a container, so it is a card, not a window. A tap on
 * STORE_MIN_STAR stars or more opens the store listing; fewer ask the host for feedback. Either
 * way the card then closes.
 */
public class RateDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_SCENE = "scene";
    private static final int STORE_MIN_STAR = 4;
    private static final int[] STAR_IDS = {R.id.iv_rate_star_1, R.id.iv_rate_star_2, R.id.iv_rate_star_3,
            R.id.iv_rate_star_4, R.id.iv_rate_star_5};

    private RateClickListenerAdapter mListener;
    private View[] mStars = new View[STAR_IDS.length];

    public static RateDialogFragment newInstance(String scene) {
        RateDialogFragment fragment = new RateDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCENE, scene);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRateClickListener(RateClickListenerAdapter listener) {
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_rate_card, container, false);
        for (int i = 0; i < STAR_IDS.length; i++) {
            mStars[i] = view.findViewById(STAR_IDS[i]);
            mStars[i].setOnClickListener(this);
        }
        view.findViewById(R.id.tv_rate_close).setOnClickListener(this);
        // The showing is counted at inflation, so a card obtained from getRateFragment but never
        // attached does not use up one of the allowed showings.
        RateManager.onShown(inflater.getContext(), getScene());
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the five stars and the close view have this listener, so any other id here is a
        // star.
        if (v.getId() != R.id.tv_rate_close) {
            // Selects every star up to and including the tapped one: star stays 0 until the tapped
            // index, and that index is marked before star changes. Tapping the third star selects
            // indexes 0 to 2 and gives star 3.
            int star = 0;
            for (int i = 0; i < STAR_IDS.length; i++) {
                mStars[i].setSelected(star == 0);
                if (STAR_IDS[i] == v.getId()) {
                    star = i + 1;
                }
            }
            // Any star, high or low, marks the scene as rated, so canShowRate never offers the
            // card for this scene again.
            RateManager.onRated(v.getContext(), getScene());
            if (mListener != null) {
                mListener.onStarClick(star);
            }
            // With STORE_MIN_STAR at 4, a tap on 4 or 5 opens the store page for this app's own
            // package, and 1 to 3 call onFeedback instead.
            if (star >= STORE_MIN_STAR) {
                Util.viewApp(v.getContext(), v.getContext().getPackageName());
            } else if (mListener != null) {
                mListener.onFeedback();
            }
        }
        // Reached for star taps and the close view alike. dismissAllowingStateLoss lets it run
        // even after the host has saved its state.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    private String getScene() {
        return getArguments() == null ? "" : getArguments().getString(ARG_SCENE);
    }
}
