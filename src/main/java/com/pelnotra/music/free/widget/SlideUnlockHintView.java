/*
 * Draws three chevrons followed by a hint string, with a white highlight gradient sweeping across
 * them. initView sets sizes, the paint and an endlessly repeating animator. onSizeChanged lays out
 * the chevron paths, text position and gradient. The animator only moves the gradient's matrix,
 * and onDraw invalidates itself every frame so each change is redrawn. onDraw depends on layout
 * having run, because the gradient is created there.
 */
package com.pelnotra.music.free.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.ValueAnimator;
import com.pelnotra.music.free.AppAttributes;
import com.pelnotra.music.free.R;
import com.pelnotra.music.free.utils.BitmapUtils;

@SuppressWarnings("WeakerAccess")
public class SlideUnlockHintView extends View {
    /**
     * These static sizes are shared by all instances and are recomputed by each initView.
     */
    private static int strokeWidth;

    private static int chevronSpacing; // 箭头间的水平间隔
    private static int chevronHeight; // 箭头整体高度

    private static int textGap; // 箭头以及文字的间隔
    private static int textSize; // 文字大小
    private static int arrowOffset; // 箭头相对于整体的偏移

    private Context context;

    private int textX = 0;
    private int textY = 0;
    private Rect textBounds;
    private String hintText;

    private Paint.FontMetrics fontMetrics;

    private static final int CHEVRON_COUNT = 3;

    /**
     * With the defaults, phase one (1000 ms) is the sweep and phase two (1500 ms) is a pause.
     */
    private long phaseOneDuration;
    private long phaseTwoDuration;
    private long totalDuration;

    private float phaseRatio;
    private float inverseRatio;

    private Path[] chevrons;
    private Paint paint;

    private Matrix gradientMatrix;

    private ValueAnimator animator;

    /**
     * The highlight fades from bright at 0 to dim by 0.3 and stays dim to the end.
     */
    private static final float[] gradientPositions = {0, 0.3f, 1};
    private static final int[] gradientColors = {0xe6ffffff, 0x30ffffff, 0x30ffffff};
    private Shader gradient;

    private int viewWidth;
    private int viewHeight;

    private int contentWidth;

    public SlideUnlockHintView(Context context) {
        super(context);
        initView(context, null);
    }

    public SlideUnlockHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        this.context = context;

        strokeWidth = BitmapUtils.dpToPx(this.context, 1);
        chevronSpacing = BitmapUtils.dpToPx(this.context, 10);
        chevronHeight = BitmapUtils.dpToPx(this.context, 18);

        textGap = BitmapUtils.dpToPx(this.context, 8);
        textSize = BitmapUtils.dpToPx(this.context, 22);
        arrowOffset = BitmapUtils.dpToPx(this.context, 14);

        // The totals here are 2500 ms, a phaseRatio of 0.4 and an inverseRatio of 2.5.
        setPhaseDurations(1000, 1500); // 默认值

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        gradientMatrix = new Matrix();

        chevrons = new Path[CHEVRON_COUNT];

