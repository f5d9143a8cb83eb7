package com.fentator.myastros_free.model.chart;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed texts and colours of the chart pictures and reports.
 */
public class ReportStrings {

  private static ReportStrings instance = new ReportStrings();
  private static ColorScheme colorScheme = new ColorScheme();

  /**
   * ARGB colours by key: the fixed keys, planet, aspect, sign and element names. Signs take the
   * colour of their element: a dark shade for the glyph and, as fill, one of three pale tints,
   * so no two signs share a fill. Element colours are translucent, because they are
   * laid over the degree ticks and lines of the house ring.
   */
  public static class ColorScheme {
    private Map<String, Integer> colors = new HashMap<String, Integer>();
    private Map<String, Integer> fillColors = new HashMap<String, Integer>();

    ColorScheme() {
      colors.put("COLOR_LINES", 0xFF424242);
      colors.put("COLOR_WHEEL", 0xFFFFFFFF);
      colors.put("COLOR_RED", 0xFFFFCDD2);
      colors.put("COLOR_TEXTS", 0xFF212121);
      colors.put("COLOR_SHADOWS", 0x66000000);
      colors.put("SADE_SATI", 0xB0C2185B);

      colors.put("SUN", 0xFFFF8F00);
      colors.put("MOON", 0xFF607D8B);
      colors.put("MERCURY", 0xFF00897B);
      colors.put("VENUS", 0xFFD81B60);
      colors.put("MARS", 0xFFC62828);
      colors.put("JUPITER", 0xFF6A1B9A);
      colors.put("SATURN", 0xFF37474F);
      colors.put("URANUS", 0xFF0277BD);
      colors.put("NEPTUNE", 0xFF283593);
      colors.put("PLUTO", 0xFF4E342E);
      colors.put("NORTH_LUNAR_NODE", 0xFF558B2F);

      colors.put("SEXTILE", 0xFF29B6F6);
      colors.put("SQUARE", 0xFFFF1744);
      colors.put("TRINE", 0xFF43A047);
      colors.put("OPPOSITION", 0xFFFB8C00);

      String[] elements = {"FIRE", "EARTH", "AIR", "WATER"};
      int[] elementColors = {0xF4511E, 0x8D6E63, 0xFBC02D, 0x1E88E5};
      int[] glyphColors = {0xFFBF360C, 0xFF4E342E, 0xFFF57F17, 0xFF0D47A1};
      String[] signs = {"ARIES", "TAURUS", "GEMINI", "CANCER", "LEO", "VIRGO", "LIBRA", "SCORPIO",
          "SAGITTARIUS", "CAPRICORN", "AQUARIUS", "PISCES"};
      for (int e = 0; e < elements.length; e++) {
        colors.put(elements[e], 0x66000000 | elementColors[e]);
      }
      // Signs run fire, earth, air, water; each round of four takes a less pale tint.
      for (int i = 0; i < signs.length; i++) {
        colors.put(signs[i], glyphColors[i % 4]);
        fillColors.put(signs[i], tint(elementColors[i % 4], 0.75f - 0.15f * (i / 4)));
      }
    }

    private static int tint(int rgb, float white) {
      int r = (rgb >> 16) & 0xFF;
      int g = (rgb >> 8) & 0xFF;
      int b = rgb & 0xFF;
      r = Math.round(r + (255 - r) * white);
      g = Math.round(g + (255 - g) * white);
      b = Math.round(b + (255 - b) * white);
      return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public int getColor(String key) {
      return colors.get(key);
    }

    public int getFillColor(String key) {
      return fillColors.get(key);
    }
  }

  public static ColorScheme getColorScheme() {
    return colorScheme;
  }

  public static ReportStrings getInstance() {
    return instance;
  }

  /**
   * The name of the string resource shown as the subheading of a chart report's cover.
   */
  public String getLabelKey() {
    return "report_label";
  }
}
