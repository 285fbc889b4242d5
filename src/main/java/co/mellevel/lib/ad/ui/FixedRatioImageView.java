/*
 * An ImageView that forces a 16:9 width-to-height ratio on the area inside its padding whenever
 * exactly one of the two measure specs is EXACTLY.
 */
package co.mellevel.lib.ad.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class FixedRatioImageView extends AppCompatImageView {


    public FixedRatioImageView(Context context) {
        super(context);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        float ratio = 16F / 9;
        // A width of EXACTLY 320 with no padding gives a height of (int)(180 + 0.5) = 180, and a
        // height of EXACTLY 90 gives a width of 160. Padding is removed before the ratio is
        // applied and added back afterwards. When both sides or neither side is exact, the specs
        // pass through unchanged.
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY && ratio != 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (widthSize / ratio + 0.5F) + getPaddingTop() + getPaddingBottom(), View.MeasureSpec.EXACTLY);
        } else if (widthMode != View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY && ratio != 0) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (heightSize * ratio + 0.5F) + getPaddingLeft() + getPaddingRight(), View.MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
