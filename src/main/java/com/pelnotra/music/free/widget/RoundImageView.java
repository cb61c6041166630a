/*
 * Draws its image clipped to a circle. On each draw it copies the drawable's bitmap into a new
 * bitmap masked by a circle, then scales that result over the whole view.
 */
package com.pelnotra.music.free.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
    /**
     * Shared across frames. The left and top of both rects stay 0; only right and bottom are set
     * per draw.
     */
    private Paint paint = new Paint();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable is treated as a BitmapDrawable to get at its pixels.
            Bitmap original = ((BitmapDrawable) drawable).getBitmap();
            // A new rounded bitmap is built on every draw.
            Bitmap bitmap = createRoundedBitmap(original);
            srcRect.right = bitmap.getWidth();
            srcRect.bottom = bitmap.getHeight();
            dstRect.right = getWidth();
            dstRect.bottom = getHeight();
            // Clears the anti-alias flag, colour and SRC_IN transfer mode left on the shared paint
            // by createRoundedBitmap, so the final copy is drawn plainly.
            paint.reset();
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Paints an opaque circle, then draws the source with SRC_IN, so only source pixels inside the
     * circle remain and the rest stays transparent.
     */
    private Bitmap createRoundedBitmap(Bitmap bitmap) {
        Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (target != null) {
            Canvas canvas = new Canvas(target);
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            int width = bitmap.getWidth();
            // The circle uses the width for both centre and radius. A 200×300 bitmap gets a circle
            // centred at (100, 100) with radius 100, leaving the bottom 100 rows transparent.
            canvas.drawCircle(width / 2, width / 2, width / 2, paint);
            // The transfer mode stays on the paint until onDraw resets it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return target;
    }

}
