/*
 * The twelve signs, each with glyph, element and modality. Point.getSign picks a sign by its index
 * in this order, so the order must not change.
 */
package com.fentator.myastros_free.model;

/**
 * The signs in zodiac order: sign i starts at longitude i * 30.
 */
public enum ZodiacSign {
    /**
     * Elements cycle every four signs and types every three: LIBRA, at index 6, gets 6 % 4 = 2,
     * AIR, and 6 % 3 = 0, CARDINAL.
     */
    ARIES("\u2648", Element.FIRE, SignType.CARDINAL),
    TAURUS("\u2649", Element.EARTH, SignType.FIXED),
    GEMINI("\u264a", Element.AIR, SignType.MUTABLE),
    CANCER("\u264b", Element.WATER, SignType.CARDINAL),
    LEO("\u264c", Element.FIRE, SignType.FIXED),
    VIRGO("\u264d", Element.EARTH, SignType.MUTABLE),
    LIBRA("\u264e", Element.AIR, SignType.CARDINAL),
    SCORPIO("\u264f", Element.WATER, SignType.FIXED),
    SAGITTARIUS("\u2650", Element.FIRE, SignType.MUTABLE),
    CAPRICORN("\u2651", Element.EARTH, SignType.CARDINAL),
    AQUARIUS("\u2652", Element.AIR, SignType.FIXED),
    PISCES("\u2653", Element.WATER, SignType.MUTABLE);

    public enum SignType {
        CARDINAL, FIXED, MUTABLE
    }

    public final String symbol;
    public final Element element;
    public final SignType signType;

    ZodiacSign(String symbol, Element element, SignType signType) {
        this.symbol = symbol;
        this.element = element;
        this.signType = signType;
    }
}
