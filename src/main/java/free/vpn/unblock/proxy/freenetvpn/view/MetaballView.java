/*
 * Draws a loading animation of six filled circles in a row, where the first circle slides across
 * the others and fuses with each one it nears through a curved bridge. onLayout sizes the circles
 * from the view width and rebuilds their list. A MetaballAnimation writes its interpolated time
 * into progress and invalidates, and onDraw then moves circle 0 by progress and calls drawBridge
 * once for each fixed circle. The animation starts on attach and whenever the view becomes
 * visible, and it is cleared on detach or when the view is hidden.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.ArrayList;

/**
 * Metaball loading animation view
 */
public class MetaballView extends View {

    /**
     * Fill paint shared by the circles and the bridges; its color, style and antialiasing are set
     * again in layoutBalls on every layout.
     */
    private Paint paint = new Paint();
    /**
     * 流体变形
     */
    private float stretch = 2f;
    /**
     * Radius of the fixed circles; the moving circle uses three quarters of it.
     */
    private float baseRadius;
    private float spacing;
    /**
     * 移动距离
     */
    private float travelDistance;
    private float width;
    private final int ballCount = 6; // 小球数量
    /**
     * Fraction by which a fixed circle swells when the moving circle sits on its center: up to 30%
     * larger, falling back linearly to normal size at the bridge limit.
     */
    private final float shrinkFactor = 0.3f; // 收缩比例
    private ArrayList<Metaball> balls = new ArrayList<>();
    private Metaball currentBall;
    /**
     * Interpolated animation time in 0..1, written by MetaballAnimation and read by onDraw.
     */
    private float progress;
    /**
     * Left origin of the row. The 40 dp set in the constructors is replaced by the left padding at
     * each layout.
     */
    private float offsetX;
    private MetaballAnimation blobAnimation;

    public MetaballView(Context context) {
        super(context);
        offsetX = dpToPx(getContext(), 40f);
    }

