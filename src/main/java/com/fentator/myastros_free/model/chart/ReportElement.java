/*
 * Builds the text items of an astrology report from a ChartSpec: moon phases and retrograde
 * periods, planet and house placements with their aspects, element totals, a planets header, and
 * numerology numbers. Each builder fills ReportElement objects with a symbol, title, summary,
 * description and an ordered set of lookup keys, then calls loadInterpretations. That method reads
 * the text stored under those keys from an archive and joins the texts into interpretation. The
 * archive is held in a static field that is opened on first use and shared by every builder.
 * Ordering comes from per-element sort keys that are compared position by position.
 */
package com.fentator.myastros_free.model.chart;

import co.com.fentator.commons.database.InterpretationDatabase;
import co.com.fentator.commons.util.ArchiveReader;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;

import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.Aspect;
import com.fentator.myastros_free.model.AspectType;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.Chart;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.Element;
import com.fentator.myastros_free.model.House;
import com.fentator.myastros_free.model.House.HouseAngle;
import com.fentator.myastros_free.model.Numerology;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.model.Planet.PlanetType;
import com.fentator.myastros_free.model.Point;
import com.fentator.myastros_free.model.ZodiacSign;
import com.fentator.myastros_free.model.lunar.MoonEvent.Phase;
import com.fentator.myastros_free.model.services.AstroCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReportElement implements Comparable
{
	/**
	 * Opened lazily by loadInterpretations and then reused by every later call; if opening fails
	 * it stays null, and the next call tries again.
	 */
	public static InterpretationDatabase database;
	/**
	 * These patterns are built with the default locale and are shared by every builder, so month
	 * names follow the device language.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy. HH:mm");
	public static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy");
	
	public String symbol;
	public Point point;
	public String title;
	public String summary;
	public String description;
	public String interpretation = "";
	public boolean header;
	/**
	 * The LinkedHashSet drops duplicate keys and keeps insertion order, and loadInterpretations
	 * joins the texts in that order, so the order of adding decides the order of paragraphs.
	 */
	public Set<String> keys = new LinkedHashSet<String>();
	/**
	 * The order of addSortKey calls sets priority: index 0 is compared first, and later entries
	 * only break ties.
	 */
	private List<Comparable> sortKeys = new ArrayList<Comparable>();
	
	@Override
	public int compareTo(Object other)
	{
		return compareSortKeys((ReportElement) other);
	}
	
	public void addSortKey(Comparable key)
	{
		sortKeys.add(key);
	}

	/**
	 * Walks this element's keys and indexes the other's at the same position, so both must carry
	 * at least as many keys of mutually comparable types. Example: the main moon element holds (0,
	 * now) and a retrograde planet holds (0, end date); they tie on 0 and are ordered by date,
	 * while a non-retrograde planet's (1, date) sorts after both.
	 */
	public int compareSortKeys(ReportElement other)
	{
		for (int i = 0; i < sortKeys.size(); i++)
		{
			int result = sortKeys.get(i).compareTo(other.sortKeys.get(i));
			if (result != 0) return result;
		}
		
		return 0;
	}

	/**
	 * Returns one element for the current moon phase plus one for each retrograde-capable planet
	 * whose retrograde dates could be computed, sorted by sort keys and filled with
	 * interpretations.
	 */
	public static List<ReportElement> buildPhases(ChartSpec spec)
	{
		Logger.debug("ReportElement", "Producing phases data");
		
		List<ReportElement> phases = new ArrayList<ReportElement>();
		List<ReportElement> rphases = new ArrayList<ReportElement>();
		List<ReportElement> irphases = new ArrayList<ReportElement>();
		
		Planet.PlanetType[] types = Planet.RETROGRADE_PLANETS;
				
		Date now = Calendar.getInstance().getTime();
		
		// Maps each phase to its time in milliseconds, computed around the current moment rather
		// than the birth time.
		Map<Phase, Long> moonPhases = ChartMath.computeMoonPhases(now.getTime());
		
		Phase mainPhase = ChartMath.getMainPhase(moonPhases);
		
		String mainKey = mainPhase.name();
		
		ReportElement main = new ReportElement();
		main.symbol = PlanetType.MOON.symbol;
		// The sign comes from the natal moon, while the phase comes from the current sky.
		main.title = String.format(getString(R.string.planet_in_sign), ResourceLookup.of().translate(Planet.PlanetType.MOON.name()), ResourceLookup.of().translate(spec.getNatalMatrix().getPlanet(Planet.PlanetType.MOON).getSign().name()));
		main.summary = ResourceLookup.of().translate(mainPhase.name());
		main.addSortKey(0);
		main.addSortKey(now);
		// An empty name selects the generic, non-personal wording in formatMoonPositions.
		main.description = formatMoonPositions(spec, moonPhases, "");
		rphases.add(main);
		main.keys.add(mainKey);
		
		for (Planet.PlanetType type : types)
		{    		
    	    Date[] dates = null;
    	    
    	    try
    	    {
                // If this throws, the planet is skipped and gets no element at all.
                dates = ChartMath.computeRetrograde(type, spec.getBirthInfo());
            } 
    	    catch (Exception e) 
    	    {
    			continue;
    		}
    	    
    	    ReportElement phase = new ReportElement();
    	    long distance = dates[0].getTime() - now.getTime();
    	    // Converting to days truncates toward zero, so 36 hours gives 1 day, and the result is
    	    // negative when dates[0] is already past.
    	    long distanceDays = TimeUnit.DAYS.convert(distance, TimeUnit.MILLISECONDS);
    	    Planet planet = spec.getNatalMatrix().getPlanet(type);
    	    
    	    // The retrograde marker is appended to the symbol only when the natal planet is
    	    // retrograde.
    	    phase.symbol = type.symbol + (planet.isRetrograde() ? Planet.RETROGRADE_SYMBOL : "");
    	    phase.title = String.format(getString(R.string.planet_in_sign), ResourceLookup.of().translate(type.name()) + " " + (planet.isRetrograde() ? getString(R.string.retrograde) : getString(R.string.non_retrograde)), ResourceLookup.of().translate(planet.getSign().name()));
    	    
    	    // The same two dates fill different resource strings depending on natal retrograde
    	    // state, and the element goes to the matching list.
    	    if (planet.isRetrograde())
    	    {
    	    	phase.summary = String.format(getString(R.string.current_retrograde_until), dateFormat.format(dates[0]));
    	    	phase.description = String.format(getString(R.string.current_retrograde_again), dateFormat.format(dates[1]));
    	    	rphases.add(phase);
    	    }
    	    else
    	    {
    	    	phase.summary = String.format(getString(R.string.next_retrograde_until), dateFormat.format(dates[0]));
    	    	phase.description = String.format(getString(R.string.next_retrograde_end), dateFormat.format(dates[1]));
    	    	irphases.add(phase);
    	    }
    	    
    	    phase.summary += " " + String.format(getString(R.string.retrograde_days_left), distanceDays);
    	    // Retrograde planets get 0 and others 1, so after sorting all retrograde items,
    	    // including the moon, come first, each group ordered by dates[0].
    	    phase.addSortKey(planet.isRetrograde() ? 0 : 1);
    	    phase.addSortKey(dates[0]);
    	    phase.keys.add(planet.getCode() + "_R");
    	}
		
		// The sort below reorders anyway; Collections.sort is stable, so items that compare equal
		// keep this appended order.
		phases.addAll(rphases);
		phases.addAll(irphases);
		Collections.sort(phases);
		loadInterpretations(phases);
		
		return phases;
	}

	/**
	 * Builds one element per planet type allowed for the chart type and, except for SATURN charts,
	 * one per house angle or cusp. Each element then gets a line and keys for every aspect that
	 * involves its point. SATURN charts also get conjunction elements. The list is not sorted
	 * here.
	 */
	public static List<ReportElement> buildAspects(ChartSpec spec)
	{
		Logger.debug("ReportElement", "Producing aspects texts data");
		
		List<ReportElement> elements = new ArrayList<ReportElement>();
		
		// Two-chart types describe the current (secondary) chart; others describe the natal one.
		Chart chart = spec.getType().usesSecondaryChart ? spec.getCurrentMatrix() : spec.getNatalMatrix();
		
		// SYNASTRY keys get the SYNASTRY string form plus "_"; TRANSITS, SATURN and
		// NATAL_SOLAR_RETURN get the TRANSITS form plus "_"; every other type gets no prefix.
		String prefix = spec.getType() == ChartType.SYNASTRY ? ChartType.SYNASTRY + "_" : (spec.getType() == ChartType.TRANSITS || spec.getType() == ChartType.SATURN || spec.getType() == ChartType.NATAL_SOLAR_RETURN ? ChartType.TRANSITS + "_" : "");
		
		BirthInfo secondInfo = spec.getSecondBirthInfo();
		BirthInfo firstInfo = spec.getBirthInfo();
		// Phases and lunar returns are measured at the second person's time when there is one,
		// otherwise at the first person's.
		Date date = (secondInfo != null ? secondInfo : firstInfo).getGMTDate().getTime();
		// Both values stay empty without a second person; otherwise each holds the first word of a
		// name, the first person's bare and the second's in parentheses.
		String ppNameS = secondInfo == null ? "" : firstInfo.getName().split(" ")[0];
		String suffix = secondInfo == null ? "" : " (" + secondInfo.getName().split(" ")[0] + ")";
				
		Set<String> ptypes = ChartMath.getPlanetTypes(spec.getType());
		
		// Iterating the enum, not the set, keeps planets in enum order whatever order ptypes has.
		for (Planet.PlanetType type : Planet.PlanetType.values())
		{
			if (ptypes.contains(type.name()))
			{
				ReportElement el = new ReportElement();
				Planet planet = chart.getPlanet(type);
				String pnameS = planet.getType().name();
				
				el.keys.add(pnameS);
				
				if (planet.isRetrograde()) el.keys.add(pnameS + "_R");
				
				el.point = planet;
				el.symbol = type.symbol;
				
				String dignityS = "";
				// Codes: 1 domicile, 3 exaltation, 2 detriment, 4 fall, 0 none; each code maps to
				// the translated key of the same number.
				int dignity = dignityLevel(planet);
				
				if (dignity != 0)
				{
					if (dignity == 1) dignityS = " " + ResourceLookup.of().translate("DIGNITY_1");
					if (dignity == 2) dignityS = " " + ResourceLookup.of().translate("DIGNITY_2");
					if (dignity == 3) dignityS = " " + ResourceLookup.of().translate("DIGNITY_3");
					if (dignity == 4) dignityS = " " + ResourceLookup.of().translate("DIGNITY_4");
				}
				
				el.title = ResourceLookup.of().translate(type.name()) + (planet.isRetrograde() ? " " + getString(R.string.retrograde) : "") + dignityS;
				
				// For the moon the title is replaced by the phase name; the dignity text is kept
				// but the retrograde text is dropped.
				if (planet.getType() == PlanetType.MOON)
				{
					Phase phase = ChartMath.getPhase(date.getTime());
					el.keys.add(phase.name());
					el.title = ResourceLookup.of().translate(phase.name()) + dignityS;
					
					if (spec.getType() == ChartType.TRANSITS)
					{
						Calendar ccal = Calendar.getInstance();
						ccal.setTimeInMillis(date.getTime());
						BirthInfo lunarReturn = AstroCalculator.moonReturn(firstInfo, ccal.getTime());
						// Whole days from the lunar return to the chart date, truncated; 0 selects
						// the wording for being inside the return day.
						long distance = TimeUnit.MILLISECONDS.toDays(ccal.getTimeInMillis() - lunarReturn.getGMTDate().getTimeInMillis());
						
						el.title += " " + String.format(getString(distance == 0 ? R.string.current_transit_in_lunar_return : R.string.current_transit_lunar_return), distance);
						// suffix is declared outside the loop, so clearing it here also removes it
						// from every later planet and from all house titles.
						suffix = "";
					}
				}
				
				if (spec.getType() == ChartType.SATURN)
				{
					// Set before the title is completed, so this planet and every one after it get
					// the TRANSITS label.
					suffix = " " + getString(R.string.Chart_TRANSITS);
				}
								
				el.title += suffix;
								
				String signS = planet.getSign().name();
				
				// Only this sign-type key carries the prefix; the plain planet-sign key below does
				// not.
				el.keys.add(prefix + pnameS + "_" + planet.getSign().signType.name());
				
				if (dignity != 0)
				{
					el.keys.add("DIGNITY_" + dignity);
				}
				
				el.keys.add(pnameS + "_" + signS);
				
				String sign = ResourceLookup.of().translate(signS);
				// The remainder gives the degree inside the sign: a longitude of 75.5 yields 15.5.
				String signInfo = String.format(getString(R.string.current_transit_aspect_sign), sign, ChartMath.formatDegrees(planet.getLongitude() % 30.0));
				
				String dsignS = ChartMath.getDecanateSign(planet).name();
				
				// Decanate keys and text are added only when the decanate falls in a sign other
				// than the planet's own.
				if (!dsignS.equals(signS))
				{
					el.keys.add("SIGN_DECAN");
					el.keys.add(pnameS + "_" + dsignS);
				}
				
				String decanate = ResourceLookup.of().translate(dsignS);
				String decanateInfo = String.format(getString(R.string.current_transit_decanate), decanate);
				
				// In two-chart reports the house is taken from the primary chart
				Planet placed = planet;
				if (spec.getType().usesSecondaryChart) placed = ChartMath.placeInChart(spec.getNatalMatrix(), placed);
				String hInfo = String.format(getString(R.string.current_transit_aspect_house), placed.getHouseNumber()) + (spec.getType().usesSecondaryChart ? " (" + ppNameS + ")" : "");
				
				// The house decanate uses the same chart whose houses gave the placed planet its house number.
				int houseDecanate = ChartMath.getHouseDecanate(placed, !spec.getType().usesSecondaryChart ? chart.getHouses() : spec.getNatalMatrix().getHouses());
				el.keys.add(pnameS + "_HOUSE" + placed.getHouseNumber());
				el.keys.add("HOUSE_DECAN_" + houseDecanate);
				String hInfoDet = String.format(getString(R.string.current_transit_decanate), ResourceLookup.of().translate("house_decanate_" + houseDecanate));
				
				// Layout: sign and degrees, optional decanate, a line break, then the house with
				// its house decanate.
				el.summary = signInfo + (dsignS.equals(signS) ? "" : " " + decanateInfo) + "\n" + hInfo + " " + hInfoDet;
				
				if (planet.getType() == PlanetType.MOON)
				{
					final Map<Phase, Long> phases;
					String moonName = ppNameS;
					
					// TRANSITS and MOON_RETURN use phases personal to the first person;
					// CURRENT_SKY uses the general phases at the date; other types leave
					// description null.
					if (spec.getType() == ChartType.TRANSITS)
					{
						phases = ChartMath.computePersonalMoonPhases(firstInfo, date);
					}
					else if (spec.getType() == ChartType.CURRENT_SKY)
					{
						phases = ChartMath.computeMoonPhases(date.getTime());
					}
					else if (spec.getType() == ChartType.MOON_RETURN)
					{
						phases = ChartMath.computePersonalMoonPhases(firstInfo, date);
						// Removing from the returned map requires it to be modifiable; a
						// moon-return list then shows no new moon.
						phases.remove(Phase.NEW_MOON);
						moonName = firstInfo.getName().split(" ")[0];
					}
					else
					{
						phases = null;
					}
					
					if (phases != null) el.description = formatMoonPositions(spec, phases, moonName) + "\n";
				}
				if (planet.getType() == PlanetType.SATURN && spec.getType() == ChartType.SATURN)
				{
					List<ZodiacSign> signs = ChartMath.getSadeSatiSigns(spec);
					// The Sade Sati list must hold at least three signs, all of which are shown.
					el.description = String.format(getString(R.string.sade_sati_signs), ResourceLookup.of().translate(signs.get(0).name()), ResourceLookup.of().translate(signs.get(1).name()), ResourceLookup.of().translate(signs.get(2).name())) + "\n";
					
					el.keys.add("SADE_SATI");
				}
				
				// The north lunar node gets 1 instead of its own ordinal, so when the list is
				// sorted it ties with the type of ordinal 1.
				el.addSortKey(type == PlanetType.NORTH_LUNAR_NODE ? 1 : type.ordinal());
					
				elements.add(el);
			}
		}
	    
		// SATURN reports list only planets, with no houses or angles.
		if (spec.getType() != ChartType.SATURN)
		{
			for (HouseAngle angle : HouseAngle.values())
			{
				ReportElement el = new ReportElement();
				House house = null;
				
				if (angle == HouseAngle.ASC)
				{
					house = chart.getAscendant();
				}
				else if (angle == HouseAngle.IC)
				{
					house = chart.getImumCoeli();
				}
				else if (angle == HouseAngle.DESC)
				{
					house = chart.getDescendant();
				}
				else if (angle == HouseAngle.MC)
				{
					house = chart.getMidheaven();
				}
				else
				{
					house = chart.getHouse(angle);
				}
				
				// Skip house cusps that coincide with the matching angle
				if (angle == HouseAngle.I && chart.getAscendant().getLongitude() == house.getLongitude()) continue;
				if (angle == HouseAngle.IV && chart.getImumCoeli().getLongitude() == house.getLongitude()) continue;
				if (angle == HouseAngle.VII && chart.getDescendant().getLongitude() == house.getLongitude()) continue;
				if (angle == HouseAngle.X && chart.getMidheaven().getLongitude() == house.getLongitude()) continue;
				
				el.point = house;
				el.symbol = house.getHouseAngle().symbol;
				// ASC, IC, DESC and MC map to 1, 4, 7 and 10; any other cusp uses its angle's
				// ordinal plus one, so ordinal 4 becomes house 5.
				int houseNumber = angle == HouseAngle.ASC ? 1 : (angle == HouseAngle.IC ? 4 : (angle == HouseAngle.DESC ? 7 : (angle == HouseAngle.MC ? 10 : (house.getHouseAngle().ordinal() + 1))));
				String houseName = (angle == HouseAngle.ASC ? HouseAngle.ASC.name() : (angle == HouseAngle.IC ? HouseAngle.IC.name() : (angle == HouseAngle.DESC ? HouseAngle.DESC.name() : (angle == HouseAngle.MC ? HouseAngle.MC.name() : "HOUSE" + houseNumber))));
				// Uses whatever suffix the planet loop left: the second name, empty after a
				// TRANSITS moon, or the TRANSITS label.
				el.title = ResourceLookup.of().translate(houseName) + suffix;
				
				String sign = house.getSign().name();
				el.keys.add("HOUSE" + houseNumber);
				el.keys.add("HOUSE" + houseNumber + "_" + sign);
				
				String dsignS = ChartMath.getDecanateSign(house).name();
				
				if (!dsignS.equals(sign))
				{
					// Unlike the planet decanate keys, these carry the prefix.
					el.keys.add(prefix + "SIGN_DECAN");
					el.keys.add(prefix + "HOUSE" + houseNumber + "_" + dsignS);
				}
				
				String decanate = ResourceLookup.of().translate(dsignS);
				String decanateInfo = String.format(getString(R.string.current_transit_decanate), decanate);
				
				el.summary = String.format(getString(R.string.current_transit_aspect_sign), ResourceLookup.of().translate(sign), ChartMath.formatDegrees(house.getLongitude() % 30.0)) + (dsignS.equals(sign) ? "" : " " + decanateInfo);
				el.addSortKey(HouseAngle.ASC == angle || HouseAngle.I == angle ? 0 : (HouseAngle.MC == angle ? 100 : (HouseAngle.IC == angle ? 101 : (HouseAngle.DESC == angle ? 102 : (Integer.MAX_VALUE - HouseAngle.values().length + house.getHouseAngle().ordinal())))));
				
				elements.add(el);
			}
		}
		
		// Computed once and filtered per element, so an aspect between two listed points appears
		// under both.
		List<Aspect> aspects = ChartMath.computeAspects(spec);
		
		for (ReportElement el : elements)
		{
			List<Aspect> filtered = filterAspects(aspects, el.point);
			
			for (Aspect aspect : filtered)
			{
				// The partner is whichever side of the aspect is not this element's point.
				Point other = aspect.getFirst().equals(el.point) ? aspect.getSecond() : aspect.getFirst();
				
				String otherS = "";
				String otherInfo = "";
				
				String p1S = aspect.getFirst().getCode();
				String p2S = aspect.getSecond().getCode();
				
				// A planet partner shows sign, degrees and house; a house partner shows only sign
				// and degrees.
				if (other instanceof Planet)
				{
					Planet opp = (Planet) other;
					
					otherS = ResourceLookup.of().translate(opp.getType().name());
					otherInfo = String.format(getString(R.string.current_transit_aspect_sign), ResourceLookup.of().translate(opp.getSign().name()), ChartMath.formatDegrees(opp.getLongitude() % 30.0)) + ", " + String.format(getString(R.string.current_transit_aspect_house), opp.getHouseNumber());
				}
				else
				{
					House opp = (House) other;
					otherS = ResourceLookup.of().translate(other.getCode());
					
					otherInfo = String.format(getString(R.string.current_transit_aspect_sign), ResourceLookup.of().translate(opp.getSign().name()), ChartMath.formatDegrees(opp.getLongitude() % 30.0));
				}
				
				// The null check keeps the first aspect line from starting with a blank line; the
				// partner is tagged with the first person's name in two-person reports.
				el.description = (el.description == null ? "" : el.description + "\n") + String.format(getString(R.string.current_transit_aspect), ChartMath.formatDegrees(aspect.getValue()), ResourceLookup.of().translate(aspect.getType().name()), otherS + (ppNameS.equals("") ? "" : " (" + ppNameS + ")")) + " " + otherInfo;
				
				el.keys.add("ASPECT_" + el.point.getCode());
				el.keys.add("ASPECT_" + aspect.getType().name());
				el.keys.add(prefix + p1S + "_" + p2S);
				
				// Only unprefixed keys are also added in reversed order, so a text stored under
				// either point order matches; prefixed keys are looked up in first-second order
				// only.
				if (prefix.equals("")) el.keys.add(prefix + p2S + "_" + p1S);
				
				el.keys.add(prefix + p1S + "_" + p2S + "_" + aspect.getType().name());
				
				if (prefix.equals("")) el.keys.add(prefix + p2S + "_" + p1S + "_" + aspect.getType().name());
			}
		}
		
		if (spec.getType() == ChartType.SATURN)
		{
			// Appends to the same list and returns it.
			elements = addSaturnConjunctions(spec, elements);
		}
		
		loadInterpretations(elements);
		
		return elements;
	}
	
	/**
	 * Adds one element for each conjunction returned by computeSaturnConjunctions, with its date,
	 * the age at that date, the sign and, for planets, the natal house.
	 */
	private static List<ReportElement> addSaturnConjunctions(ChartSpec spec, List<ReportElement> elements)
	{
		ResourceLookup lookup = ResourceLookup.of();
		long birthMillis = spec.getBirthInfo().getGMTDate().getTimeInMillis();
		List<Aspect> conjunctions = ChartMath.computeSaturnConjunctions(spec, 4);
		String planetCode = Planet.PlanetType.SATURN.name();
		String prefix = ChartType.TRANSITS + "_";
		
		for (Aspect conjunction : conjunctions)
		{
			Point other = conjunction.getFirst();
			String otherCode = other.getCode();
			// For these conjunctions the value holds the event time in milliseconds
			Date date = new Date((long) conjunction.getValue());
			ReportElement el = new ReportElement();
			el.point = other;
			el.symbol = other.getSymbol();
			el.title = lookup.translate(AspectType.CONJUNCTION.name()) + " " + lookup.translate(otherCode);
			long millisCurrent = date.getTime();
			long millisDelta = millisCurrent - birthMillis;
			// The cast applies to the day count before division, so 10958 days gives 30 years, and
			// the last argument is 30 % 12 = 6.
			el.summary = String.format(getString(R.string.age), monthYearFormat.format(date), (int) TimeUnit.MILLISECONDS.toDays(millisDelta)/365, (int) TimeUnit.MILLISECONDS.toDays(millisDelta)/365 % 12);
			String signS = other.getSign().name();
			el.keys.add(prefix + planetCode + "_" + other.getSign().signType.name());
			el.keys.add(planetCode + "_" + signS);
			el.keys.add(prefix + planetCode + "_" + otherCode);
			el.keys.add(prefix + planetCode + "_" + otherCode + "_" + AspectType.CONJUNCTION.name());
			
			String sign = lookup.translate(signS);
			String houseInfo = "";
			
			if (other instanceof Planet)
			{
				// Only planets get a house; other points have no house line and no house key.
				Planet placed = ChartMath.placeInChart(spec.getNatalMatrix(), (Planet) other);
				houseInfo = ", " + String.format(getString(R.string.current_transit_aspect_house), placed.getHouseNumber());
				el.keys.add(planetCode + "_HOUSE" + placed.getHouseNumber());
			}
			
			el.description = sign + houseInfo;
			// Days since the epoch, so conjunctions sort chronologically among themselves.
			el.addSortKey((int) (TimeUnit.MILLISECONDS.toDays(date.getTime())));
			elements.add(el);
		}
		
		return elements;
	}

	/**
	 * Builds one element per element returned by summarizeElements, with its total weight in the
	 * title and the contributing points, each followed by ". ", as the summary.
	 */
	public static List<ReportElement> buildElements(ChartSpec spec)
	{
		Logger.debug("ReportElement", "Producing elements texts data");
		
		List<ReportElement> elements = new ArrayList<ReportElement>();
		
		Chart chart = spec.getType().usesSecondaryChart ? spec.getCurrentMatrix() : spec.getNatalMatrix();
		
		Map<Element, ChartMath.ElementSummary> summarized = ChartMath.summarizeElements(chart);
		
		for (Element element : summarized.keySet())
		{
			ReportElement el = new ReportElement();
			
			el.symbol = element.symbol;
			el.title = String.format(getString(R.string.current_element_total), ResourceLookup.of().translate(element.name()), summarized.get(element).weight);
			
			StringBuilder sb = new StringBuilder();
			
			for (Point point : summarized.get(element).points)
			{
				sb.append(ResourceLookup.of().translate(point.getCode()));
				sb.append(". ");
			}
			
			el.summary = sb.toString();
			// Gives these items the largest possible sort key, so they come after houses and
			// angles when sorted together.
			el.addSortKey(Integer.MAX_VALUE);
			el.keys.add(element.name());
			
			elements.add(el);
		}
		
		loadInterpretations(elements);
		
		return elements;
	}
	
	/**
	 * Returns a list holding only a header element that collects the sign keys of every allowed
	 * planet and the keys of each of its aspects in the current chart, so all matching texts are
	 * joined into one interpretation.
	 */
	public static List<ReportElement> buildPlanets(ChartSpec spec)
	{
		Logger.debug("ReportElement", "Producing planets texts data");
		
		List<ReportElement> elements = new ArrayList<ReportElement>();
		Chart chart = spec.getCurrentMatrix();
		String prefix = ChartType.TRANSITS + "_";
		
		BirthInfo sbi = spec.getSecondBirthInfo();
		BirthInfo pbi = spec.getBirthInfo();
		// The date shown is derived from the second birth info.
		Date date = BirthInfo.computeUIDate(sbi).getTime();

		Set<String> ptypes = ChartMath.getPlanetTypes(spec.getType());
		List<Aspect> aspects = ChartMath.computeAspects(spec);
		
		// A single header element collects the keys of all planets
		ReportElement cel =  new ReportElement();
		cel.symbol = "<";
		cel.title = getString(R.string.Chart_HOROSCOPE);
		cel.summary = pbi.getName();
		cel.description = dateTimeFormat.format(date);
		cel.header = true;
		elements.add(cel);
		
		for (String pt : ptypes)
		{
			// valueOf throws for any name in ptypes that is not a PlanetType constant.
			PlanetType type = PlanetType.valueOf(pt);
			Planet planet = chart.getPlanet(type);
			
			String signS = planet.getSign().name();
			cel.keys.add(type.name() + "_" + signS);
			
			List<Aspect> myAspects = filterAspects(aspects, planet);
			
			for (Aspect aspect : myAspects)
			{
				String p1S = aspect.getFirst().getCode();
				String p2S = aspect.getSecond().getCode();
				
				cel.keys.add("ASPECT_" + p1S);
				cel.keys.add(prefix + p1S + "_" + p2S);
				cel.keys.add(prefix + p1S + "_" + p2S + "_" + aspect.getType().name());
			
				// The house key is added only when the second side of the aspect is a planet,
				// using that planet's house.
				if (aspect.getSecond() instanceof Planet)
				{
					int hn = ((Planet) aspect.getSecond()).getHouseNumber();
					cel.keys.add(prefix + p1S + "_" + p2S + "_HOUSE" + hn);
				}
			}
		}
		
		loadInterpretations(elements);
		
		Collections.sort(elements);
		
		return elements;
	}
	
	/**
	 * Loads texts in two passes: the first pass keys each element by its set name and takes the
	 * first line of the text as the title, and the second pass reloads the interpretation by set
	 * type and computed number.
	 */
	public static List<ReportElement> buildNumerology(ChartSpec spec)
	{
		Logger.debug("ReportElement", "Producing numerology data");
		
		ResourceLookup lookup = ResourceLookup.of();
		List<ReportElement> elements = new ArrayList<ReportElement>();
		
		for (String set : Numerology.getSets())
		{
			ReportElement el = new ReportElement();
			// The symbol is the computed number, and it becomes part of the second-pass key.
			el.symbol = Numerology.compute(set, spec.getBirthInfo());
			el.summary = String.format(lookup.translate("calculated_from"), Numerology.getSource(set, spec.getBirthInfo()));
			el.keys.add(set);
			// description briefly holds the set name so the second pass can derive the type.
			el.description = set;
			elements.add(el);
		}
		
		loadInterpretations(elements);
		
		// The first line of the loaded text becomes the title; texts are then reloaded by number
		for (ReportElement el : elements)
		{
			// Sets whose names start with "name" share the "name-vibration" type; for a set S with
			// symbol 7 the new key is "S-7".
			String type = el.description.startsWith("name") ? "name-vibration" : el.description;
			el.title = el.interpretation.split("\n")[0];
			// replace removes every occurrence of the title text, not just the first line; with no
			// text found, title and description both become empty.
			el.description = el.interpretation.replace(el.title, "").trim();
			el.keys.clear();
			el.keys.add(type + "-" + el.symbol);
		}
		
		// Overwrites interpretation with the text found under the numbered key.
		loadInterpretations(elements);
		
		return elements;
	}
	
	/**
	 * For each phase in the map's iteration order, finds the moon's sign at that phase time and
	 * writes one line: the generic form when ppName is empty, otherwise the personal form naming
	 * the person, then the formatted time.
	 */
	private static String formatMoonPositions(ChartSpec spec, final Map<Phase, Long> phases, String ppName)
	{
		StringBuilder description = new StringBuilder();
		
		for (Phase moonPhase : phases.keySet())
		{
			long mphase = phases.get(moonPhase);
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(mphase);
			// setGMTDate is called on a new BirthInfo built from the spec's, not on the spec's
			// object itself.
			BirthInfo mpbi = new BirthInfo(spec.getBirthInfo());
			mpbi.setGMTDate(date);
			Planet mphaseMoon = ChartMath.computePlanet(mpbi, PlanetType.MOON);
			ZodiacSign mphaseSign = mphaseMoon.getSign();
			
			if (description.length() > 0) description.append("\n");
			description.append(ppName.equals("") ? String.format(getString(R.string.planet_in_sign), ResourceLookup.of().translate(moonPhase.name()) + ppName, ResourceLookup.of().translate(mphaseSign.name())) : String.format(getString(R.string.personal_moon_in_sign), ppName, ResourceLookup.of().translate(moonPhase.name()), ResourceLookup.of().translate(mphaseSign.name()))).append(" ").append(dateTimeFormat.format(new Date(mphase)));
		}
		
		return description.toString();
	}

	/**
	 * Asks for two entry names per key, English and the device language, in a single archive read.
	 * For each key it takes the local text if present, otherwise the English one, and joins the
	 * found texts with blank lines. Keys with neither text add nothing.
	 */
	private static void loadInterpretations(List<ReportElement> elements)
	{
		if (database == null)
		{
			try
			{
				database = new InterpretationDatabase("astrology", "astro-database-4.bin");
			}
			catch (Exception e)
			{
				Logger.error("ReportElement", "Could not load interpretation files.", e);
			}
		}
		
		// Without a database, interpretation keeps its empty default.
		if (database == null) return;
		
		// When the device language is English, both names requested per key are identical.
		String country = Locale.getDefault().getLanguage().toLowerCase();
		List<String> keys = new ArrayList<String>();
		
		for (ReportElement element : elements)
		{
			for (String key : element.keys)
			{
				keys.add(key + ".en" + ".txt");
				keys.add(key + "." + country + ".txt");
			}
		}

		// Entries missing from the archive are read as null below and skipped.
		Map<String, byte[]> data = ArchiveReader.readEntries(database.getArchive(), keys.toArray(new String[0]));
		
		// Texts in the device language win over the English ones
		for (ReportElement element : elements)
		{
			StringBuilder sb = new StringBuilder();
			
			for (String key : element.keys)
			{
				byte[] interp = data.get(key + "." + country + ".txt");
				if (interp == null) interp = data.get(key + ".en" + ".txt");
				// The bytes are decoded with the platform default charset and trimmed before
				// joining.
				if (interp != null) sb.append(sb.length() == 0 ? "" : "\n\n").append(new String(interp).trim());
			}
			
			element.interpretation = sb.toString();
		}
	}
	
	/**
	 * Keeps, in their original order, the aspects whose first or second point equals the given
	 * point under equals.
	 */
	private static List<Aspect> filterAspects(List<Aspect> aspects, Point point)
	{
		List<Aspect> aspectsR = new ArrayList<Aspect>();
		
		for (Aspect aspect : aspects)
		{
			if (!aspect.getFirst().equals(point) && !aspect.getSecond().equals(point)) continue;
			
			aspectsR.add(aspect);
		}
		
		return aspectsR;
	}

	private static int dignityLevel(Planet planet) 
	{
		final Planet.PlanetType pType = planet.getType();
		final ZodiacSign sign = planet.getSign();
		
		// Checked in this order, so a sign present in two lists gets the first match's code.
		if (pType.domicileSigns.contains(sign)) return 1;
		if (pType.exaltationSigns.contains(sign)) return 3;
		if (pType.detrimentSigns.contains(sign)) return 2;
		if (pType.fallSigns.contains(sign)) return 4;
		
		return 0;
	}

	/**
	 * Resolves a string resource id through the shared ResourceLookup.
	 */
	private static String getString(int id)
	{
		return ResourceLookup.of().getString(id);
	}

}
