/*
 * Checks the report entries ReportElement builds for phase, natal, transit, horoscope and
 * numerology charts, and for every ChartType. The fixtures are a fixed Bogota birth from person
 * and a now() set to the current clock. Because now() changes on each run, transit and phase
 * checks test structure rather than fixed wording. setUp runs the startup initializer and keeps
 * the ResourceLookup used to build the expected titles. text joins the aspect and element entries,
 * and assertInterpreted requires a non-empty list in which every entry has interpretation text.
 */
package com.fentator.myastros_free.model.chart;

import static org.junit.Assert.*;

import android.content.res.AssetManager;
import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;
import co.com.fentator.commons.util.AndroidResourceLookup;
import co.com.fentator.commons.util.ResourceLookup;
import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.Numerology;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.model.Planet.PlanetType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportElementTest {
    /**
     * Public so other tests can share it: Bogota coordinates with offset -5, the date read as UTC
     * with a one-based month, and the same city passed twice to BirthInfo.
     */
    public static BirthInfo person(String name, int y, int m, int d, int h) {
        CityInfo city = new CityInfo();
        city.setName("Bogota");
        city.setLatitude(4.6);
        city.setLongitude(-74.08);
        city.setGmt(-5);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.clear();
        date.set(y, m - 1, d, h, 0);
        return new BirthInfo(name, date, city, city);
    }

    public static BirthInfo now() {
        BirthInfo now = person("Now", 2000, 1, 1, 0);
        // The date is replaced with the current instant but the city is kept, so charts built from
        // now() depend on when the test runs.
        now.setGMTDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        return now;
    }

    static final BirthInfo ANA = person("Ana Maria", 1990, 5, 17, 15);

    ResourceLookup lookup;

    @Before
    public void setUp() {
        new DefaultStartupInitializer(RuntimeEnvironment.getApplication()).initialize();
        lookup = ResourceLookup.of();
    }

    static List<ReportElement> text(ChartSpec spec) {
        // The list from buildAspects is extended in place, so it has to be mutable.
        List<ReportElement> list = ReportElement.buildAspects(spec);
        list.addAll(ReportElement.buildElements(spec));
        return list;
    }

    static void assertInterpreted(List<ReportElement> list) {
        assertFalse(list.isEmpty());
        for (ReportElement el : list) {
            // The failure message shows the entry's title and keys, to tell which entry has no
            // text.
            assertFalse(el.title + " " + el.keys, el.interpretation == null || el.interpretation.isEmpty());
        }
    }

    @Test
    public void phasesTitleTheMoonFromTheChartAndSortRetrogradesFirst() {
        ChartSpec spec = ChartSpec.create(ChartType.PHASES, now(), null);
        List<ReportElement> list = ReportElement.buildPhases(spec);
        assertInterpreted(list);
        // The first title is the planet_in_sign format filled with the translated Moon and its
        // sign, both read from the chart itself.
        String moon = String.format(lookup.getString(R.string.planet_in_sign), lookup.translate("MOON"),
                lookup.translate(spec.getNatalMatrix().getPlanet(PlanetType.MOON).getSign().name()));
        assertEquals(moon, list.get(0).title);
        boolean direct = false;
        // After the Moon entry, retrograde entries, whose symbol ends in the retrograde mark, must
        // all come before direct ones; once a direct entry has been seen, a later retrograde one
        // fails. Every title must also name its motion.
        for (ReportElement el : list.subList(1, list.size())) {
            boolean retro = el.symbol.endsWith(Planet.RETROGRADE_SYMBOL);
            assertFalse("retrograde after direct: " + el.title, retro && direct);
            direct |= !retro;
            assertTrue(el.title, el.title.contains(lookup.getString(retro ? R.string.retrograde : R.string.non_retrograde)));
        }
    }

    @Test
    public void natalTextNamesPlanetsAnglesAndElements() {
        List<ReportElement> list = text(ChartSpec.create(ChartType.NATAL, ANA, null));
        assertInterpreted(list);
        List<String> titles = new ArrayList<String>();
        for (ReportElement el : list) titles.add(el.title);
        // The Sun entry must lead, opening with its interpretation text, and ASC must appear as a
        // title of its own.
        assertTrue(titles.toString(), titles.get(0).startsWith(lookup.translate("SUN")));
        assertTrue(list.get(0).interpretation.startsWith("The Sun shows the core self"));
        assertTrue(titles.contains(lookup.translate("ASC")));
        // the first cusp is the ascendant, so it is left out
        assertFalse(titles.contains(lookup.translate("HOUSE1")));
        int elements = 0;
        // Exactly one title may start with the translated FIRE element followed by ": ".
        for (String t : titles) if (t.startsWith(lookup.translate("FIRE") + ": ")) elements++;
        assertEquals(1, elements);
    }

    @Test
    public void transitsTextCountsDaysSinceTheLunarReturnAndPrefixesKeys() {
        List<ReportElement> list = text(ChartSpec.create(ChartType.TRANSITS, ANA, now()));
        assertInterpreted(list);
        // Captures a possibly negative day count at the end of a Moon title; it must be between 1
        // and 27, and a title without a count must end by saying the Moon is in its lunar return.
        Pattern days = Pattern.compile("(-?\\d+) days after the lunar return$");
        for (ReportElement el : list) {
            if (!(el.point instanceof Planet)) continue;
            Planet planet = (Planet) el.point;
            // Each transit planet's keys must include TRANSITS_ followed by its code and its sign
            // type, joined by underscores.
            assertTrue(el.keys.toString(), el.keys.contains("TRANSITS_" + planet.getCode() + "_" + planet.getSign().signType));
            if (planet.getType() != PlanetType.MOON) continue;
            Matcher m = days.matcher(el.title);
            if (m.find()) assertTrue(el.title, Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(1)) < 28);
            else assertTrue(el.title, el.title.endsWith("in its lunar return"));
        }
    }

    @Test
    public void everyChartTypeTextHasInterpretations() {
        for (ChartType type : ChartType.values()) {
            // the app shows the text of every type, numerology and phases too, before their own report
            assertInterpreted(text(ChartSpec.create(type, ANA, type.usesSecondaryChart || type.compareInfoMode != -1 ? now() : null)));
        }
    }

    @Test
    public void numerologyTitlesComeFromTheArchiveAndTextsFromTheNumber() {
        List<ReportElement> list = ReportElement.buildNumerology(ChartSpec.create(ChartType.NUMEROLOGY, ANA, null));
        // Exactly four entries: index 0 is the life path, with the computed number as its symbol;
        // index 2 carries the name text; index 3's summary is the calculated_from format filled
        // with the first name.
        assertEquals(4, list.size());
        ReportElement path = list.get(0);
        assertEquals("Life path", path.title);
        assertTrue(path.description.startsWith("The life path number"));
        assertEquals(Numerology.compute("life-path", ANA), path.symbol);
        assertTrue(path.interpretation.startsWith("Your life path is to be "));
        assertEquals(String.format(lookup.translate("calculated_from"), "Ana"), list.get(3).summary);
        assertTrue(list.get(2).interpretation.startsWith("Your name makes you come across as "));
    }

    @Test
    public void numerologyWithoutTheArchiveGivesNumbersWithoutTexts() {
        // Clearing the static database and making getAssets throw takes the path without the
        // archive; the number is still computed, but the description is empty.
        ReportElement.database = null;
        ResourceLookup.setInstance(new AndroidResourceLookup(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no archive");
            }
        });
        List<ReportElement> list = ReportElement.buildNumerology(ChartSpec.create(ChartType.NUMEROLOGY, ANA, null));
        assertEquals(Numerology.compute("life-path", ANA), list.get(0).symbol);
        assertEquals("", list.get(0).description);
    }

    @Test
    public void horoscopeHeaderNamesThePersonWithAspectTexts() {
        List<ReportElement> list = ReportElement.buildPlanets(ChartSpec.create(ChartType.HOROSCOPE, ANA, now()));
        // For a horoscope the planet list is a single header entry, whose summary is the person's
        // name and whose interpretation contains aspect text.
        assertEquals(1, list.size());
        ReportElement header = list.get(0);
        assertTrue(header.header);
        assertEquals(lookup.getString(R.string.Chart_HOROSCOPE), header.title);
        assertEquals("Ana Maria", header.summary);
        assertTrue(header.interpretation, header.interpretation.contains("Aspects to "));
    }
}
