package com.fentator.myastros_free.model;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Numbers 1..9 from the birth date (local to the birth city) and from the name, with the
 * Pythagorean letter values (A=1 .. I=9, J=1 .. R=9, S=1 .. Z=8).
 */
public class Numerology {
    private static final String LIFE_PATH = "life-path";
    private static final String BIRTHDAY = "birthday";
    private static final String NAME_FULL = "name-full";
    private static final String NAME_FIRST = "name-first";

    public static Iterable<String> getSets() {
        return Arrays.asList(LIFE_PATH, BIRTHDAY, NAME_FULL, NAME_FIRST);
    }

    public static String compute(String set, BirthInfo info) {
        int sum = 0;
        if (LIFE_PATH.equals(set) || BIRTHDAY.equals(set)) {
            String digits = LIFE_PATH.equals(set) ? getSource(set, info) : "" + localDate(info).get(Calendar.DAY_OF_MONTH);
            for (char c : digits.toCharArray()) {
                if (Character.isDigit(c)) sum += c - '0';
            }
        } else {
            String letters = Normalizer.normalize(getSource(set, info), Normalizer.Form.NFD).toUpperCase(Locale.ROOT);
            for (char c : letters.toCharArray()) {
                if (c >= 'A' && c <= 'Z') sum += (c - 'A') % 9 + 1;
            }
        }
        // the digit sum reduced to one digit; multiples of 9 (and an empty source) give 9
        return String.valueOf(1 + (sum + 8) % 9);
    }

    /**
     * What a set is computed from: the birth date as text, or the (first) name.
     */
    public static String getSource(String set, BirthInfo info) {
        if (NAME_FULL.equals(set)) return info.getName().trim();
        if (NAME_FIRST.equals(set)) return info.getName().trim().split(" ")[0];
        Calendar date = localDate(info);
        return String.format(Locale.ROOT, "%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar localDate(BirthInfo info) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(BirthInfo.computeUIDate(info).getTimeInMillis());
        return date;
    }
}
