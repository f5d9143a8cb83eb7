/*
 * Backs ChartDrawer's Paint2 and Canvas2 with android.graphics. Each Paint2 wraps its own Paint
 * and hands it out through nativePaint(). Each Canvas2 draws on a Canvas over a fresh ARGB_8888
 * Bitmap of the requested size and casts every Paint2 it is given back to Paint, so paints must
 * come from createPaint. Typefaces are loaded from app assets once per file name and cached in the
 * shared singleton.
 */
package com.fentator.myastros_free.model.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.fentator.myastros_free.model.chart.ChartDrawer.Canvas2;
import com.fentator.myastros_free.model.chart.ChartDrawer.Paint2;

import co.com.fentator.commons.util.AndroidResourceLookup;
import co.com.fentator.commons.util.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * The android backend of ChartDrawer's Paint2 and Canvas2: paints on android.graphics.Paint and
 * canvases on a Bitmap, which finish() returns.
 */
public class Graphics {

  private static Graphics instance = new Graphics();

  /**
   * Read and filled only inside the synchronized loadTypeface.
   */
  private Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

  public static class Point {
    public float x, y;
  }

  /**
   * In screen coordinates y grows downward, so height() is bottom - top. Bounds from measureText
   * are relative to the text origin on the baseline, so their top is usually negative.
   */
  public static class Rect2 {
    public float left, top, right, bottom;

    public Rect2(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public float centerX() {
      return (left + right) / 2f;
    }

    public float centerY() {
      return (top + bottom) / 2f;
    }

    public float width() {
      return right - left;
    }

    public float height() {
      return bottom - top;
    }
  }

  public static Graphics getInstance() {
    return instance;
  }

  public Paint2 createPaint() {
    final Paint paint = new Paint();
    return new Paint2() {
      @Override
      public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
      }

      @Override
      public void setAntiAlias(boolean b) {
        paint.setAntiAlias(b);
      }

      @Override
      public void setColor(int color) {
        paint.setColor(color);
      }

      @Override
      public void setStyle(PaintStyle style) {
        // Every style other than STROKE becomes FILL_AND_STROKE.
        paint.setStyle(style == PaintStyle.STROKE ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
      }

      @Override
      public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
      }

      @Override
      public void setShadowLayer(float radius, float dx, float dy, int shadowColor) {
        paint.setShadowLayer(radius, dx, dy, shadowColor);
      }

      @Override
      public void setTypeface(String typefaceFile) {
        paint.setTypeface(loadTypeface(typefaceFile));
      }

      @Override
      public Rect2 measureText(String text, int textSize) {
        // The size is left set on the paint, so text drawn afterwards with this paint uses it.
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return new Rect2(bounds.left, bounds.top, bounds.right, bounds.bottom);
      }

      @Override
      public Object nativePaint() {
        return paint;
      }
    };
  }

  public Canvas2 createCanvas(int w, int h) {
    final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    return new Canvas2() {
      @Override
      public void drawRect(float left, float top, float right, float bottom, Paint2 paint) {
        // Throws ClassCastException for a Paint2 whose nativePaint is not an android Paint.
        canvas.drawRect(left, top, right, bottom, (Paint) paint.nativePaint());
      }

      @Override
      public void drawCircle(float x, float y, float r, Paint2 paint) {
        canvas.drawCircle(x, y, r, (Paint) paint.nativePaint());
      }

      @Override
      public void drawArc(Rect2 bounds, float startAngle, float sweepAngle, boolean useCenter, Paint2 paint) {
        // ChartDrawer passes start = alpha - beta and sweep = beta for the sector [alpha,
        // alpha + beta] in its own angles (0 at the left, counterclockwise on screen). Android's
        // angle is 180 - that angle, so the sector starts at 180 - alpha - beta.
        RectF oval = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // e.g. alpha 50, beta 20: start is 30, sweep 20, and 180 - 30 - 40 = 110. Android then
        // sweeps 20 degrees clockwise to 130, which is the sector from 180 - 70 to 180 - 50.
        canvas.drawArc(oval, 180 - startAngle - 2 * sweepAngle, sweepAngle, useCenter, (Paint) paint.nativePaint());
      }

      @Override
      public void drawText(String text, float x, float y, Paint2 paint) {
        canvas.drawText(text, x, y, (Paint) paint.nativePaint());
      }

      @Override
      public void drawTextOnPath(String text, Point p0, Point p1, Paint2 paint) {
        Path path = new Path();
        path.moveTo(p0.x, p0.y);
        path.lineTo(p1.x, p1.y);
        // With zero offsets the text starts at p0 on the line's baseline and follows the straight
        // segment to p1.
        canvas.drawTextOnPath(text, path, 0, 0, (Paint) paint.nativePaint());
      }

      @Override
      public void drawSegment(float x1, float y1, float x2, float y2, Paint2 paint) {
        canvas.drawLine(x1, y1, x2, y2, (Paint) paint.nativePaint());
      }

      @Override
      public Object finish() {
        // The same Bitmap each time; drawing after finish() still changes it.
        return bitmap;
      }
    };
  }

  /**
   * Synchronized because any thread creating a paint may call it. The cast requires
   * ResourceLookup.of() to return the android lookup.
   */
  private synchronized Typeface loadTypeface(String file) {
    Typeface typeface = typefaces.get(file);
    if (typeface == null) {
      typeface = Typeface.createFromAsset(
          ((AndroidResourceLookup) ResourceLookup.of()).getAssets(), file);
      typefaces.put(file, typeface);
    }
    return typeface;
  }
}
