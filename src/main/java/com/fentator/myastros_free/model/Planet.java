/*
 * A chart point for one body: its type, whether it moves backwards, and the house it falls in.
 * PlanetType carries each body's glyph and its four dignity sign lists. The constant order
 * matters, because Chart indexes its longitude arrays and planets by ordinal, so reordering or
 * inserting constants shifts those positions.
 */
package com.fentator.myastros_free.model;

import static com.fentator.myastros_free.model.ZodiacSign.*;

import java.util.Arrays;
import java.util.List;

public class Planet extends Point {
    public static final String RETROGRADE_SYMBOL = "\u211e";

    /**
     * Every type from MERCURY to PLUTO; SUN, MOON and NORTH_LUNAR_NODE are left out.
     */
    public static final PlanetType[] RETROGRADE_PLANETS = {PlanetType.MERCURY, PlanetType.VENUS, PlanetType.MARS,
            PlanetType.JUPITER, PlanetType.SATURN, PlanetType.URANUS, PlanetType.NEPTUNE, PlanetType.PLUTO};

    /**
     * The bodies, SUN to PLUTO in the engine's order, then the node; the sign lists are domicile,
     * exaltation, detriment and fall.
     */
    public enum PlanetType {
        SUN("\u2609", signs(LEO), signs(ARIES), signs(AQUARIUS), signs(LIBRA)),
        MOON("\u263d", signs(CANCER), signs(TAURUS), signs(CAPRICORN), signs(SCORPIO)),
        MERCURY("\u263f", signs(GEMINI, VIRGO), signs(VIRGO), signs(SAGITTARIUS, PISCES), signs(PISCES)),
        VENUS("\u2640", signs(TAURUS, LIBRA), signs(PISCES), signs(SCORPIO, ARIES), signs(VIRGO)),
        MARS("\u2642", signs(ARIES, SCORPIO), signs(CAPRICORN), signs(LIBRA, TAURUS), signs(CANCER)),
        JUPITER("\u2643", signs(SAGITTARIUS, PISCES), signs(CANCER), signs(GEMINI, VIRGO), signs(CAPRICORN)),
        SATURN("\u2644", signs(CAPRICORN, AQUARIUS), signs(LIBRA), signs(CANCER, LEO), signs(ARIES)),
        URANUS("\u2645", signs(AQUARIUS), signs(SCORPIO), signs(LEO), signs(TAURUS)),
        NEPTUNE("\u2646", signs(PISCES), signs(CANCER), signs(VIRGO), signs(CAPRICORN)),
        PLUTO("\u2647", signs(SCORPIO), signs(ARIES), signs(TAURUS), signs(LIBRA)),
        /**
         * Empty lists, so the node has no dignity in any sign.
         */
        NORTH_LUNAR_NODE("\u260a", signs(), signs(), signs(), signs());

        public final String symbol;
        public final List<ZodiacSign> domicileSigns;
        public final List<ZodiacSign> exaltationSigns;
        public final List<ZodiacSign> detrimentSigns;
        public final List<ZodiacSign> fallSigns;

        PlanetType(String symbol, List<ZodiacSign> domicile, List<ZodiacSign> exaltation,
                   List<ZodiacSign> detriment, List<ZodiacSign> fall) {
            this.symbol = symbol;
            this.domicileSigns = domicile;
            this.exaltationSigns = exaltation;
            this.detrimentSigns = detriment;
            this.fallSigns = fall;
        }

        /**
         * Arrays.asList gives fixed-size lists backed by the argument array.
         */
        private static List<ZodiacSign> signs(ZodiacSign... signs) {
            return Arrays.asList(signs);
        }
    }

    private final PlanetType type;
    /**
     * Set by Chart from comparing the longitude now with the longitude one hour later.
     */
    private final boolean retrograde;
    /**
     * In the Chart constructor it comes from houseNumberOf, which gives 1..12.
     */
    private final int houseNumber;

    public Planet(PlanetType type, double longitude, boolean retrograde, int houseNumber) {
        super(longitude);
        this.type = type;
        this.retrograde = retrograde;
        this.houseNumber = houseNumber;
    }

    public PlanetType getType() {
        return type;
    }

    public boolean isRetrograde() {
        return retrograde;
    }

    public int getHouseNumber() {
        return houseNumber;
    }

    @Override
    public String getCode() {
        // The enum name, such as "MARS", which Point.equals and hashCode combine with the
        // longitude.
        return type.name();
    }

    @Override
    public String getSymbol() {
        return type.symbol;
    }
}
