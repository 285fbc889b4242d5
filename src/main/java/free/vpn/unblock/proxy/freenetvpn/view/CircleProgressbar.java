/*
 * Draws a round button as a filled disc, then a white ring whose sweep follows progress out of 100
 * from the top, then the skip label centred inside. startProgress drives progress through a
 * ValueAnimator whose updates call setProgress, which stores the value and invalidates so onDraw
 * repaints. stopProgress cancels any running animator, and detaching from the window does the
 * same.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Round skip button of the splash: a ring that fills clockwise from 0 to 100 around the word
 * "Skip".
 */
public class CircleProgressbar extends View {
    /**
     * One Paint serves the disc, the ring and the text, so onDraw sets its style and colour before
     * each shape; the text is drawn with FILL so it isn't outlined at the ring's stroke width.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();
    private int progress;
    private ValueAnimator animator;

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDimension(R.dimen.splash_skip_text_size));
    }

    /**
     * Fills the ring from the current progress to target over durationMs.
     */
    public void startProgress(int target, int durationMs) {
        // Cancelling first keeps two animators from writing progress at once; starting from the
        // current value lets a new call continue from where the ring stands.
        stopProgress();
        animator = ValueAnimator.ofInt(progress, target);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void stopProgress() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the width, e.g. 10 px for a 120 px view.
        float stroke = getWidth() / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.color_splash_skip_bg));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.white));
        // Insetting by half the stroke keeps the whole ring inside the view: for 120 px the arc's
        // box runs from 5 to 115.
        arcRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 25 gives 360 * 25 / 100 =
        // 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, paint);

        paint.setStyle(Paint.Style.FILL);
        // Subtracting half of descent plus ascent (ascent is negative) shifts the baseline so the
        // glyphs are centred on the middle line.
        float textY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(getContext().getString(R.string.splash_skip), getWidth() / 2f, textY, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgress();
        super.onDetachedFromWindow();
    }
}
