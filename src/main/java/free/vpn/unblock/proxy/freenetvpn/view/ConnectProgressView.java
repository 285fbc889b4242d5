/*
 * Inflates a metaball animation above a text line and counts connect tries in tryTimes. Each
 * startProgress adds one try, picks the text and shows the panel. stopProgress hides only the
 * animation and keeps the text, while hideProgress hides the whole panel. setTryTimes lets the
 * caller reset the count before a new round.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Connecting panel of the status view: the metaball animation over a line that counts the tries
 * since the last reset.
 */
public class ConnectProgressView extends LinearLayout {
    private MetaballView metaballView;
    private TextView progressText;
    private int tryTimes;

    public ConnectProgressView(Context context) {
        this(context, null);
    }

    public ConnectProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_connect_progress, this, true);
        metaballView = findViewById(R.id.connect_progress_metaball);
        progressText = findViewById(R.id.connect_progress_tv);
    }

    /**
     * Each start is one more try; from the second on the text shows the try number.
     */
    public void startProgress() {
        // Example: after setTryTimes(0), the first start shows tap_connecting and the second shows
        // connecting_try with 2.
        tryTimes++;
        if (tryTimes > 1) {
            progressText.setText(getContext().getString(R.string.connecting_try, tryTimes));
        } else {
            progressText.setText(R.string.tap_connecting);
        }
        metaballView.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void stopProgress() {
        // INVISIBLE rather than GONE keeps the animation's space, so the text line doesn't shift.
        metaballView.setVisibility(INVISIBLE);
    }

    public void hideProgress() {
        setVisibility(INVISIBLE);
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }
}
