/*
 * A chart point for one of twelve house cusps or four angles, told apart by HouseAngle, whose
 * order fixes the codes built below.
 */
package com.fentator.myastros_free.model;

/**
 * A house cusp (I..XII) or one of the four angles.
 */
public class House extends Point {
    public enum HouseAngle {
        I("I"), II("II"), III("III"), IV("IV"), V("V"), VI("VI"), VII("VII"), VIII("VIII"), IX("IX"), X("X"),
        XI("XI"), XII("XII"), ASC("AC"), IC("IC"), DESC("DC"), MC("MC");

        public final String symbol;

        HouseAngle(String symbol) {
            this.symbol = symbol;
        }
    }

    private final HouseAngle houseAngle;

    public House(HouseAngle houseAngle, double longitude) {
        super(longitude);
        this.houseAngle = houseAngle;
    }

    public HouseAngle getHouseAngle() {
        return houseAngle;
    }

    @Override
    public String getCode() {
        // Ordinals 0..11 give "HOUSE1".."HOUSE12", so IV gives "HOUSE4". The angles give their
        // enum name, so ASC has code "ASC" while its symbol is "AC".
        return houseAngle.ordinal() < 12 ? "HOUSE" + (houseAngle.ordinal() + 1) : houseAngle.name();
    }

    @Override
    public String getSymbol() {
        return houseAngle.symbol;
    }
}
