/*
 * Draws one bar per element for the chart given by setChart, into a canvas made by the shared
 * Graphics instance. draw() takes the current chart when the chart type uses a second chart and
 * the natal chart otherwise, and gets each element's weight from ChartMath.summarizeElements. It
 * scales every bar against the heaviest element. Paints are built once in the constructor and
 * recoloured per bar, so draw is not meant to run on two threads at once.
 */
package com.fentator.myastros_free.model.chart;

import com.fentator.myastros_free.model.Chart;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.Element;
import com.fentator.myastros_free.model.chart.ChartDrawer.Canvas2;
import com.fentator.myastros_free.model.chart.ChartDrawer.Paint2;
import com.fentator.myastros_free.model.chart.Graphics.Rect2;

import java.util.Map;

/**
 * Draws the energies of a chart: one bar per element, as high as the element's weight, with the
 * weight above it and the element's glyph below it.
 */
public class EnergiesDrawer {

  /**
   * Set by setChart; while it is null, or has no natal chart, draw returns null.
   */
  private ChartSpec chart;
  private ReportStrings.ColorScheme theme;

  private Paint2 barPaint;
  private Paint2 textPaint;
  private Paint2 symbolPaint;

  public EnergiesDrawer() {
    theme = ReportStrings.getColorScheme();
    barPaint = Graphics.getInstance().createPaint();
    barPaint.setAntiAlias(true);
    barPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);

    textPaint = Graphics.getInstance().createPaint();
    textPaint.setAntiAlias(true);
    textPaint.setColor(theme.getColor("COLOR_TEXTS"));

    symbolPaint = Graphics.getInstance().createPaint();
    symbolPaint.setAntiAlias(true);
    symbolPaint.setTypeface("astrofont.ttf");
    symbolPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);
  }

  public void setChart(ChartSpec chart) {
    this.chart = chart;
  }

  public Object draw(int width, int height, int padding) {
    // As in ChartDrawer: without a chart nothing is drawn and null is returned.
    if (chart == null || chart.getNatalMatrix() == null) {
      return null;
    }
    Chart matrix = chart.getType().usesSecondaryChart ? chart.getCurrentMatrix()
        : chart.getNatalMatrix();
    Map<Element, ChartMath.ElementSummary> summarized = ChartMath.summarizeElements(matrix);

    Canvas2 canvas = Graphics.getInstance().createCanvas(width, height);

    // Starting at 1 keeps the division by max below from being by zero when every weight is 0;
    // those bars then have zero height.
    int max = 1;
    for (ChartMath.ElementSummary summary : summarized.values()) {
      max = Math.max(max, summary.weight);
    }

    // Each element gets an equal slot across the width; its bar takes the middle 60%.
    float slot = (width - 2f * padding) / summarized.size();
    int textSize = (int) Math.min(slot / 3, height / 10f);
    float top = padding + 1.5f * textSize;
    float bottom = height - padding - 1.5f * textSize;

    int i = 0;
    for (Element element : summarized.keySet()) {
      int weight = summarized.get(element).weight;
      // Element colours in the ColorScheme are translucent, so the alpha byte is forced to opaque
      // for the bar and the glyph.
      int color = theme.getColor(element.name()) | 0xFF000000;
      float left = padding + i * slot + 0.2f * slot;
      float right = left + 0.6f * slot;
      float barTop = bottom - (bottom - top) * weight / max;

      barPaint.setColor(color);
      canvas.drawRect(left, barTop, right, bottom, barPaint);

      textPaint.setTextSize(textSize);
      Rect2 bounds = textPaint.measureText("" + weight, textSize);
      // left + 0.3 * slot is the bar's centre, since the bar is 0.6 * slot wide. Subtracting half
      // the measured width centres the number there, with its baseline 0.3 * textSize above the
      // bar.
      canvas.drawText("" + weight, left + 0.3f * slot - bounds.width() / 2f,
          barTop - 0.3f * textSize, textPaint);

      symbolPaint.setTextSize(textSize);
      symbolPaint.setColor(color);
      bounds = symbolPaint.measureText(element.symbol, textSize);
      // The glyph's baseline sits 1.2 * textSize below the bar, inside the 1.5 * textSize margin
      // kept under bottom.
      canvas.drawText(element.symbol, left + 0.3f * slot - bounds.width() / 2f,
          bottom + 1.2f * textSize, symbolPaint);
      i++;
    }
    // With the Graphics backend this is the drawn Bitmap.
    return canvas.finish();
  }
}