    public MetaballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        offsetX = dpToPx(getContext(), 40f);
    }

    public MetaballView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        offsetX = dpToPx(getContext(), 40f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offsetX = getPaddingLeft();
        width = getWidth();
        // Recomputes sizes and positions on every layout pass, so a change in width resizes the
        // whole row.
        layoutBalls();
    }

    private void layoutBalls() {
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Example: a 1000 px wide view gives radius 40 and spacing about 74.07, so neighbours sit
        // about 154.07 px apart. Views 100 px wide or less use fixed dp sizes instead.
        if (width > 100) {
            baseRadius = width / 25;
            spacing = width / 13.5f;
        } else {
            baseRadius = dpToPx(getContext(), 13f); // default radius
            spacing = dpToPx(getContext(), 23.6f); // default spacing
        }

        // each layout pass rebuilds the balls from scratch
        balls.clear();

        Metaball ball1 = new Metaball();
        // Index 0 is the moving circle. Its x is replaced in every onDraw, so only its y and its
        // smaller radius matter here.
        ball1.center = new PointF((baseRadius * 2) + spacing + offsetX, baseRadius * 1.3f);
        ball1.radius = (baseRadius / 4) * 3;

        balls.add(ball1);

        for (int i = 1; i < ballCount; i++) {
            Metaball ball = new Metaball();
            // Fixed circles 1 to 5 sit at multiples of one diameter plus spacing, all at the same
            // y, 1.3 radii from the top.
            ball.center = new PointF((i * ((2 * baseRadius) + spacing)) + offsetX, baseRadius * 1.3f);
            ball.radius = baseRadius;
            balls.add(ball);
        }

        // Six steps of diameter plus spacing, about 924.4 px in the 1000 px example. The moving
        // circle therefore starts at offsetX and ends past the last fixed circle, which sits at
        // about 770.4 px plus offsetX.
        travelDistance = (ballCount) * ((2 * baseRadius) + spacing);
    }

    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 13 dp at density 2.75 is
        // 35.75, which gives 36.
        return (int) (dp * density + 0.5f);
    }

    private void stopAnimation() {
        clearAnimation();
        postInvalidate();
    }

    private void startBlobAnimation() {
        // Each call builds a fresh animation, and startAnimation replaces whatever the view was
        // running. It runs 2200 ms each way and reverses forever, so the circle glides back and
        // forth with easing at both ends.
        blobAnimation = new MetaballAnimation();
        blobAnimation.setDuration(2200);
        blobAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        blobAnimation.setRepeatCount(Animation.INFINITE);
        blobAnimation.setRepeatMode(Animation.REVERSE);
        startAnimation(blobAnimation);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == GONE || visibility == INVISIBLE) {
            stopAnimation();
        } else {
            startBlobAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startBlobAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The moving circle is drawn first; each drawBridge call then also draws its fixed circle.
        currentBall = balls.get(0);
        currentBall.center.x = travelDistance * progress + offsetX;

        // 绘制小球
        RectF rectF = new RectF();
        rectF.left = currentBall.center.x - currentBall.radius;
        rectF.top = currentBall.center.y - currentBall.radius;
        rectF.right = rectF.left + currentBall.radius * 2;
        rectF.bottom = rectF.top + currentBall.radius * 2;
        canvas.drawCircle((rectF.centerX()), (rectF.centerY()), currentBall.radius, paint);

        int count = balls.size();
        for (int i = 1; i < count; i++) {
            // Every fixed circle is measured against circle 0 with amount 0.6 and a reach of four
            // radii, which is 160 px in the 1000 px example.
            drawBridge(canvas, i, 0, 0.6f, stretch, baseRadius * 4.0f);
        }
    }

    /**
     * 绘制流体部分
     */
    private void drawBridge(Canvas canvas, int toIndex, int fromIndex, float amount, float stretch, float limit) {
        Metaball ball1 = balls.get(fromIndex);
        Metaball ball2 = balls.get(toIndex);
        RectF circ1 = new RectF();
        circ1.left = ball1.center.x - ball1.radius;
        circ1.top = ball1.center.y - ball1.radius;
        circ1.right = circ1.left + ball1.radius * 2;
        circ1.bottom = circ1.top + ball1.radius * 2;

        RectF circ2 = new RectF();
        circ2.left = ball2.center.x - ball2.radius;
        circ2.top = ball2.center.y - ball2.radius;
        circ2.right = circ2.left + ball2.radius * 2;
        circ2.bottom = circ2.top + ball2.radius * 2;

        float[] p1 = new float[]{circ1.centerX(), circ1.centerY()};
        float[] p2 = new float[]{circ2.centerX(), circ2.centerY()};
        float d = distance(p1, p2);
        float u1 = 0;
        float u2 = 0;
        float r1 = circ1.width() / 2;
        float r2 = circ2.width() / 2;

        // Beyond the limit the fixed circle keeps its normal size. Example at radius 40: a limit
        // of 160 and a distance of 80 give r2 = 40 × (1 + 0.3 × 0.5) = 46.
        if (d > limit) {
            canvas.drawCircle(circ2.centerX(), circ2.centerY(), ball2.radius, paint);
        } else {
            r2 = r2 * (1 + shrinkFactor * (1 - d / limit));
            canvas.drawCircle(circ2.centerX(), circ2.centerY(), (r2), paint);
        }

        // A zero radius would divide by zero in the angle formulas below.
        if (r1 != 0 && r2 != 0) {
            if (d > limit) {
                return;
            }

            // When one circle lies inside the other there is no outer tangent, so no bridge is
            // drawn. With r1 30 and r2 46 this covers any distance up to 16.
            if (d <= Math.abs(r1 - r2)) {
                return;
            }

            // When the circles overlap, u1 and u2 are the half-angles from each center to the
            // intersection points, found by the law of cosines; otherwise they stay 0.
            if (d < r1 + r2) {
                u1 = (float) Math.acos((r1 * r1 + d * d - r2 * r2) / (2 * r1 * d));
                u2 = (float) Math.acos((r2 * r2 + d * d - r1 * r1) / (2 * r2 * d));
            }

            float[] angleP = {p2[0] - p1[0], p2[1] - p1[1]};

            float angle1 = (float) Math.atan2(angleP[1], angleP[0]);
            // Angle from the line of centers to the outer tangent points. The check above keeps
            // (r1 - r2)/d inside acos's range of -1 to 1.
            float Angle2 = (float) Math.acos((r1 - r2) / d);

            // Bridge anchor angles, one pair on each side of the center line, moved from the
            // intersection points toward the tangent points by the fraction amount.
            float[] angle1A = {
                    angle1 + u1 + (Angle2 - u1) * amount,
                    angle1 - u1 - (Angle2 - u1) * amount};
            float[] angle2 = {
                    (float) (angle1 + Math.PI - u2 - (Math.PI - u2 - Angle2) * amount),
                    (float) (angle1 - Math.PI + u2 + (Math.PI - u2 - Angle2) * amount)};

            float[] p11 = polarToCartesian(angle1A[0], r1);
            float[] p12 = polarToCartesian(angle1A[1], r1);
            float[] p21 = polarToCartesian(angle2[0], r2);
            float[] p22 = polarToCartesian(angle2[1], r2);

            // The polar offsets are relative to the origin, so each anchor is shifted onto its
            // circle's actual center.
            p11 = new float[]{p11[0] + p1[0], p11[1] + p1[1]};
            p12 = new float[]{p12[0] + p1[0], p12[1] + p1[1]};
            p21 = new float[]{p21[0] + p2[0], p21[1] + p2[1]};
            p22 = new float[]{p22[0] + p2[0], p22[1] + p2[1]};

            float totalRadius = (r1 + r2);
            // Handle length in radii is the smaller of amount × stretch and the anchor gap
            // relative to the summed radii. It is scaled down further when the centers are closer
            // than half the summed radii, so circles that are close together get short, tight
            // curves.
            float d2Base = Math.min(amount * stretch, length(new float[]{
                    p11[0] - p21[0], p11[1] - p21[1]}) / totalRadius);

            d2Base *= Math.min(1, (d * 2) / (r1 + r2));

            float radius1 = r1 * d2Base;
            float radius2 = r2 * d2Base;

            Path path = new Path();

            float halfPi = (float) (Math.PI / 2);
            // Handles leave each anchor at right angles to its radius, which is along the circle's
            // tangent, so the bridge joins the outlines smoothly.
            float[] t1 = polarToCartesian(angle1A[0] - halfPi, radius1);
            float[] t2 = polarToCartesian(angle2[0] + halfPi, radius2);
            float[] t3 = polarToCartesian(angle2[1] - halfPi, radius2);
            float[] t4 = polarToCartesian(angle1A[1] + halfPi, radius1);

            // Outline: a curve from the moving circle's first anchor to the fixed circle's,
            // straight across the fixed circle, a curve back, and straight across the moving
            // circle. The straight edges lie inside the circles.
            path.moveTo(p11[0], p11[1]);

            path.cubicTo(p11[0] + t1[0], p11[1] + t1[1],
                    p21[0] + t2[0], p21[1] + t2[1],
                    p21[0], p21[1]);

            path.lineTo(p22[0], p22[1]);

            path.cubicTo(p22[0] + t3[0], p22[1] + t3[1],
                    p12[0] + t4[0], p12[1] + t4[1],
                    p12[0], p12[1]);

            path.lineTo(p11[0], p11[1]);
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    private float length(float[] p) {
        return (float) Math.sqrt((p[0] * p[0]) + (p[1] * p[1]));
    }

    private float distance(float[] p1, float[] p2) {
        float dx = p1[0] - p2[0];
        float dy = p1[1] - p2[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle is in radians; on the canvas y grows downward.
     */
    private float[] polarToCartesian(float angle, float radius) {
        float x = (float) (Math.cos(angle) * radius);
        float y = (float) (Math.sin(angle) * radius);
        return new float[]{x, y};
    }

    /**
     * 球数据实体
     */
    private class Metaball {
        PointF center;
        float radius;
    }

    /**
     * Drives progress through the view animation framework rather than transforming the view;
     * every frame triggers a redraw.
     */
    private class MetaballAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            progress = interpolatedTime;
            invalidate();
        }
    }
}
