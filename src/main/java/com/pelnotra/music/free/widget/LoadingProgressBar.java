package com.pelnotra.music.free.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.pelnotra.music.free.AppAttributes;
import com.pelnotra.music.free.utils.BitmapUtils;

/**
 * A self-animating spinner. The arc's start angle turns at a steady rate while its sweep grows and
 * shrinks in turns. All timing is based on the clock, so the frame rate changes only how smooth it
 * looks.
 */
public class LoadingProgressBar extends View {
    /**
     * The size of the view in pixels.
     */
    private int size;

    /**
     * Determines whether the large or the small spinner size is used.
     */
    private boolean large = false;

    /**
     * The stroke color of the loading bar arc.
     */
    private int color;

    /**
     * Handles the paint, size, color and starting angle of the progress bar.
     */
    private ProgressDrawer drawer;

    /**
     * The attributes must be read before initDrawer, since stroke width, size, the background flag
     * and color all depend on large and color.
     */
    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context.obtainStyledAttributes(attrs, AppAttributes.Styleables.LoadingProgressBar));
        initDrawer(context);
    }

    /**
     * With null attrs the defaults apply: the small size and the drawer's own front color.
     */
    public LoadingProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Reads the xml attributes into this view.
     *
     * @param attributes
     *            All attributes of this view.
     */
    private void readAttributes(TypedArray attributes) {
        // Receive size type from xml; type 1 selects the large size.
        if (attributes.getInt(0, 2) == 1) {
            large = true;
        }

        // Get color
        color = attributes.getColor(1, 0);

        // Prepare for reuse.
        attributes.recycle();
    }

    /**
     * Large: 3.33sp stroke and a 46dp size, with no background ring. Small: 1.33sp stroke and a
     * 19.66dp size, with a background ring. The 300 degree range gives a sweep of 16 to 300
     * degrees.
     */
    private void initDrawer(Context context) {
        float strokeWidth = BitmapUtils.spToPx(context, large ? 3.33f : 1.33f);
        drawer = new ProgressDrawer(strokeWidth, 300f, !large);

        // A 0 from readAttributes means no color was set, so the drawer keeps its default.
        if (color != 0) {
            drawer.frontColor = color;
        }

        // Determine size of the progress bar in pixels.
        size = BitmapUtils.dpToPx(context, large ? 46f : 19.66f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Desired dimensions: the size plus padding.
        int measuredWidth = size + getPaddingLeft() + getPaddingRight();
        // The preferred size is size plus padding, e.g. size 92px with 8px padding on each side
        // gives 108px.
        int measuredHeight = size + getPaddingTop() + getPaddingBottom();

        // Get the measure specs for width and height.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Sets the height and/or width if they are exactly specified.
        int dimX;
        int dimY;

        if (widthMode == MeasureSpec.EXACTLY) {
            dimX = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // With AT_MOST, the preferred width is used unless the parent's limit is smaller.
            dimX = Math.min(measuredWidth, widthSize);
        } else {
            dimX = measuredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            dimY = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            dimY = Math.min(measuredHeight, heightSize);
        } else {
            dimY = measuredHeight;
        }

        setMeasuredDimension(dimX, dimY);
    }

    /**
     * The paints are rebuilt here, so frontPaint and backPaint stay null until the first size
     * change; a color change also takes effect only then.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawer.initPaints();
        updateArcBounds(w, h);
        invalidate();
    }

    /**
     * Recalculates the arc bounds used to draw the arc of the loading bar.
     *
     * @param w
     *            The current width of the view.
     * @param h
     *            The current height of the view.
     */
    private void updateArcBounds(int w, int h) {
        // Get the stroke width of the arc.
        float strokeWidth = drawer.strokeWidth;

        // Get padding.
        int pL = getPaddingLeft();
        int pR = getPaddingRight();
        int pT = getPaddingTop();
        int pB = getPaddingBottom();

        // Determine the adjusted size.
        float adjustedMin = Math.min(w - pL - pR, h - pB - pT);
        // The arc is a square of side totalAdjustedMin, capped at 2*size - 2*strokeWidth. Example:
        // w=h=100, no padding, size 92, stroke 6: the cap is 172, the side is 100, and the bounds
        // run 6..94 on both axes.
        float totalAdjustedMin = Math.min(adjustedMin, size * 2f - strokeWidth * 2f);

        // Determine the paddings for width and height.
        float leftPadding = pL + (w - pL - pR - totalAdjustedMin) / 2f;
        float topPadding = pT + (h - pT - pB - totalAdjustedMin) / 2f;

        // Set the bounds for the loading bar.
        drawer.bounds = new RectF(leftPadding + strokeWidth, topPadding + strokeWidth, leftPadding + totalAdjustedMin
                - strokeWidth, topPadding + totalAdjustedMin - strokeWidth);
    }

    /**
     * Calling invalidate on every frame keeps the animation running for as long as the view is
     * drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the loading bar.
        drawer.draw(canvas);

        // Refresh the loading layout.
        invalidate();
    }

    /**
     * All code relevant to drawing the progress bar.
     */
    private static class ProgressDrawer {

        /**
         * Color properties.
         */
        private int frontColor = 0xFFE91E63;
        private int backColor = 0xFFFFFF;

        /**
         * The current bound of the progress arc.
         */
        private RectF bounds = new RectF();


        /**
         * The rotation speed in degrees per millisecond.
         */
        private float speed = 0.3f;

        /**
         * The current start angle in degrees.
         */
        private float startAngle = 0.0f;

        /**
         * Base sweep angle in degrees, added to the current sweep.
         */
        private float minSweep = 16f;

        /**
         * Current sweep angle in degrees.
         */
        private float currentSweep = 0;

        /**
         * The range by which the sweep grows and shrinks.
         */
        private float sweepRange;

        /**
         * Stroke width for the progress bar.
         */
        private float strokeWidth;

        /**
         * <code>true</code> if the arc is growing at the frontside,
         * <code>false</code> if it is shrinking.
         */
        private boolean growing = true;

        /**
         * The elapsed time of the current grow or shrink state.
         */
        private int cycleTime = 0;

        /**
         * Remember the last time in milliseconds since the last
         * measurement.
         */
        private long lastTime = 0;

        /**
         * The time waited before the next grow or shrink state.
         */
        private long waitTime = 0;
        private Paint frontPaint, backPaint;

        /**
         * Determines if a backgound circle is rendered for the full 360
         * degrees.
         */
        private boolean drawBackground;

        /**
         * Interpolator used for the growing and shrinking phases.
         */
        private Interpolator interpolator = new AccelerateDecelerateInterpolator();

        /**
         * Constructor with a stroke width.
         *
         * @param strokeWidth
         *            The width of the path stroke.
         * @param maxSweep
         *            The max sweep in global degree.
         * @param drawBackground
         *            <code>true</code> if a background should be drawn or
         *            <code>false</code> not.
         */
        public ProgressDrawer(float strokeWidth, float maxSweep, boolean drawBackground) {
            // Initialize.
            this.strokeWidth = strokeWidth;

            // Only the changing part is stored: 300 - 16 = 284 degrees, added on top of the 16
            // degree base sweep.
            this.sweepRange = maxSweep - minSweep;

            this.drawBackground = drawBackground;
        }

        /**
         * Initializes the paints for the progress bar.
         */
        public void initPaints() {
            // Foreground
            frontPaint = new Paint();
            frontPaint.setColor(frontColor);
            frontPaint.setAntiAlias(true);
            frontPaint.setStyle(Paint.Style.STROKE);
            frontPaint.setStrokeWidth(strokeWidth);

            // Background
            backPaint = new Paint();
            backPaint.setColor(backColor);
            backPaint.setAntiAlias(true);
            backPaint.setStyle(Paint.Style.STROKE);
            backPaint.setStrokeWidth(strokeWidth);

        }

        /**
         * Draws the rotating loading progress bar.
         *
         * @param canvas
         *            The canvas where the bar is drawn.
         */
        public void draw(Canvas canvas) {
            // Update lastTime
            long deltaTime = SystemClock.uptimeMillis() - lastTime;
            // On the first frame lastTime is 0, so deltaTime is the whole uptime; the start angle
            // jumps and the initial wait ends at once.
            lastTime = SystemClock.uptimeMillis();

            // Update the starting angle.
            startAngle += deltaTime * speed;
            // Whole turns are dropped, so even after a long gap the angle stays below 360.
            if (startAngle > 360f) {
                startAngle = startAngle % 360f;
            }

            // Store start angle for time between frames.
            float tmpAngle = startAngle;

            // Update the sweep for the current interval.
            updateSweep(deltaTime);

            // Store sweep angle for time between frames.
            float tmpSweep = minSweep + currentSweep;

            // Draw the loading bar for the time between frames.
            canvas.drawArc(bounds, tmpAngle, tmpSweep, false, frontPaint);

            // Is it a large or small progress bar?
            if (drawBackground) {
                // A full 360 degree ring drawn after the front arc, so it is painted over it.
                canvas.drawArc(bounds, 360, 360, false, backPaint);
            }

        }

        /**
         * Updates the progress angles.
         *
         * @param deltaTime
         *            The elapsed time between the current and the last
         *            frame.
         */
        public void updateSweep(long deltaTime) {
            // Wait before the next state.
            if (waitTime < 200) {
                waitTime += deltaTime;

                // Nothing more to do in this method.
                return;
            }

            // Update the current interval.
            cycleTime = (int) (cycleTime + deltaTime);
            if (cycleTime > 500) {
                // Reset the cycle timer.
                cycleTime -= 500;

                // Restart the waiting time.
                waitTime = 0;

                // The growing state changes per update cycle.
                growing = !growing;
            }

            // Determine interpolation.
            float interpolation = interpolator.getInterpolation(cycleTime / 500f);

            // Calculate the sweeping in dependence of the current state.
            if (growing) {
                // Increase the size of the arc.
                currentSweep = interpolation * sweepRange;
            } else {
                // Decrease the size of the arc.
                float tmpSweep = (1f - interpolation) * sweepRange;

                // Update the starting angle relatively to the size change.
                startAngle += (currentSweep - tmpSweep);

                // Set the current sweep.
                currentSweep = tmpSweep;
            }
        }

    }
}
