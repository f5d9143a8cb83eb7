/*
 * Draws a circular chart of zodiac signs, houses, planet glyphs and aspect lines onto a Canvas2
 * made by Graphics, and returns whatever the canvas's finish() yields. A caller sets the chart
 * with setChart and then calls draw, which first sizes a set of nested square rings and then calls
 * the drawing helpers in a fixed order. The order matters because later layers paint over earlier
 * ones, for example by filling a ring's inner circle with the wheel colour. Every longitude is
 * drawn minus the ascendant degree, and toPoint turns that angle into a canvas point. The paints
 * are shared fields, and each helper overwrites their colour or text size before it draws.
 */
package com.fentator.myastros_free.model.chart;

import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.Aspect;
import com.fentator.myastros_free.model.AspectType;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.House;
import com.fentator.myastros_free.model.House.HouseAngle;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.model.Planet.PlanetType;
import com.fentator.myastros_free.model.ZodiacSign;
import com.fentator.myastros_free.model.chart.Graphics.Point;
import com.fentator.myastros_free.model.chart.Graphics.Rect2;
import com.fentator.myastros_free.model.lunar.MoonEvent.Phase;

import co.com.fentator.commons.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChartDrawer {

  /**
   * Must be set through setChart before draw. draw returns null while it or its natal matrix is
   * null.
   */
  private ChartSpec chart;
  /**
   * Read once in the constructor, so every paint colour comes from the scheme current at
   * construction.
   */
  private ReportStrings.ColorScheme theme;

  private Paint2 textPaint;
  private Paint2 linePaint;
  private Paint2 signPaint;
  private Paint2 wheelPaint;
  private Paint2 redPaint;
  private Paint2 glyphShadowPaint;
  private Paint2 planetPaint;
  private Paint2 labelPaint;
  private Paint2 dateTextPaint;
  private Paint2 aspectPaint;

  /**
   * Nested squares for the single layout, built by computeRings. Index 0 is the outermost square,
   * and the nine entries share one centre.
   */
  private Rect2 ringBounds[];
  /**
   * The twelve nested squares used by the dual layout. Their indexes do not line up with
   * ringBounds.
   */
  private Rect2 altRingBounds[];

  /**
   * Formats moon-phase labels as abbreviated month, day and 12-hour time with AM/PM marker, in the
   * default locale and time zone.
   */
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd hh:mm a");
  /**
   * Glyph and label sizes in pixels, recomputed from the drawable dimension on every draw.
   */
  private int planetSize;
  private int signSize;
  private int degreeSize;
  private int dateSize;


  /**
   * Platform-neutral paint created by Graphics. measureText returns the bounds of a string at a
   * given size.
   */
  public interface Paint2 {
    public enum PaintStyle {
      STROKE, FILL_AND_STROKE;
    }

    public void setStrokeWidth(float width);
    public void setAntiAlias(boolean b);
    public void setColor(int color);
    public void setStyle(PaintStyle style);
    public void setTextSize(float textSize);
    public void setShadowLayer(float radius, float dx, float dy, int shadowColor);
    public void setTypeface(String typefaceFile);
    public Rect2 measureText(String text, int textSize);
    public Object nativePaint();
  }

  /**
   * Platform-neutral canvas. finish() produces the object that draw hands back to its caller.
   */
  public interface Canvas2 {
    public void drawRect(float left, float top, float right, float bottom, Paint2 paint);
    public void drawCircle(float x, float y, float r, Paint2 paint);
    public void drawArc(Rect2 bounds, float startAngle, float sweepAngle, boolean useCenter, Paint2 paint);
    public void drawText(String text, float x, float y, Paint2 paint);
    public void drawTextOnPath(String text, Point p0, Point p1, Paint2 paint);
    public void drawSegment(float x1, float y1, float x2, float y2,
        Paint2 paint);
    public Object finish();
  }

  public ChartDrawer() {
    initPaints();
  }

  public void setChart(ChartSpec chart) {
    this.chart = chart;
  }

  /**
   * Only configures paints. The colours of signPaint, planetPaint and aspectPaint are set per item
   * right before use, and drawSymbol sets the colour of whichever paint it is given.
   */
  private void initPaints() {
    theme = ReportStrings.getColorScheme();
    linePaint = Graphics.getInstance().createPaint();
    linePaint.setAntiAlias(true);
    linePaint.setColor(theme.getColor("COLOR_LINES"));
    linePaint.setStyle(Paint2.PaintStyle.STROKE);
    linePaint.setStrokeWidth(0);

    signPaint = Graphics.getInstance().createPaint();
    signPaint.setAntiAlias(true);
    signPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);
    signPaint.setStrokeWidth(1);

    wheelPaint = Graphics.getInstance().createPaint();
    wheelPaint.setColor(theme.getColor("COLOR_WHEEL"));
    wheelPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);

    redPaint = Graphics.getInstance().createPaint();
    redPaint.setColor(theme.getColor("COLOR_RED"));
    redPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);

    textPaint = Graphics.getInstance().createPaint();
    textPaint.setColor(theme.getColor("COLOR_TEXTS"));

    glyphShadowPaint = Graphics.getInstance().createPaint();
    glyphShadowPaint.setTypeface("astrofont.ttf");
    glyphShadowPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);
    // Glyphs drawn with this paint get a shadow offset 1.5 px right and 2 px down.
    glyphShadowPaint.setShadowLayer(1f, 1.5f, 2f, theme.getColor("COLOR_SHADOWS"));

    planetPaint = Graphics.getInstance().createPaint();
    planetPaint.setTypeface("astrofont.ttf");
    planetPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);
    planetPaint.setStrokeWidth(2);

    labelPaint = Graphics.getInstance().createPaint();
    labelPaint.setTypeface("astrofont.ttf");
    labelPaint.setStyle(Paint2.PaintStyle.FILL_AND_STROKE);
    labelPaint.setColor(theme.getColor("COLOR_TEXTS"));

    dateTextPaint = Graphics.getInstance().createPaint();
    dateTextPaint.setColor(theme.getColor("COLOR_TEXTS"));

    aspectPaint = Graphics.getInstance().createPaint();

    aspectPaint.setStyle(Paint2.PaintStyle.STROKE);
    aspectPaint.setStrokeWidth(1.8f);
  }

  // Ring widths, from the outside in, for the single and the dual layout.
  private void computeRings(int width, int height, int padding) {

    // The usable side length. For example, 800x600 with padding 10 gives min(780, 580) = 580.
    float dimension = Math.min(width - 2 * padding, height - 2 * padding);

    // With dimension 580 this gives planetSize 20 in the single layout (18 in the dual), signSize
    // 29, degreeSize 11 and dateSize 7, all by integer division.
    planetSize = ((int) dimension) / (isAltLayout() ? 32 : 28);
    signSize = ((int) dimension) / 20;
    degreeSize = ((int) dimension) / 50;
    dateSize = ((int) dimension) / 80;

    float increment = isAltLayout() ? 12f : 11f;

    // One layout unit. For 580 and padding 10 it is 600 / 11 ≈ 54.5 in the single layout and 600 /
    // 12 = 50 in the dual one.
    float cellSize = (dimension + (2 * padding)) / increment;
    // Each entry is how far a ring is inset on every side from the previous ring, from the outside
    // in. The first entry is a padding gap before the first band.
    float rings[] = new float[] {
        2 * padding,
        0.1f * cellSize,
        cellSize,
        0.11f * cellSize,
        0.142f * cellSize,
        1.7f * cellSize,
        0.1f * cellSize,
        1.6f * cellSize
    };

    // The outer square spans dimension + 2*padding but is inset 2*padding from the canvas origin.
    // It is anchored at the top-left corner rather than centred on a non-square canvas.
    ringBounds = makeRings(rings, dimension + (2 * padding), 2 * padding);

    rings = new float[] {
        2 * padding,
        0.1f * cellSize,
        0.75f * cellSize,
        0.125f * cellSize,
        0.125f * cellSize,
        cellSize,
        0.142f * cellSize,
        0.142f * cellSize,
        1.5f * cellSize,
        0.1f * cellSize,
        1.35f * cellSize

    };

    altRingBounds = makeRings(rings, dimension + (2 * padding), 2 * padding);
  }

  /**
   * Builds increments.length + 1 squares. The first runs from (padding, padding) to dimension -
   * padding, and each next one shrinks by increments[i-1] on all four sides, so all share the same
   * centre.
   */
  private Rect2[] makeRings(float[] increments, float dimension, float padding) {
    Rect2[] ringSet = new Rect2[increments.length + 1];
    ringSet[0] = new Rect2(padding, padding, dimension - padding,
        dimension - padding);
    for (int i = 1; i < ringSet.length; i++) {
      ringSet[i] = new Rect2(
          ringSet[i - 1].left + increments[i - 1],
          ringSet[i - 1].top + increments[i - 1],
          ringSet[i - 1].right - increments[i - 1],
          ringSet[i - 1].bottom - increments[i - 1]
      );
    }
    return ringSet;
  }

  /**
   * Returns null when there is nothing to draw. Otherwise it sizes the rings for this width,
   * height and padding, draws either the single or the dual layout, and returns canvas.finish().
   */
  public Object draw(int width, int height, int padding) {
    if (chart == null || chart.getNatalMatrix() == null) {
      return null;
    }
    long t0 = System.currentTimeMillis();
    Canvas2 canvas = Graphics.getInstance().createCanvas(width, height);

    computeRings(width, height, padding);

    prepareCanvas(canvas);

    Planet[] planets = chart.getNatalMatrix().getPlanets();
    House[] houses = chart.getNatalMatrix().getHouses();

    // The rotation offset. Subtracting it from a longitude puts the ascendant at angle 0, which
    // toPoint places left of centre.
    float ascendant = ChartMath.ascendantDegree(houses);

    // Names of the planet types drawn for this chart type. Planets whose type name is missing are
    // skipped by every planet helper.
    Set<String> names = ChartMath.visiblePlanets(
        chart.getType());
    // Single layout: wheel disc, signs band, degree ticks, house wedges, planet lines, aspects,
    // and last the planet glyphs so they sit on top.
    if (!isAltLayout()) {
      // Draw the wheel body.
      canvas.drawCircle(
          ringBounds[2].centerX(), ringBounds[2].centerY(),
          ringBounds[2].width() / 2f, wheelPaint);
      // Draw the house year ticks for natal charts.
      if (chart.getType() == ChartType.NATAL) {
        // Only natal charts get ticks across the first house between the two outermost rings.
        drawHouseYears(canvas, ringBounds[1], ringBounds[2], planets, houses, names, ascendant);
      }
      // Draw the signs ring.
      drawSigns(canvas, ringBounds[2], true);
      // Draw the degree ticks, planet lines and houses.
      drawDegrees(canvas, ringBounds[3], ringBounds[4], houses);
      drawPlanetDegrees(canvas, ringBounds[3], ringBounds[5], planets, houses, names);
      drawHouses(canvas, ringBounds[3], ringBounds[6], houses,
          chart.getNatalMatrix().getAscendant(),
          chart.getNatalMatrix().getDescendant(),
          chart.getNatalMatrix().getImumCoeli(),
          chart.getNatalMatrix().getMidheaven(),
          ascendant);

      // Draw the planet degrees within the natal ring outer ring
      drawPlanetDegrees(canvas, ringBounds[6], ringBounds[7], planets, houses, names);
      // Aspect chords between rings 7 and 8. Drawing them clears the centre first with a
      // wheel-coloured and then a red disc.
      drawAspects(canvas, ringBounds[7], ringBounds[8], houses);

      // Draw the planet symbols.
      drawPlanets(canvas, ringBounds[5], planets, houses, names);
      // Draw lunar days, if its a lunar return.
      if (chart.getType() == ChartType.MOON_RETURN) {
        // Lunar returns also get moon-phase labels in the outermost ring.
        drawMoonDays(canvas, ringBounds[0], ascendant);
      }
    } else {
      // Dual layout: the current matrix's planets and houses go on the outer rings and the natal
      // ones on the inner rings, each filtered by its own name set.
      Set<String> altNames = ChartMath.visibleSecondaryPlanets(chart.getType());
      Planet[] currentPlanets = chart.getCurrentMatrix().getPlanets();
      House[] currentHouses = chart.getCurrentMatrix().getHouses();

      canvas.drawCircle(
          altRingBounds[2].centerX(), altRingBounds[2].centerY(),
          altRingBounds[2].width() / 2f, wheelPaint);


      // Saturn charts replace the outer degree ticks and current house wedges with a band of
      // Saturn year ticks.
      if (chart.getType() == ChartType.SATURN) {
        drawSaturnYears(canvas, altRingBounds[2], altRingBounds[3], ascendant);
      } else {
        drawDegrees(canvas, altRingBounds[4], altRingBounds[5], houses);
        drawHouses(canvas, altRingBounds[2], altRingBounds[4], currentHouses, chart.getCurrentMatrix().getAscendant(), chart
            .getCurrentMatrix().getDescendant(), chart
            .getCurrentMatrix().getImumCoeli(), chart.getCurrentMatrix().getMidheaven(), ascendant);
      }
      drawPlanetDegrees(canvas, altRingBounds[3], altRingBounds[5], currentPlanets, houses,
          altNames);
      drawSigns(canvas, altRingBounds[5], true);
      drawDegrees(canvas, altRingBounds[6], altRingBounds[7], houses);
      drawPlanetDegrees(canvas, altRingBounds[6], altRingBounds[7], currentPlanets, houses,
          altNames);
      drawPlanetDegrees(canvas, altRingBounds[6], altRingBounds[8], planets, houses,
          names);
      drawHouses(canvas, altRingBounds[6], altRingBounds[9], houses,
          chart.getNatalMatrix().getAscendant(),
          chart.getNatalMatrix().getDescendant(),
          chart.getNatalMatrix().getImumCoeli(),
          chart.getNatalMatrix().getMidheaven(),
          ascendant);
      drawPlanetDegrees(canvas, altRingBounds[9], altRingBounds[10], currentPlanets, houses,
          altNames);
      drawPlanetDegrees(canvas, altRingBounds[9], altRingBounds[10], planets, houses, names);
      // Marks the longitudes of the current houses at indexes 1 and 10, so currentHouses needs at
      // least 11 entries.
      drawRadialLine(canvas, altRingBounds[9], altRingBounds[10],
          currentHouses[1].getLongitude() - ascendant, linePaint);
      drawRadialLine(canvas, altRingBounds[9], altRingBounds[10],
          currentHouses[10].getLongitude() - ascendant, linePaint);
      drawAspects(canvas, altRingBounds[10], altRingBounds[11], houses);

      drawPlanets(canvas, altRingBounds[1], currentPlanets, houses, altNames);
      drawPlanets(canvas, altRingBounds[8], planets, houses, names);
    }
    // Logs the elapsed drawing time in milliseconds.
    Logger.debug("ChartDrawer","Total drawing time " + (System.currentTimeMillis() - t0));


    return canvas.finish();
  }

  /**
   * Each sector i covers 30*i to 30*i + 30 minus the ascendant and takes enum constant i. With asc
   * 95, sign 0 starts at -95. Wedges use the centre, so they are pie slices whose inner part is
   * covered later when drawDegreeTicks fills its inner circle.
   */
  private void drawSigns(Canvas2 canvas, Rect2 signsRing, boolean drawSymbols) {
    Logger.debug("ChartDrawer", "Drawing signs");

    House[] houses = chart.getNatalMatrix().getHouses();
    float ascendant = ChartMath.ascendantDegree(houses);

    // Note that the last house sign does not exist, so count one less.
    for (int i = 0; i < houses.length - 1; i++) {
      float angle = (i * 30) - ascendant;
      ZodiacSign sign = ZodiacSign.values()[i];
      // Draw the arc.
      signPaint.setColor(theme.getFillColor(sign.name()));
      drawArc(canvas, signsRing, angle, 30, true, signPaint);
      // Outline the sign arc.
      drawArc(canvas, signsRing, angle, 30, true, linePaint);

      if (drawSymbols) {
        // The glyph sits at the sector's midpoint (angle + 15). Every call in draw passes true.
        drawSymbol(canvas, sign.symbol, angle + 15, signsRing,
            theme.getColor(sign.name()),
            signSize, 0, glyphShadowPaint);
      }
    }
  }

  /**
   * Same 30° sectors as drawSigns, but coloured by the sign's element and left without outlines or
   * glyphs. drawHouses calls it as the background for its house wedges.
   */
  private void drawSignFills(Canvas2 canvas, Rect2 signsRing) {
    House[] houses = chart.getNatalMatrix().getHouses();
    float ascendant = ChartMath.ascendantDegree(houses);
    // Note that the last house sign does not exist, so count one less.
    for (int i = 0; i < houses.length - 1; i++) {
      ZodiacSign sign = ZodiacSign.values()[i];
      // Draw the arc.
      signPaint.setColor(theme.getColor(sign.element.name()));
      drawArc(canvas, signsRing, (i * 30) - ascendant, 30, true, signPaint);
    }
  }

  /**
   * For each phase time from ChartMath, computes the Moon's longitude and labels it with the date
   * at that angle. Full, quarter and other non-new phases also get a Moon glyph.
   */
  private void drawMoonDays(Canvas2 canvas, Rect2 innerRing, float asc) {
    Logger.debug("ChartDrawer", "Drawing moon days");
    Calendar birthDate;

    int sadeSatiColor = theme.getColor("SADE_SATI");
    Map<Phase, Long> phases = ChartMath
        .computePersonalMoonPhases(chart.getBirthInfo(), chart.getSecondBirthInfo().getGMTDate()
            .getTime());

    float offsetHour = ChartMath.timeZoneOffsetHours(
        Calendar.getInstance());

    // Converts the local offset to milliseconds through whole minutes. For example, -5 h becomes
    // -300 min, or -18,000,000 ms, so the Moon is computed at millis + 18,000,000.
    long offsetMillis = TimeUnit.MINUTES.toMillis((long) (offsetHour * 60));
    for (Phase phase : phases.keySet()) {
      long millis = phases.get(phase);
      birthDate = Calendar.getInstance();
      // Subtract the local offset before computing the moon position.
      birthDate.setTimeInMillis(millis - offsetMillis);
      // A fresh BirthInfo per phase carries the shifted time, so the chart's own BirthInfo is not
      // given a new GMT date.
      BirthInfo birthInfo = new BirthInfo(chart.getBirthInfo());
      birthInfo.setGMTDate(birthDate);

      // From a specific birth day info calculate the position of the moon.
      Planet moon = ChartMath.computePlanet(birthInfo,
          PlanetType.MOON);

      // Label the phase with its date.
      birthDate.setTimeInMillis(millis);
      drawTextAtAngle(canvas, dateFormat.format(birthDate.getTime()), (float)
          (moon.getLongitude()) - asc, innerRing, dateSize, dateTextPaint);

      // Do not draw a symbol for a new moon.
      if (Phase.NEW_MOON == phase) {
        continue;
      }
      drawSymbol(canvas, PlanetType.MOON.symbol, (float) moon.getLongitude() - asc, innerRing,
          sadeSatiColor, planetSize, 0.6f, glyphShadowPaint);
    }
  }

  /**
   * Draws one tick per Saturn position from ChartMath, numbered in order. It fills the sectors of
   * the signs returned by getSadeSatiSigns, then places Saturn glyphs at the natal longitude and
   * 90°, 180° and 270° from it.
   */
  private void drawSaturnYears(Canvas2 c, Rect2 ring, Rect2 tickRing, float asc) {
    Logger.debug("ChartDrawer", "Drawing saturn years");
    // The set drops repeated rotated longitudes and keeps first-seen order, so the tick labels
    // count distinct positions.
    LinkedHashSet<Double> steps = new LinkedHashSet<Double>();
    for (Planet p: ChartMath.saturnPositions(chart, 99)) {
      steps.add(p.getLongitude() - asc);
    }
    // A longTick of 1 makes every tick long, since any integer % 1 is 0. Labels then move outward
    // as their index grows.
    drawDegreeTicks(c, ring, tickRing, steps, 1, true);
    List<ZodiacSign> saturnSigns = ChartMath.getSadeSatiSigns(chart);

    House[] houses = chart.getNatalMatrix().getHouses();

    // Note that the last house sign does not exist, so count one less.

    int sadeSatiColor = theme.getColor("SADE_SATI");
    signPaint.setColor(sadeSatiColor);
    for (int i = 0; i < houses.length - 1; i++) {
      float angle = (i * 30) - asc;
      ZodiacSign sign = ZodiacSign.values()[i];

      if (saturnSigns.contains(sign)) {
        // Draw the arc.
        drawArc(c, ring, angle, 30, true, signPaint);
      }
    }

    double saturnLongitude = chart.getNatalMatrix().getPlanet(PlanetType.SATURN).getLongitude();
    drawSymbol(c, PlanetType.SATURN.symbol, (float) (saturnLongitude) - asc, ring,
        sadeSatiColor, planetSize, 0.15f, glyphShadowPaint);
    // Each offset longitude is taken mod 360 before the ascendant is subtracted. For example, 300
    // + 90 = 390 becomes 30.
    drawSymbol(c, PlanetType.SATURN.symbol, (float) ((saturnLongitude + 180.0) % 360.0)
        - asc, ring, sadeSatiColor,
        planetSize, 0.15f, glyphShadowPaint);
    drawSymbol(c, PlanetType.SATURN.symbol, (float) ((saturnLongitude + 90.0) % 360.0)
        - asc, ring, sadeSatiColor,
        planetSize, 0.15f, glyphShadowPaint);
    drawSymbol(c, PlanetType.SATURN.symbol, (float) ((saturnLongitude + 270.0) % 360.0)
        - asc, ring, sadeSatiColor,
        planetSize, 0.15f, glyphShadowPaint);
  }

  /**
   * Although the loop runs over several cusps, only i == 1 draws: ticks across the span from
   * houses[1] to houses[2]. Planet lines through the same band follow.
   */
  private void drawHouseYears(Canvas2 canvas, Rect2 innerRing, Rect2
      outerRing, Planet[] planets, House[] houses, Set<String> names, float asc) {
    Logger.debug("ChartDrawer", "Drawing houses years");
    for (int i = 1; i < houses.length - 1; i++) {
      float angle = (float) houses[i].getLongitude() - asc;
      float degrees =
          (float) ChartMath.angularDistance(houses[i + 1].getLongitude(), houses[i].getLongitude());
      if (i == 1) {
        // The house is split into 21 even steps.
        LinkedHashSet<Double> step = degreeSteps(
            angle,
            angle + degrees + 1,
            degrees / 21);
        // Draw the ticks.
        drawDegreeTicks(canvas, innerRing, outerRing, step, 7, false);
      }
    }
    drawPlanetDegrees(canvas, innerRing, outerRing, planets, houses, names);
  }


  /**
   * Fills signsRing with element colours and outlines one wedge per house from cusp i to cusp i+1.
   * It labels each wedge's number and its cusp's degree within the sign, then marks the four
   * angles and draws ASC and MC glyphs.
   */
  private void drawHouses(Canvas2 c, Rect2 signsRing,
      Rect2 innerRing, House[] houses,
      House ascendant, House descendant,
      House imumCoeli, House midheaven, float asc) {
    Logger.debug("ChartDrawer", "Drawing houses");
    // Draw the sign arc's in the way of the houses.
    drawSignFills(c, signsRing);

    int color = theme.getColor("COLOR_LINES");

    for (int i = 0; i < houses.length - 1; i++) {
      float angle = (float) houses[i].getLongitude() - asc;
      float size = (float) ChartMath.angularDistance(
          houses[i + 1].getLongitude(), houses[i].getLongitude());
      drawArc(c, signsRing, angle, size, true, linePaint);

      // Cusp index 0 is labelled 12 and the others by their index.
      int h = (i == 0) ? 12 : i;
      drawSymbol(c, "" + h, angle + (size / 2), innerRing, color,
          degreeSize, 1.75f, labelPaint);
      // Draw a degree label.
      int degree = Math.round((float) (angle + asc) % 30);
      if (degree < 0) {
        degree += 30;
      }
      drawSymbol(c, degree + ";",
          angle, signsRing,
          color,
          degreeSize, 1.75f, labelPaint);
    }
    // Mark the angles with narrow arcs.
    drawArc(c, ringBounds[1], (float) ascendant.getLongitude() - asc, 0.05f, true,
        linePaint);
    drawArc(c, ringBounds[1], (float) descendant.getLongitude() - asc, 0.05f, true,
        linePaint);
    drawArc(c, ringBounds[1], (float) imumCoeli.getLongitude() - asc, 0.05f, true,
        linePaint);
    drawArc(c, ringBounds[1], (float) midheaven.getLongitude() - asc, 0.05f, true,
        linePaint);

    drawSymbol(c, HouseAngle.ASC.symbol, (float) ascendant.getLongitude() - asc,
        ringBounds[0], color, signSize, 0.75f, labelPaint);
      drawSymbol(c, HouseAngle.MC.symbol, (float) midheaven.getLongitude() - asc,
          ringBounds[0], color, signSize, 0.75f, labelPaint);
  }

  /**
   * Draws a straight segment at one angle from the circle of innerRing to the circle of outerRing.
   * Both radii are reduced by 1 px so the ends stay inside the ring edges.
   */
  private void drawRadialLine(Canvas2 canvas, Rect2 innerRing,
      Rect2 outerRing, double angle, Paint2 paint) {
    float centerXInner = innerRing.centerX();
    float centerYInner = innerRing.centerY();
    float radiusInner = (innerRing.height() / 2f) - 1;
    float centerXOuter = outerRing.centerX();
    float centerYOuter = outerRing.centerY();
    float radiusOuter = (outerRing.height() / 2f) - 1;

    Point innerPoint = toPoint(angle, centerXInner,
        centerYInner, radiusInner);
    Point outerPoint = toPoint(angle, centerXOuter,
        centerYOuter, radiusOuter);

    canvas.drawSegment(innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y, paint);
  }

  /**
   * Draws a radial line for each planet whose type is in names, coloured by its type, between the
   * two rings.
   */
  private void drawPlanetDegrees(Canvas2 canvas, Rect2 innerRing,
      Rect2 outerRing, Planet[] planets, House[] houses,
      Set<String> names) {
    Logger.debug("ChartDrawer", "Drawing planet degrees");
    float asc = ChartMath.ascendantDegree(houses);

    for (int i = 0; i < planets.length; i++) {
      // Draw the movement line for the current planets.
      final Planet planet = planets[i];
      if (!names.contains(planet.getType().name())) {
        continue;
      }
      float d = (float) planet.getLongitude() - asc;
      planetPaint.setColor(theme.getColor(planet.getType().name()));
      drawRadialLine(canvas, innerRing, outerRing, d,
          planetPaint);
    }
  }

  /**
   * Draws each listed planet's glyph, with a retrograde mark when it is retrograde. Planets within
   * 5° of each other are stacked inward, so their glyphs do not overlap.
   */
  private void drawPlanets(Canvas2 canvas, Rect2 ring, Planet[] planets, House[] houses,
      Set<String> names) {
    Logger.debug("ChartDrawer", "Drawing planets");

    float asc = ChartMath.ascendantDegree(houses);

    // Draw the planets and progressed planets over the degree lines.
    for (int i = 0; i < planets.length; i++) {
      final Planet planet = planets[i];
      if (!names.contains(planet.getType().name())) {
        continue;
      }
      // Get a list of planets in conjunction with the current planet, with
      // orb smaller than minimum.
      List<Planet> others = findConjunctions(planet, planets);
      // others contains the planet itself, since its distance is 0, so index is its position in
      // array order among its neighbours within 5°. The first one keeps the base radius.
      int index = others.indexOf(planet);
      float degree = (float) planet.getLongitude() - asc;
      String retro = planet.isRetrograde() ? Planet.RETROGRADE_SYMBOL : "";
      double angle = degree;
      drawSymbol(canvas, "" + planet.getType().symbol + retro, degree, ring,
          theme.getColor(planet.getType().name()), planetSize,
          -index * Math.max(Math.abs((float) Math.cos(angle)), Math.abs((float) Math.sin(angle)))
          , glyphShadowPaint);
    }
  }

  /**
   * Values from `from` (inclusive) up to `to` (exclusive) in `step` increments. The step must be
   * positive or the loop never ends, and each value carries accumulated floating-point error.
   */
  private LinkedHashSet<Double> degreeSteps(double from, double to, double step) {
    LinkedHashSet<Double> values = new LinkedHashSet<Double>();
    for (double i = from; i < to; i += step) {
      values.add(i);
    }
    return values;
  }

  private void drawDegrees(Canvas2 c, Rect2 innerRing, Rect2 outerRing,
      House[] houses) {
    float asc = ChartMath.ascendantDegree(houses);
    // Gives 1° ticks starting at the ascendant's fractional part. For asc 95.4 they are 0.4, 1.4,
    // …, 359.4, and ticks whose integer part is a multiple of 10 are long.
    LinkedHashSet<Double> steps = degreeSteps(asc - (int) asc, 360, 1.0);
    drawDegreeTicks(c, innerRing, outerRing, steps, 10, false);
  }

  /**
   * Fills the larger circle with the wheel colour, which hides whatever wedges lay inside it. It
   * then draws a tick per step from that circle to the smaller one, and optionally a running index
   * label per tick.
   */
  private void drawDegreeTicks(Canvas2 c, Rect2 innerRing, Rect2
      outerRing, LinkedHashSet<Double> steps, int 
      longTick, boolean hasSymbols) {
    Logger.debug("ChartDrawer", "Drawing degrees");
    float centerXInner = innerRing.centerX();
    float centerYInner = innerRing.centerY();
    float radiusInner = (innerRing.height() / 2f) - 1;
    float centerXOuter = outerRing.centerX();
    float centerYOuter = outerRing.centerY();
    float radiusOuter = (outerRing.height() / 2f) - 1;

    // In every call innerRing is the larger square, so this is the band depth. Long ticks reach
    // radiusOuter minus this; with radii 200 and 190, short ticks run 200→190 and long ones
    // 200→180.
    float innerTickLength = radiusInner - radiusOuter;

    // The inner ring needs to be filled.
    c.drawCircle(centerXInner, centerYInner, radiusInner, wheelPaint);

    int color = theme.getColor("COLOR_LINES");

    int year = 0;
    for (double d : steps) {
      Point innerPoint = toPoint(d, centerXInner, centerYInner,
          radiusInner);
      float radius = radiusOuter;
      int degree = (int) d;
      if ((degree % longTick) == 0) {
        radius -= innerTickLength;
      }
      Point outerPoint = toPoint(d, centerXOuter, centerYOuter,
          radius);
      // Draw the inner ring line.
      c.drawSegment(innerPoint.x, innerPoint.y, outerPoint.x, outerPoint.y, linePaint);
      if (hasSymbols) {
        drawSymbol(c, "" + year, (float) d, innerRing, color,
            degreeSize, 1.75f*year/steps.size(), labelPaint);
      }
      year++;
    }
  }

  /**
   * Outlines and blanks the ring's disc, draws a red disc in outerRing, then draws a coloured
   * chord between the two planets of each aspect on the ring's circle.
   */
  private void drawAspects(Canvas2 canvas, Rect2 ring, Rect2 outerRing, House[] houses) {
    Logger.debug("ChartDrawer", "Drawing aspects");
    float centerX = ring.centerX();
    float centerY = ring.centerY();
    float radius = (ring.height() / 2f);
    float asc = ChartMath.ascendantDegree(houses);

    drawArc(canvas, ring, 0, 360, true, linePaint);

    // Redraw a small circle.
    canvas.drawCircle(centerX, centerY, radius - 1, wheelPaint);

    drawOuterCircle(canvas, outerRing);

    // The aspects.
    for (Aspect a : ChartMath.computeAspects(chart)) {

      // Conjunction endpoints nearly coincide, so they would draw almost no line.
      if (a.getType() == AspectType.CONJUNCTION) {
        continue;
      }

      double angleA = a.getFirst().getLongitude();
      double angleB = a.getSecond().getLongitude();
      Point pa = toPoint(angleA - asc, centerX, centerY, radius);
      Point pb = toPoint(angleB - asc, centerX, centerY, radius);

      aspectPaint.setColor(theme.getColor(a.getType().name()));

      canvas.drawSegment(pa.x, pa.y,
          pb.x, pb.y, aspectPaint);
    }
  }

  private void drawOuterCircle(Canvas2 canvas, Rect2 outerRing) {

    float centerX = outerRing.centerX();
    float centerY = outerRing.centerY();
    float radius = (outerRing.height() / 2f) - 1;

    drawArc(canvas, outerRing, 0, 360, true, linePaint);
    canvas.drawCircle(centerX, centerY, radius, redPaint);
  }

  /**
   * Draws text along a radial path that starts 0.65 * planetSize inside the ring edge and runs
   * inward by the text's measured width.
   */
  private void drawTextAtAngle(Canvas2 canvas, String text, float angle, Rect2 canvasBounds,
      int textSize, Paint2 paint) {
    paint.setTextSize(textSize);
    float textHorizontalSpan = paint.measureText(text, textSize).width();
    // Maps angles from -360 up to below 360 into 0..360, so the left-half test below works.
    angle = (360 + angle) % 360;
    Point textTopLeft = toPoint(angle, canvasBounds.centerX(),
        canvasBounds.centerY(),
        (canvasBounds.width() / 2f) - (planetSize * 0.65f));

    Point textBottomRight = toPoint(angle, canvasBounds.centerX(),
        canvasBounds.centerY(),
        (canvasBounds.width() / 2f) - (planetSize * 0.65f) -
            textHorizontalSpan);
    // Between 270° and 90° the text is left of centre, so it runs from the outer point inward.
    // Otherwise it runs outward, and in both cases it reads left to right.
    boolean isOnTop = angle > 270 || angle < 90;
      // Draw the text on the lines path so that it follows the angle.
    canvas.drawTextOnPath(text,
        isOnTop ? textTopLeft : textBottomRight,
        isOnTop ? textBottomRight : textTopLeft,
        paint);
  }

  /**
   * Centres a glyph on a radius that is half the ring width, minus twice its larger half-extent,
   * plus heightScale * symbolSize. For example, width 400, a 20x16 glyph, size 20 and scale 0.6
   * give 200 - 20 + 12 = 192.
   */
  private void drawSymbol(Canvas2 canvas, String symbol, float angle,
      Rect2 canvasBounds, int planetColor, int symbolSize, float heightScale, Paint2 paint) {
    paint.setTextSize(symbolSize);
    paint.setColor(planetColor);

    // Measured with the retrograde mark still attached, so the centring covers the glyph and the
    // mark together.
    Rect2 bounds = paint.measureText(symbol, symbolSize);

    float w2 = bounds.width() / 2f;
    float h2 = bounds.height() / 2f;

    Point textTopLeft = toPoint(angle, canvasBounds.centerX(),
        canvasBounds.centerY(),
        (canvasBounds.width() / 2f) - (2 * Math.max(h2, w2))
            + heightScale * symbolSize);

    // Draw the retrograde mark separately, after the symbol.
    String retrogradeMark = symbol.endsWith(Planet.RETROGRADE_SYMBOL) ? Planet.RETROGRADE_SYMBOL : "";
    // When the mark is present, only the first character is kept, so marked symbols must be a
    // single-character glyph.
    symbol = symbol.endsWith(Planet.RETROGRADE_SYMBOL) ? symbol.substring(0, 1) : symbol;

    canvas.drawText(symbol, textTopLeft.x - w2,
        textTopLeft.y + h2, paint);
    // Draws the mark 0.7 * symbolSize to the right of the glyph. Without a mark it draws an empty
    // string.
    canvas.drawText(retrogradeMark, textTopLeft.x - w2 + symbolSize * 0.7f,
        textTopLeft.y + h2, paint);
  }

  /**
   * Outlines each ring's bounding square for the active layout.
   */
  private void drawRings(Canvas2 canvas) {
    Rect2[] set = isAltLayout() ? altRingBounds
        : ringBounds;
    for (Rect2 ring : set) {
      canvas.drawRect(ring.left, ring.top, ring.right, ring.bottom, linePaint);
    }

  }

  /**
   * Returns, in array order, every planet within 5° inclusive of the given one, the planet itself
   * included. This is not transitive, so two planets can see different groups.
   */
  private List<Planet> findConjunctions(Planet planet, Planet[] others) {
    List<Planet> conjunctions = new ArrayList<Planet>();
    for (int i = 0; i < others.length; i++) {
      Planet other = others[i];
      double distance = ChartMath.angularDistance(planet.getLongitude(), other.getLongitude());
      if (distance <= 5.0) {
        conjunctions.add(other);
      }
    }
    return conjunctions;
  }

  private void prepareCanvas(Canvas2 canvas) {
  }

  /**
   * Passes start alpha - beta and sweep beta, so the arc ends at the normalized alpha. A negative
   * sweep is wrapped first; for example, -30 becomes 330.
   */
  private void drawArc(Canvas2 canvas, Rect2 bounds, float alpha, float beta,
      boolean useCenter, Paint2 paint) {
    if (beta < 0) {
      beta = beta + 360;
    }
    alpha = (float) ChartMath.normalizeAngle(alpha);

    canvas.drawArc(bounds, alpha - beta, beta, useCenter, paint);
  }

  /**
   * Converts degrees to radians and truncates to whole pixels. 0° lies left of centre, 90° below,
   * 180° right and 270° above; with centre (300, 300) and r 100, 90° gives (300, 400).
   */
  private Point toPoint(double alpha, double centerX, double centerY, double radius) {
    alpha = Math.PI * alpha / 180;
    Point p = new Point();
    p.x = (int) (centerX - radius * Math.cos(alpha));
    p.y = (int) (centerY + radius * Math.sin(alpha));
    return p;
  }

  /**
   * Dereferences chart, so it may only run after draw's null check. computeRings and draw both
   * branch on it.
   */
  private boolean isAltLayout() {
    return chart.getType().altLayout;
  }
}