        animator = ValueAnimator.ofFloat(0f, 1.0f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(totalDuration);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // Progress rises linearly to 1 over the first phaseRatio of each cycle, then holds at 1.
        // For example, 0.2 maps to 0.5, and 0.6 maps to 1.
        animator.setInterpolator(new Interpolator() {

            @Override
            public float getInterpolation(float value) {
                if (value >= phaseRatio) {
                    return 1.0f;
                }
                return value * inverseRatio;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The gradient stays null until layoutChevrons runs, so updates before layout are
                // ignored.
                if (null == gradient) {
                    return;
                }
                setGradientPositionByProgress((Float) animation.getAnimatedValue());
            }
        });

        textBounds = new Rect();
        paint.setStyle(Paint.Style.FILL);
        // Without attributes, hintText stays null and textBounds stays empty, so no text is drawn.
        if (attrs == null) {
            paint.setTextSize(BitmapUtils.spToPx(this.context, 20));
            paint.setColor(0xffffffff);
        } else {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttributes.Styleables.SlideUnlockHintView);
            hintText = this.context.getResources().getString(R.string.charging_screen_slide_to_enter);
            // Attribute index 2 gives the text size (default textSize) and index 1 gives the
            // colour (default opaque white).
            float lightTextSize = typedArray.getDimension(2, textSize);
            int lightTextColor = typedArray.getColor(1, 0xffffffff);
            typedArray.recycle();
            paint.setTextSize(lightTextSize);
            paint.setColor(lightTextColor);
        }
        // The font metrics are kept for vertically centring the baseline in layoutChevrons.
        fontMetrics = paint.getFontMetrics();
        if (!TextUtils.isEmpty(hintText)) {
            paint.getTextBounds(hintText, 0, hintText.length(), textBounds);
        }

    }

    private void setPhaseDurations(long phaseOneDuration, long phaseTwoDuration) {
        this.phaseOneDuration = phaseOneDuration;
        this.phaseTwoDuration = phaseTwoDuration;
        totalDuration = this.phaseOneDuration + this.phaseTwoDuration;
        // phaseOneDuration must be positive, or phaseRatio is 0 and inverseRatio becomes infinite.
        phaseRatio = (float) this.phaseOneDuration / totalDuration;
        inverseRatio = 1.f / phaseRatio;
    }

    private void setGradientPositionByProgress(float progress) {
        // Shifts the mirrored gradient right by three times (contentWidth + arrowOffset) per unit
        // of progress.
        gradientMatrix.setTranslate((contentWidth + arrowOffset) * progress * 3, 0);
    }

    /**
     * 更新箭头 [  <=>  <=>  <=>  .3.        ]
     */
    private void layoutChevrons(int w, int h) {

        // Nothing is laid out for a 0×0 size, which leaves the chevrons and gradient unset.
        if (w == 0 && h == 0) {
            return;
        }

        int textWidth = textBounds.width();
        contentWidth = chevronSpacing + strokeWidth * 3 + textWidth > 0 ? textWidth + textGap : 0;

        // Centres the content horizontally, then moves it left by arrowOffset. It uses the
        // measured viewWidth and viewHeight, not w and h.
        int startX = (viewWidth - contentWidth) / 2 - arrowOffset;
        int startY = (viewHeight - chevronHeight) / 2;

        for (int i = 0; i < CHEVRON_COUNT; i++) {
            Path chevron = new Path();
            // Each chevron is a ">" shape, chevronSpacing wide, running top-left to middle-right
            // to bottom-left. Adjacent chevrons start chevronSpacing apart.
            int x = startX + (i * chevronSpacing);
            chevron.moveTo(x, startY);
            chevron.lineTo(x + chevronSpacing, startY + (chevronHeight / 2));
            chevron.lineTo(x, startY + chevronHeight);
            chevrons[i] = chevron;
        }

        // The gradient spans from contentWidth + arrowOffset left of startX to the same distance
        // right of it, and is mirrored beyond both ends.
        gradient = new LinearGradient(startX - contentWidth - arrowOffset, 0,
                startX + contentWidth + arrowOffset, 0,
                gradientColors, gradientPositions, Shader.TileMode.MIRROR);
        paint.setShader(gradient);
        if (textBounds.width() > 0 && textBounds.height() > 0) {
            // The text starts after the three chevrons plus textGap.
            textX = startX + chevronSpacing * (CHEVRON_COUNT) + textGap;
            // The baseline is placed so the text box between font top and bottom is centred in
            // viewHeight.
            textY = (int) ((viewHeight - fontMetrics.bottom - fontMetrics.top) / 2f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChevrons(w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An exact size is taken as given. Otherwise the width is three chevrons plus the gap and
        // text, when text was measured.
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // Calculate the width according the views size
            int textWidth = textBounds.width();
            // The chevrons, then the gap and the text when there is text.
            viewWidth = chevronSpacing * CHEVRON_COUNT + (textWidth > 0 ? textGap + textWidth : 0);
        }
        // Without an exact height, the view is as tall as the taller of the chevrons and the text.
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Fit the chevrons and the text
            viewHeight = Math.max(chevronHeight, textBounds.height());
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChevrons(canvas);
        drawHintText(canvas);
        // Redrawing continuously is what makes the animator's matrix changes visible.
        invalidate();
    }

    private void drawChevrons(Canvas canvas) {
        // The gradient's current translation is applied on each draw.
        gradient.setLocalMatrix(gradientMatrix);
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        for (Path chevron : chevrons) {
            if (chevron != null) {
                canvas.drawPath(chevron, paint);
            }
        }
    }

    private void drawHintText(Canvas canvas) {
        // A zero text height means no hint text was measured, so none is drawn.
        if (textBounds.height() != 0) {
            // The string is reloaded and remeasured on every draw.
            hintText = context.getResources().getString(R.string.charging_screen_slide_to_enter);
            if (!TextUtils.isEmpty(hintText)) {
                paint.getTextBounds(hintText, 0, hintText.length(), textBounds);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(hintText, textX, textY, paint);
        }
    }

    /**
     * Runs indefinitely, since the repeat count is INFINITE.
     */
    public void startAnimation() {
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        // Resets the highlight to its starting position.
        setGradientPositionByProgress(0.0f);
    }
}
