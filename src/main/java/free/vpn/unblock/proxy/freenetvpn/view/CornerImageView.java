/*
 * Displays an image clipped to per-corner radii or to an oval, optionally outlined by a border
 * whose colour can follow view state. Every image setter turns its input into the nested
 * RoundedCornerDrawable. Bitmaps are used directly, other drawables are rasterised, and layered
 * drawables are converted layer by layer. updateDrawable then copies the view's scale type, radii,
 * border and oval flag onto that drawable. The drawable paints the bitmap through a BitmapShader
 * along a rounded-rect or oval path, and on the first draw after each update it derives its
 * bounds, radii and border width from the canvas matrix ImageView applies for the scale type. The
 * view also keeps a 16:9 shape when its parent fixes only one dimension.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import free.vpn.unblock.proxy.freenetvpn.R;

public class CornerImageView extends AppCompatImageView {
    /**
     * Indexed by the integer value of the android:scaleType attribute, so the order has to stay
     * matrix, fitXY, fitStart, fitCenter, fitEnd, center, centerCrop, centerInside as the platform
     * numbers them.
     */
    private static final ScaleType[] scaleTypes = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };
    private float topLeftRadius = 0.0f;
    private float topRightRadius = 0.0f;
    private float bottomLeftRadius = 0.0f;
    private float bottomRightRadius = 0.0f;
    private float borderWidth = 0.0f;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval = false;
    /**
     * Eight values, an x and a y radius per corner, in the order top-left, top-right,
     * bottom-right, bottom-left that Path.addRoundRect expects; updateDrawable hands them to the
     * drawable, which copies them.
     */
    private float[] radii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    /**
     * The same object given to the superclass; it is a RoundedCornerDrawable only when wrap or
     * create could produce one, otherwise updateDrawable leaves it alone.
     */
    private Drawable drawable;
    private Context context;

    /**
     * Resource id of the current image, or 0 when the image came from a drawable, bitmap or URI;
     * setImageResource compares against it to skip reloading the same id.
     */
    private int imageResId = 0;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * Width divided by height, used by onMeasure; it is only assigned here, so the view is always
     * 16:9 when one side is left free.
     */
    private float aspectRatio = 16f / 9;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defAttrStyle) {
        super(context, attrs, defAttrStyle);
        this.context = context;
        // defAttrStyle is passed as the default style attribute, and no default style resource is
        // used.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CornerImageView,
                defAttrStyle,
                0);
        // -1 means the attribute is absent, which keeps the superclass's scale type.
        int index = a.getInt(R.styleable.CornerImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(scaleTypes[index]);
        }
        // Dimensions are converted to whole pixels, so radii and border are in view pixels from
        // here on.
        topLeftRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_left_top_radius, 0);
        topRightRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_right_top_radius, 0);
        bottomLeftRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_left_bottom_radius, 0);
        bottomRightRadius = a.getDimensionPixelSize(R.styleable.CornerImageView_right_bottom_radius, 0);
        if (topLeftRadius < 0 || topRightRadius < 0
                || bottomLeftRadius < 0 || bottomRightRadius < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }
        // Each corner's single radius is used for both its x and y value, giving circular corners.
        radii = new float[]{
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius,
        };

        borderWidth = a.getDimensionPixelSize(R.styleable.CornerImageView_border_width, 0);
        if (borderWidth < 0) {
            throw new IllegalArgumentException("border width cannot be negative.");
        }
        // A missing attribute yields null, which falls back to solid black.
        borderColors = a.getColorStateList(R.styleable.CornerImageView_border_color);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }
        oval = a.getBoolean(R.styleable.CornerImageView_oval, false);
        a.recycle();

        // Pushes the values just read onto a drawable if one is already held; with none, the image
        // setters push them later.
        updateDrawable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The other side is derived from aspectRatio only when exactly one side is fixed; with
        // both or neither fixed, the specs pass through unchanged.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Example: an exact width of 320 px with no padding gives a height of (int)(320 / 1.778 +
        // 0.5) = 180. Padding is removed before the division and added back after, so the ratio
        // applies to the content area.
        if (widthMode == MeasureSpec.EXACTLY
                && heightMode != MeasureSpec.EXACTLY
                && aspectRatio != 0f) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) (width / aspectRatio + 0.5f) + getPaddingTop() + getPaddingBottom(),
                    MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY
                && heightMode == MeasureSpec.EXACTLY
                && aspectRatio != 0f) {
            // Example: an exact height of 90 px gives a width of (int)(90 × 1.778 + 0.5) = 160.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) (height * aspectRatio + 0.5f) + getPaddingLeft() + getPaddingRight(),
                    MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable measures itself against the canvas again at the new size.
        updateDrawable();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the value kept here, which is also the one given to the drawable.
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
        updateDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Cleared so that a later setImageResource with the previously used id is not skipped.
        imageResId = 0;
        // Converts to a RoundedCornerDrawable where possible; a null drawable stays null and
        // clears the image.
        this.drawable = RoundedCornerDrawable.wrap(drawable, getResources());
        super.setImageDrawable(this.drawable);
        updateDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        // The same id twice does nothing, so repeated calls do not rasterise the resource again.
        if (imageResId != resId) {
            imageResId = resId;
            drawable = createDrawable();
            super.setImageDrawable(drawable);
            updateDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // The superclass loads the URI into an ordinary drawable, and passing it back through
        // setImageDrawable wraps it like any other drawable and resets imageResId.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageResId = 0;
        // A null bitmap gives a null drawable, which clears the image.
        drawable = RoundedCornerDrawable.create(bitmap, getResources());
        super.setImageDrawable(drawable);
        updateDrawable();
    }

    /**
     * Pushes scale type, radii, border and oval settings onto the current drawable. With no image
     * set, or one that wrap left as it was (a layered drawable, or one with no bitmap), nothing
     * happens.
     */
    private void updateDrawable() {
        // setRadii restores the unscaled radii and clears the drawable's prepared flag, and
        // setBorderWidth restores the unadjusted width, so the next draw recomputes both from
        // view-pixel values.
        if (!(drawable instanceof RoundedCornerDrawable)) {
            return;
        }

        ((RoundedCornerDrawable) drawable).setScaleType(this.scaleType);
        ((RoundedCornerDrawable) drawable).setRadii(radii);
        ((RoundedCornerDrawable) drawable).setBorderWidth(borderWidth);
        ((RoundedCornerDrawable) drawable).setBorderColors(borderColors);
        ((RoundedCornerDrawable) drawable).setOval(oval);
    }

    private Drawable createDrawable() {
        Drawable result = null;
        Resources resources = getResources();
        // Without resources nothing can be loaded, so the image becomes empty.
        if (resources == null) {
            return null;
        }

        // With id 0 nothing is loaded, and wrap passes the null through.
        if (imageResId != 0) {
            result = resources.getDrawable(imageResId);
        }
        result = RoundedCornerDrawable.wrap(result, getResources());

        return result;
    }

    public void setBorderWidthDP(float borderWidthDP) {
        // Converts dp to px by screen density, e.g. 2 dp at density 3.0 is 6 px; an unchanged
        // value skips the update and the redraw.
        float borderWidth = borderWidthDP * getResources().getDisplayMetrics().density;
        if (this.borderWidth != borderWidth) {
            this.borderWidth = borderWidth;
            updateDrawable();
            invalidate();
        }
    }

    public int getBorderColor() {
        // Reports the colour used when no state matches, which is the only colour in a list built
        // by setBorderColor.
        return borderColors.getDefaultColor();
    }

    public void setBorderColor(int color) {
        borderColors = ColorStateList.valueOf(color);
        updateDrawable();
        invalidate();
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        updateDrawable();
        invalidate();
    }


    /**
     * Paints one bitmap through a clamped BitmapShader inside a rounded-rect or oval path and
     * strokes the border around it. Radii and border width arrive in view pixels and are rewritten
     * in place into drawable coordinates on the first draw after they are set.
     */
    private static class RoundedCornerDrawable extends Drawable {
        private final int intrinsicWidth;
        private final int intrinsicHeight;
        private final Paint fillPaint;
        private final Paint strokePaint;
        private BitmapShader shader;

        private Bitmap bitmap;
        /**
         * Area the image fill is drawn into, in the coordinates of the canvas at draw time, as
         * chosen by computeBounds.
         */
        private RectF bounds = new RectF();
        /**
         * bounds grown by half the border width on every side, so that the stroke, which is
         * centred on its path, lies outside the fill.
         */
        private RectF strokeBounds = new RectF();
        /**
         * The bitmap's own rectangle at its density-scaled size.
         */
        private final RectF drawBounds = new RectF();

        private float[] radii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        //指定边框外边缘的矩形的4个角落上的半径成对。第一对是左上角，第二对是右上角
        //第三对是右下角，第四对是左下角
        private float[] innerRadii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        private boolean oval = false;  //是否圆形
        private float borderWidth = 0.0f;
        private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);

        private ScaleType scaleType = ScaleType.FIT_CENTER;

        private Path path = new Path();
        /**
         * False until draw has derived bounds, radii and border width for the current settings;
         * setRadii sets it back to false.
         */
        private boolean prepared = false;

        public RoundedCornerDrawable(Bitmap bitmap, Resources resources) {
            this.bitmap = bitmap;
            // CLAMP repeats the edge pixels wherever the path extends past the bitmap.
            shader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);

            // The size is scaled from the bitmap's density to the display's, and ImageView builds
            // its scale matrix from it.
            intrinsicWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
            intrinsicHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());
            drawBounds.set(0.0f, 0.0f, intrinsicWidth, intrinsicHeight);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(shader);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            // borderWidth is still 0 here, so the stroke stays invisible until setBorderWidth is
            // called.
            strokePaint.setColor(borderColors.getColorForState(getState(), Color.BLACK));
            strokePaint.setStrokeWidth(borderWidth);


        }
        public static RoundedCornerDrawable create(Bitmap bitmap, Resources resources) {
            if (bitmap != null) {
                return new RoundedCornerDrawable(bitmap, resources);
            } else {
                return null;
            }
        }

        public static Drawable wrap(Drawable drawable, Resources resources) {
            // Null drawables and already wrapped ones come back unchanged.
            if (drawable != null && !(drawable instanceof RoundedCornerDrawable)) {
                // Each layer is wrapped recursively and put back under its layer id, so the same
                // LayerDrawable is returned with converted children.
                if (drawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) drawable;
                    int num = layerDrawable.getNumberOfLayers();

                    for (int i = 0; i < num; i++) {
                        Drawable dr = layerDrawable.getDrawable(i);
                        layerDrawable.setDrawableByLayerId(layerDrawable.getId(i),
                                wrap(dr, resources));
                    }

                    return layerDrawable;
                } else {
                    // Anything else is rasterised; if that fails, the original drawable is
                    // returned and the view shows it without rounding.
                    Bitmap bm = toBitmap(drawable);
                    if (bm != null) {
                        return new RoundedCornerDrawable(bm, resources);
                    } else {
                        Log.w("RoundedCornerDrawable", "Failed to create bitmap from drawable!");
                        return drawable;
                    }
                }
            } else {
                return drawable;
            }
        }

        public static Bitmap toBitmap(Drawable drawable) {
            Bitmap bitmap = null;
            if (drawable != null) {
                // A BitmapDrawable's bitmap is used as is.
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    // Drawables without an intrinsic size report -1, so both sides are held at a
                    // minimum of 2 px; for example, a plain colour drawable becomes a 2 × 2
                    // bitmap.
                    int w = Math.max(drawable.getIntrinsicWidth(), 2);
                    int h = Math.max(drawable.getIntrinsicHeight(), 2);
                    try {
                        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // The bounds must cover the whole bitmap, or the drawable paints only part
                        // of it.
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                }
            }

            return bitmap;
        }

        @Override
        public boolean isStateful() {
            // Only a state-dependent border colour makes this drawable react to state changes.
            return borderColors.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            // 0 (transparent) is used when no entry matches the state; returning true asks for a
            // redraw.
            int newBorderColor = borderColors.getColorForState(stateSet, 0);
            if (strokePaint.getColor() != newBorderColor) {
                strokePaint.setColor(newBorderColor);
                return true;
            } else {
                return super.onStateChange(stateSet);
            }
        }
        /**
         * Calculate the bounds to draw.
         */
        private void computeBounds(Canvas canvas) {
            // CENTER, CENTER_CROP and FIT_XY fill the canvas clip rectangle, that is the visible
            // area. The FIT types, CENTER_INSIDE and MATRIX fill the bitmap's own rectangle and
            // let ImageView's matrix place it.
            Rect canvasBounds = canvas.getClipBounds();
            Matrix canvasMatrix = canvas.getMatrix();  //画布矩阵
            if (ScaleType.CENTER == scaleType) {
                bounds.set(canvasBounds);

            } else if (ScaleType.CENTER_CROP == scaleType) {
                // Radii are divided by the canvas scale so that they come out at their view-pixel
                // size after the matrix scales them; e.g. 20 px at scale 0.5 becomes 40.
                scaleRadii(canvasMatrix);
                bounds.set(canvasBounds);

            } else if (ScaleType.FIT_XY == scaleType) {
                // In FIT_XY the fill path covers the clip area rather than the bitmap, so the
                // shader's bitmap is stretched from its own size onto the clip rectangle.
                Matrix fitMatrix = new Matrix();
                fitMatrix.setRectToRect(drawBounds, new RectF(canvasBounds), Matrix.ScaleToFit.FILL);  //得到Image的转换矩阵
                shader.setLocalMatrix(fitMatrix);
                bounds.set(canvasBounds);

            } else if (ScaleType.FIT_START == scaleType
                    || ScaleType.FIT_END == scaleType
                    || ScaleType.FIT_CENTER == scaleType
                    || ScaleType.CENTER_INSIDE == scaleType) {
                scaleRadii(canvasMatrix);
                bounds.set(drawBounds);

            } else if (ScaleType.MATRIX == scaleType) {
                scaleRadii(canvasMatrix);
                bounds.set(drawBounds);
            }
        }

        private void scaleRadii(Matrix matrix) {
            // Uses the x scale for both the x and y radii. The division rewrites radii in place,
            // so a second call would shrink them again; draw runs it only while prepared is false.
            float[] canvasMatrixValues = new float[9];
            matrix.getValues(canvasMatrixValues);
            for (int i = 0; i < radii.length; i++) {
                radii[i] = radii[i] / canvasMatrixValues[Matrix.MSCALE_X];
            }
        }

        /**
         * Scale and translate canvas to make the view occupy canvas as much as possible except borders.
         */
        private void transformCanvas(Canvas canvas) {
            // Shrinks the canvas so that bounds plus a border on each side fits where bounds alone
            // was; e.g. a width of 100 with a border of 10 gives a ratio of 100 / 120 ≈ 0.833.
            Matrix canvasMatrix = canvas.getMatrix();
            float[] canvasMatrixValues = new float[9];
            canvasMatrix.getValues(canvasMatrixValues);
            float scaleX = canvasMatrixValues[Matrix.MSCALE_X];
            float scaleY = canvasMatrixValues[Matrix.MSCALE_Y];
            float translateX = canvasMatrixValues[Matrix.MTRANS_X];
            float translateY = canvasMatrixValues[Matrix.MTRANS_Y];
            float scaleXRatio = bounds.width() / (bounds.width() + borderWidth + borderWidth);
            float scaleYRatio = bounds.height() / (bounds.height() + borderWidth + borderWidth);
            canvas.scale(scaleXRatio, scaleYRatio);

            if (ScaleType.FIT_START == scaleType
                    || ScaleType.FIT_END == scaleType
                    || ScaleType.FIT_XY == scaleType
                    || ScaleType.FIT_CENTER == scaleType
                    || ScaleType.CENTER_INSIDE == scaleType
                    || ScaleType.MATRIX == scaleType) {
                // Shifting by the border width places the fill inside the border rather than under
                // its outer edge.
                canvas.translate(borderWidth, borderWidth);

            } else if (ScaleType.CENTER == scaleType || ScaleType.CENTER_CROP == scaleType) {
                // The first translate cancels the canvas's existing offset, measured in the
                // now-scaled units; the second moves the top-left corner of bounds, less the
                // border, to the origin.
                canvas.translate(-translateX / (scaleX * scaleXRatio),
                        -translateY / (scaleY * scaleYRatio));  //先尽量把图片移到边界
                canvas.translate(-(bounds.left - borderWidth), -(bounds.top - borderWidth));  //移到view的中心
            }
        }

        /**
         * Adjust border width according to drawable coordinate.
         */
        private void adjustBorderWidth(Canvas canvas) {
            // Converts the border from view pixels to drawable units. The drawn image width is
            // scaleX × bounds width, and the border is scaled by bounds width over that width
            // minus both borders. E.g. a bounds width of 200 at scale 0.5 is 100 px on screen, so
            // a 10 px border becomes 10 × 200 / (100 − 20) = 25. The field is overwritten, so this
            // runs once per prepared cycle.
            Matrix canvasMatrix = canvas.getMatrix();
            float[] canvasMatrixValues = new float[9];
            canvasMatrix.getValues(canvasMatrixValues);
            float scaleX = canvasMatrixValues[Matrix.MSCALE_X];

            float imageScaleX = (scaleX * bounds.width()); // image width after scaled
            borderWidth = borderWidth * bounds.width() / (imageScaleX - borderWidth * 2);
            strokePaint.setStrokeWidth(borderWidth);

            strokeBounds.set(bounds);
            strokeBounds.inset(-borderWidth / 2, -borderWidth / 2); //外矩形
        }

        private void insetRadii() {
            // Each positive radius is kept in innerRadii for the stroke path and reduced by the
            // border width for the fill, so the fill's corners follow the stroke's inner edge;
            // e.g. 30 with a border of 25 gives a fill radius of 5. Zero radii stay square and
            // leave innerRadii untouched.
            for (int i = 0; i < radii.length; i++) {
                if (radii[i] > 0) {
                    innerRadii[i] = radii[i];
                    radii[i] = radii[i] - borderWidth;
                }
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // save and restore keep the transforms from transformCanvas away from whatever is
            // drawn after this drawable.
            canvas.save();

            // Bounds, radius scaling and border adjustment run on the first draw after the view
            // pushed its settings (on every change and resize), since setRadii clears prepared.
            // They depend on the canvas seen at that moment.
            if (!prepared) {
                computeBounds(canvas);
                // Without a border, the width is not converted and the radii are scaled only once.
                if (borderWidth > 0) {
                    adjustBorderWidth(canvas);  //先调整边框的宽度
                    insetRadii();
                }

                prepared = true;
            }

            // With a border, the canvas is transformed before bounds is filled and strokeBounds is
            // stroked; without one, the fill is drawn straight into bounds.
            if (oval) {
                if (borderWidth > 0) {
                    transformCanvas(canvas);
                    path.addOval(bounds, Path.Direction.CW);
                    canvas.drawPath(path, fillPaint);
                    path.reset();
                    path.addOval(strokeBounds, Path.Direction.CW);
                    canvas.drawPath(path, strokePaint);

                } else {
                    path.addOval(bounds, Path.Direction.CW);
                    canvas.drawPath(path, fillPaint);
                }

            } else {
                if (borderWidth > 0) {
                    transformCanvas(canvas);
                    path.addRoundRect(bounds, radii, Path.Direction.CW);
                    canvas.drawPath(path, fillPaint);
                    path.reset();
                    // The stroke uses the radii from before insetRadii, so its rounding matches
                    // the outer corners.
                    path.addRoundRect(strokeBounds, innerRadii, Path.Direction.CW);
                    canvas.drawPath(path, strokePaint);

                } else {
                    path.addRoundRect(bounds, radii, Path.Direction.CW);
                    canvas.drawPath(path, fillPaint);
                }
            }

            canvas.restore();
        }

        /**
         * Set the corner radii of the rectangle.
         * The array of radii are in row major order and should contain
         * 8 entries, just like {@link Path#addRoundRect(RectF, float[], Path.Direction)}
         *
         * @param values An array of radii.
         */
        public void setRadii(float[] values) {
            // null leaves the radii and the prepared flag as they were.
            if (values == null) { return; }
            if (values.length != 8) {
                throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");
            }
            // Copied element by element, so scaleRadii and insetRadii rewrite this drawable's
            // array and not the caller's.
            for (int i = 0; i < values.length; i++) {
                radii[i] = values[i];
            }
            // The view pushes the radii with the border width and scale type, so all are prepared
            // again from these values.
            prepared = false;
        }
        @Override
        public int getOpacity() {
            // Opaque only for a bitmap without alpha that is drawn at full paint alpha.
            return bitmap == null || bitmap.hasAlpha() || fillPaint.getAlpha() < 255
                    ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha, colour filter, dither and filtering apply to the image fill only; the border
            // paint is unaffected.
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            fillPaint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            fillPaint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        public void setBorderWidth(float borderWidth) {
            // Takes a width in view pixels; adjustBorderWidth rescales it on the next draw that
            // runs while prepared is false.
            this.borderWidth = borderWidth;
            strokePaint.setStrokeWidth(borderWidth);
        }

        public void setBorderColors(ColorStateList borderColors) {
            // null turns the border off by zeroing its width and painting it transparent.
            if (borderColors == null) {
                this.borderWidth = 0;
                this.borderColors = ColorStateList.valueOf(Color.TRANSPARENT);
                strokePaint.setColor(Color.TRANSPARENT);
            } else {
                this.borderColors = borderColors;
                // Black is used when no entry matches the current state.
                strokePaint.setColor(
                        this.borderColors.getColorForState(getState(), Color.BLACK));
            }
        }

        public void setOval(boolean oval) {
            // Takes effect on the next draw; computeBounds does not depend on it.
            this.oval = oval;
        }

        public void setScaleType(ScaleType scaleType) {
            // null keeps the previous scale type.
            if (scaleType != null) {
                this.scaleType = scaleType;
            }
        }
    }
}
