/*
 * Draws one bitmap as a Drawable, stretched to fill its bounds when they are set, through a single
 * Paint that also carries alpha and the color filter. The bitmap's pixel size is read once at
 * construction and reported as both the intrinsic and the minimum size.
 */
package c.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Another BitmapDrawable wrapper. It is drawn scaled to its bounds, so it can
 * be shown bigger or smaller.
 * 
 */
public class BitmapDrawableWrapper extends Drawable {

    protected Bitmap bitmap = null;
    protected Paint paint = null;
    protected int width = 0;
    protected int height = 0;

    /**
     * A null bitmap gives a zero-sized drawable that draws nothing; dither and bitmap filtering
     * smooth the result when the bitmap is scaled.
     */
    public BitmapDrawableWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
        }

        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap is skipped because drawing it makes Canvas throw.
        if (this.bitmap != null && this.bitmap.isRecycled() == false) {
            Rect bounds = this.getBounds();
            if (bounds.isEmpty() == false) {
                // A null source rect takes the whole bitmap, so a 100x50 bitmap in 200x100 bounds
                // is drawn at double size.
                canvas.drawBitmap(this.bitmap, null, bounds, this.paint);
            } else {
                // With empty bounds the bitmap is drawn at its own pixel size at the canvas
                // origin.
                canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getMinimumWidth() {
        return this.width;
    }

    @Override
    public int getMinimumHeight() {
        return this.height;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap holds, so callers never treat it as opaque.
        return PixelFormat.TRANSLUCENT;
    }

}
