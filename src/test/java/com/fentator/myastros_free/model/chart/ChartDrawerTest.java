/*
 * Renders charts with the real drawing code and checks them pixel by pixel. person() builds a
 * fixed birth moment and draw() renders a spec to a bitmap. near(), assertSigns() and
 * assertPlanets() turn chart angles and radii into pixels around the centre at (500, 500). Angles
 * are taken relative to the ascendant, so the samples rotate with the wheel. The energies test
 * instead scans each element's bar column and compares the bar heights with the element weights.
 */
package com.fentator.myastros_free.model.chart;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fentator.myastros_free.model.Aspect;
import com.fentator.myastros_free.model.AspectType;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.Element;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.model.ZodiacSign;

import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Draws the wheels and the energies at 1000 x 1000, padding 10, where the rings have fixed radii
 * (ChartDrawer.computeRings), and samples the colours where the positions say.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDrawerTest {

  /**
   * m is 1-based and converted for Calendar, so m 6 is JUNE; the minutes are fixed at 30 and no
   * residence city is given.
   */
  public static BirthInfo person(String name, int y, int m, int d, int h) {
    CityInfo city = new CityInfo();
    city.setName("Bogota");
    city.setLatitude(4.711);
    city.setLongitude(-74.072);
    city.setGmt(-5);
    Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    gmt.clear();
    gmt.set(y, m - 1, d, h, 30);
    return new BirthInfo(name, gmt, city, null);
  }

  /**
   * Read when JUnit builds the test instance, before setUp runs the initializer.
   */
  private final ReportStrings.ColorScheme theme = ReportStrings.getColorScheme();

  @Before
  public void setUp() {
    new DefaultStartupInitializer(RuntimeEnvironment.getApplication()).initialize();
  }

  private Bitmap draw(ChartSpec spec) {
    ChartDrawer drawer = new ChartDrawer();
    drawer.setChart(spec);
    return (Bitmap) drawer.draw(1000, 1000, 10);
  }

  /** Whether a pixel near the point at this chart angle and radius has the colour. */
  private boolean near(Bitmap b, double angle, double r, int color) {
    // Angle 0 lies left of the centre, and larger angles move downward on screen: angle 0 at r 100
    // is pixel (400, 500) and angle 90 is (500, 600). A pixel in the 5 by 5 square around the
    // point matches when its summed red, green and blue differences are under 30.
    double a = Math.toRadians(angle);
    int x = (int) (500 - r * Math.cos(a));
    int y = (int) (500 + r * Math.sin(a));
    for (int i = -2; i <= 2; i++) {
      for (int j = -2; j <= 2; j++) {
        int c = b.getPixel(x + i, y + j);
        if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
            + Math.abs(Color.blue(c) - Color.blue(color)) < 30) {
          return true;
        }
      }
    }
    return false;
  }

  private void assertSigns(Bitmap b, float asc, double r) {
    for (ZodiacSign sign : ZodiacSign.values()) {
      // Samples 22 degrees into each 30-degree sign, rotated by the ascendant, and demands the
      // exact fill colour; ordinal 1 with asc 10 samples at 42 degrees.
      double angle = sign.ordinal() * 30 + 22 - asc;
      assertEquals(sign.name(), theme.getFillColor(sign.name()), b.getPixel(
          (int) (500 - r * Math.cos(Math.toRadians(angle))),
          (int) (500 + r * Math.sin(Math.toRadians(angle)))));
    }
  }

  /** Each planet's degree line, unless another planet's line may cover it. */
  private void assertPlanets(Bitmap b, Planet[] planets, float asc, double r) {
    for (Planet p : planets) {
      // A planet within 2 degrees of any other planet is skipped and passes: planets at 100 and
      // 101.5 are both skipped, while planets at 100 and 103 are both checked.
      boolean alone = true;
      for (Planet q : planets) {
        alone &= q == p || ChartMath.angularDistance(p.getLongitude(), q.getLongitude()) > 2;
      }
      assertTrue(p.getType().name(), !alone || near(b, p.getLongitude() - asc, r, theme.getColor(p.getType().name())));
    }
  }

  @Test
  public void natalWheelPlacesSignsPlanetsAndAspects() throws Exception {
    ChartSpec spec = ChartSpec.create(ChartType.NATAL, person("Ana Gomez", 1985, 6, 15, 17), null);
    Bitmap b = draw(spec);
    // The ascendant rotates the wheel, so every sampled angle subtracts it.
    float asc = ChartMath.ascendantDegree(spec.getNatalMatrix().getHouses());
    // Signs band: ring 2 (r 451) to ring 3 (r 360); natal degree lines: ring 6 (r 183) to 7 (r 174).
    assertSigns(b, asc, 405);
    assertPlanets(b, spec.getNatalMatrix().getPlanets(), asc, 178);
    // Counts the aspects actually checked; at least one must have been drawn.
    int drawn = 0;
    for (Aspect a : ChartMath.computeAspects(spec)) {
      // A conjunction joins two nearby points, which leaves almost no line to sample.
      if (a.getType() == AspectType.CONJUNCTION) {
        continue;
      }
      // A third of the way along the chord between the two points on ring 7.
      double a1 = Math.toRadians(a.getFirst().getLongitude() - asc);
      double a2 = Math.toRadians(a.getSecond().getLongitude() - asc);
      // In near()'s convention the unit point for angle a is (-cos a, sin a), and the first end is
      // weighted twice. Ends at 0 and 180 degrees give (-1/3, 0), which converts back to angle 0
      // at radius 173 / 3, about 57.7, so pixel (442, 500).
      double x = -(2 * Math.cos(a1) + Math.cos(a2)) / 3, y = (2 * Math.sin(a1) + Math.sin(a2)) / 3;
      assertTrue(a.getType().name(), near(b, Math.toDegrees(Math.atan2(y, -x)),
          173 * Math.hypot(x, y), theme.getColor(a.getType().name())));
      drawn++;
    }
    assertTrue(drawn > 0);
  }

  @Test
  public void transitsWheelPlacesSignsAndBothCharts() throws Exception {
    // The second birth info is the transit moment; both charts are drawn against the natal
    // ascendant.
    ChartSpec spec = ChartSpec.create(ChartType.TRANSITS, person("Ana Gomez", 1985, 6, 15, 17),
        person("Ana Gomez", 2026, 12, 18, 12));
    Bitmap b = draw(spec);
    float asc = ChartMath.ascendantDegree(spec.getNatalMatrix().getHouses());
    // Signs band: ring 5 (r 368) to 6 (r 285); current lines ring 3 (389) to 5, natal ring 9 (136) to 10.
    assertSigns(b, asc, 326);
    // Each sample sits a few pixels inside the outer edge of its line band: 384 under 389, and 132
    // under 136.
    assertPlanets(b, spec.getCurrentMatrix().getPlanets(), asc, 384);
    assertPlanets(b, spec.getNatalMatrix().getPlanets(), asc, 132);
  }

  @Test
  public void energiesBarsFollowTheElementWeights() throws Exception {
    ChartSpec spec = ChartSpec.create(ChartType.NATAL, person("Ana Gomez", 1985, 6, 15, 17), null);
    // At 800 by 600 with padding 10, 780 pixels remain, four quarters of 195.
    EnergiesDrawer drawer = new EnergiesDrawer();
    drawer.setChart(spec);
    Bitmap b = (Bitmap) drawer.draw(800, 600, 10);
    Map<Element, ChartMath.ElementSummary> weights = ChartMath.summarizeElements(spec.getNatalMatrix());
    int max = 0, maxBar = 0, i = 0;
    int[] bars = new int[4];
    // For i 2 the column is x = 10 + 2 × 195 + 97 = 497. OR-ing 0xFF000000 makes the expected
    // colour opaque so it can equal getPixel exactly, and the second loop counts the run's height.
    for (Element e : weights.keySet()) {
      // The first run of the element's colour down the middle of its quarter is its bar.
      int x = 10 + i * 195 + 97, y = 0, color = theme.getColor(e.name()) | 0xFF000000;
      while (y < 600 && b.getPixel(x, y) != color) y++;
      while (y < 600 && b.getPixel(x, y) == color) { y++; bars[i]++; }
      max = Math.max(max, weights.get(e).weight);
      maxBar = Math.max(maxBar, bars[i++]);
    }
    // The second pass walks the same unmodified map, so the keys come in the same order and i
    // matches the bars.
    i = 0;
    for (Element e : weights.keySet()) {
      // Heights are compared after scaling by the largest: weights 6 and 3 with bars 300 and 150
      // give 1.0 and 0.5 on each side, within 0.02.
      assertEquals(e.name(), (double) weights.get(e).weight / max, (double) bars[i++] / maxBar, 0.02);
    }
  }
}
