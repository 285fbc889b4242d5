/*
 * Reveals its bitmap from left to right. Each onDraw widens the source and destination rectangles
 * by 1% of the bitmap width and invalidates again, so the image appears over about 100 frames. The
 * bitmap is drawn at its own pixel size from the top-left corner, outside the ImageView's scaling.
 * progress is never reset, so the reveal plays once per view.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 图片自左向右展开动画效果
 */
public class SpreadImageView extends AppCompatImageView {
    /**
     * Fraction of the width added on each frame.
     */
    private final float step = 0.01f;
    private float progress = 0;
    private Bitmap bitmap;
    private RectF destRect;
    private Rect srcRect;

    public SpreadImageView(Context context) {
        this(context, null);
    }

    public SpreadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    private void initRects() {
        // Needs a BitmapDrawable. Without one the rects stay unset and onDraw tries again.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        bitmap = drawable.getBitmap();

        //结果Rect
        destRect = new RectF();
        destRect.left = 0;
        destRect.top = 0;
        // Heights are fixed here; only the right edges change, in onDraw.
        destRect.bottom = bitmap.getHeight();

        //原图Rect
        srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = bitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An image set after construction is taken up here; with no bitmap the view draws as a
        // plain ImageView.
        if (bitmap == null) {
            initRects();
            if (bitmap == null) {
                super.onDraw(canvas);
                return;
            }
        }
        // Clamped so float drift from repeated 0.01 steps cannot overshoot, and once it reaches 1
        // the redraw loop ends. Example: a 200 px bitmap shows columns 0 to 100 after 50 frames.
        progress = (progress + step) > 1 ? 1 : (progress + step);
        destRect.right = bitmap.getWidth() * progress;
        srcRect.right = (int) (bitmap.getWidth() * progress);
        canvas.drawBitmap(bitmap, srcRect, destRect, null);

        //如果进度小于1f，持续调用
        if (progress < 1) {
            invalidate();
        }
    }
}
