package com.fentator.myastros_free.model.chart;

import android.graphics.Bitmap;

import com.a.b.ai;
import com.a.b.aj;
import com.a.b.ak;
import com.a.b.f.dw;
import com.a.b.k;
import com.a.b.l;
import com.a.b.m;
import com.a.b.p;
import com.a.b.s;
import com.fentator.myastros_free.ChartTypeNames;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a PDF in memory for one chart request. The drawer fields keep whatever spec was last set,
 * so calls on one instance must not overlap.
 */
public class PdfExporter {

	/**
	 * These are static, so every exporter and every document it builds share the same font
	 * objects.
	 */
	private static p titleFont = new p(p.a_2.HELVETICA, 20, 1);
	private static p headingFont = new p(p.a_2.HELVETICA, 18, 1);
	private static p subheadingFont = new p(p.a_2.HELVETICA, 14, 1);
	private static p bodyFont = new p(p.a_2.HELVETICA, 14, 0);
	private static p captionFont = new p(p.a_2.HELVETICA, 12, 0);
	private static p footnoteFont = new p(p.a_2.HELVETICA, 10, 0);
	
	private ChartDrawer chartDrawer = new ChartDrawer();
	private EnergiesDrawer energiesDrawer = new EnergiesDrawer();
	
	/**
	 * Numerology gets one list of entries. Every other type gets the chart picture, aspect
	 * details, energies picture and sorted elements. An l failure is logged and rethrown
	 * unchecked. The bytes are read only after pdfDoc.close().
	 */
	public byte[] createPdf(ChartType chartType, BirthInfo info, BirthInfo info2) {
		ChartSpec spec = ChartSpec.create(chartType, info, info2);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		k pdfDoc = new k(ai.aBL);
		try {
			dw writer = dw.a(pdfDoc, stream);
			writer.a(null, null, -17, 1);
			pdfDoc.open();
			addHeader(pdfDoc, spec);
			addBirthInfo(pdfDoc, spec);
			if (spec.getChartType() == ChartType.NUMEROLOGY) {
				addNumerologyPage(writer, pdfDoc, spec);
			} else {
				addChartPage(writer, pdfDoc, spec);
				addDetailsPage(writer, pdfDoc, spec);
				addEnergiesPage(writer, pdfDoc, spec);
				addSortedDetailsPage(writer, pdfDoc, spec);
				
				// Synastry repeats the same four sections with info2 as the main person and info
				// as the second.
				if (spec.getChartType() == ChartType.SYNASTRY) {
					ChartSpec spec2 = ChartSpec.create(chartType, info2, info);
					addChartPage(writer, pdfDoc, spec2);
					addDetailsPage(writer, pdfDoc, spec2);
					addEnergiesPage(writer, pdfDoc, spec2);
					addSortedDetailsPage(writer, pdfDoc, spec2);
					
				}
			}

			pdfDoc.close();
		} catch (l e) {
			Logger.e("PDFExporter", "Error generating pdf");
			throw new RuntimeException(e);
		}
		return stream.toByteArray();
	}
	
	/**
	 * Encodes the bitmap as PNG and places it. Any exception is only logged, so the page keeps its
	 * title but has no picture.
	 */
	private void addImage(k pdfDoc, Bitmap bitmap, float factor) {
		ByteArrayOutputStream bst = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 95, bst);
		byte[] bytes = bst.toByteArray();
		try {
			float basePageWidth = pdfDoc.sD().getWidth();
			s image = s.f(bytes);
			// This is the factor times the page width, as a percentage of the bitmap's pixel
			// width. Factor 0.9, page width 600 and a 1500 px bitmap give 0.9 * 600 / 1500 * 100 =
			// 36.
			float percentWidth = factor * basePageWidth / bitmap.getWidth() * 100;

			image.G(percentWidth);
			
	        image.q((basePageWidth - image.sX()) / 2, image.sW());

			pdfDoc.a((m) image);
		} catch (Exception e) {
			Logger.e("PDFExporter", "Error adding image");
		}
	}

	/**
	 * Passes the chart type, name, location and app details to the document.
	 * @param pdfDoc PDF document being built
	 * @param spec chart being exported
	 */
	private void addHeader(k pdfDoc, ChartSpec spec) {
		ResourceLookup lookup = ResourceLookup.of();
		
		pdfDoc.bj(ChartTypeNames.getName(spec.getChartType()));
		pdfDoc.bk(spec.getBirthInfo().getName());
		if (spec.getBirthInfo().getCity() != null) {
			pdfDoc.bl(spec.getBirthInfo().getCity().getName());
		}
		pdfDoc.bm(lookup.getAppName());
		pdfDoc.bn(lookup.getString("rate_me_email_to"));
	}
	
	/**
	 * Each blank line is a single space in bodyFont, whatever font the neighbouring lines use.
	 */
	private void addBlankLines(aj para, int count) {
		for (int i=0; i<count; i++) {
			addLine(para, " ", bodyFont);
		}
	}
	
	private void addLine(aj para, String text, p font) {
		aj chunk = new aj(text, font);
		chunk.dS(3);
		para.a(chunk);
	}
	
	private void addBirthInfo(k pdfDoc, ChartSpec spec) throws l {
		ResourceLookup lookup = ResourceLookup.of();
		aj para = new aj();
		addBlankLines(para, 1);
		addLine(para, spec.getBirthInfo().getName(), titleFont);
		addBlankLines(para, 1);
		Calendar date = Calendar.getInstance();
		// A fresh Calendar is used so the offset added below leaves the stored GMT date unchanged.
		date.setTimeInMillis(spec.getBirthInfo().getGMTDate().getTimeInMillis());
		// Convert to location time
		if (spec.getBirthInfo().getCity() != null) {
			// The offset in hours becomes minutes, so -5.5 gives -330. The int cast drops
			// fractions of a minute. Without a city, the GMT time is printed.
			date.add(Calendar.MINUTE, (int) (spec.getBirthInfo().getCity().getGmt() * 60));
		}
		addLine(para, ReportElement.dateTimeFormat.format(date.getTime()), bodyFont);
		if (spec.getBirthInfo().getCity() != null) {
			addBlankLines(para, 1);
			addLine(para, spec.getBirthInfo().getCity().getName(), bodyFont);			
		}

		addBlankLines(para, 2);
		addLine(para, ChartTypeNames.getName(spec.getChartType()), headingFont);
		
		// These types dereference getSecondBirthInfo(), so the spec must carry a second birth info
		// for them.
		if (spec.getChartType() == ChartType.TRANSITS || spec.getChartType() == ChartType.MOON_RETURN || spec.getChartType() == ChartType.NATAL_SOLAR_RETURN || spec.getChartType() == ChartType.SOLAR_RETURN || spec.getChartType() == ChartType.SECONDARY_PROGRESSIONS || spec.getChartType() == ChartType.SATURN || spec.getChartType() == ChartType.SYNASTRY) {

			if (spec.getChartType() == ChartType.SYNASTRY) {
				addBlankLines(para, 1);
				addLine(para, spec.getSecondBirthInfo().getName(), titleFont);				
			}
			// The second date goes through BirthInfo.computeUIDate instead of the city-offset
			// arithmetic used above.
			Calendar udt = BirthInfo.computeUIDate(spec.getSecondBirthInfo());
			addBlankLines(para, 1);
			addLine(para, ReportElement.dateTimeFormat.format(udt.getTime()), bodyFont);
			
			if (spec.getSecondBirthInfo().getCity() != null) {
				addBlankLines(para, 1);
				addLine(para, spec.getSecondBirthInfo().getCity().getName(), bodyFont);
			}

		}
		
		if (spec.getChartType() != ChartType.NUMEROLOGY) {
			addBlankLines(para, 2);
			addLine(para, ResourceLookup.of().getString(ReportStrings.getInstance().getLabelKey()), subheadingFont);			
		}

		addBlankLines(para, 6);
		addLine(para, lookup.getAppName(), subheadingFont);
		addBlankLines(para, 1);
		addLine(para, lookup.getAppSubtitle(), captionFont);
		
		addBlankLines(para, 2);
		ak downloadChunk = new ak();
		String downLink = lookup.getString("download_speechy");
		String downText = lookup.getString("download_speechy_rationale");
		com.a.b.h downUrl = new com.a.b.h(downLink);
		downUrl.bh(lookup.getString("download_speechy_url"));
		downloadChunk.a(downUrl);

		// The wrap width shrinks by the link's length, so a 40-character link leaves 72. Every
		// line of the rationale gets that width, not only the first. A link of 112 characters or
		// more makes the width zero or less, and wrapLine then puts each word on its own line.
		downloadChunk.bo(wrapText(" " + downText, 112 - downLink.length()));
		
		pdfDoc.a(para);
		pdfDoc.a(downloadChunk);
	}

	/**
	 * Adds a chart picture to the document.
	 * @param pdfDoc PDF document being built
	 * @throws l if something goes wrong
	 */
	private void addChartPage(dw writer, k pdfDoc, ChartSpec spec) throws l {
		pdfDoc.sy();
		aj para = new aj();
		addLine(para, ChartTypeNames.getName(spec.getChartType()) + " - " + spec.getBirthInfo().getName(), titleFont);
		pdfDoc.a(para);
		
		chartDrawer.setChart(spec);
		// The image is drawn at a fixed 1500 x 1500 whatever the page size. addImage derives the
		// placed size from factor 0.90.
		Bitmap bitmap = (Bitmap) chartDrawer.draw(1500, 1500, 10);

		addImage(pdfDoc, bitmap, 0.90f);
	}

	/**
	 * Adds a page to the document, including details for each aspect.
	 * @param pdfDoc PDF document being built
	 * @throws l if something goes wrong
	 */
	private void addDetailsPage(dw writer, k pdfDoc, ChartSpec spec) throws l {
		pdfDoc.sy();
		aj para = new aj();

		List<ReportElement> elements = ReportElement.buildAspects(spec);
		
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addLine(para, wrapText(elem.summary, 112), subheadingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.a(para);
	}
	
	/**
	 * Adds the energies picture to the document.
	 * @param pdfDoc PDF document being built
	 * @throws l if something goes wrong
	 */
	private void addEnergiesPage(dw writer, k pdfDoc, ChartSpec spec) throws l {
		pdfDoc.sy();
		aj para = new aj();
		addLine(para, ResourceLookup.of().getString("type_energies"), titleFont);
		pdfDoc.a(para);

		energiesDrawer.setChart(spec);
		Bitmap bitmap = (Bitmap) energiesDrawer.draw(1500, 1500, 10);

		addImage(pdfDoc, bitmap, 0.75f);
	}
	
	/**
	 * Adds the sorted details of each chart element to the document.
	 * @param pdfDoc PDF document being built
	 * @throws l if something goes wrong
	 */
	private void addSortedDetailsPage(dw writer, k pdfDoc, ChartSpec spec) throws l {
		aj para = new aj();

		List<ReportElement> elements =  ReportElement.buildElements(spec);
		// Sorts in place by ReportElement's natural order, so the list from buildElements is
		// reordered.
		Collections.sort(elements);
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addLine(para, wrapText(elem.summary, 112), subheadingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.a(para);
	}
	
	private void addNumerologyPage(dw writer, k pdfDoc, ChartSpec spec) throws l {
		pdfDoc.sy();
		aj para = new aj();

		List<ReportElement> elements = ReportElement.buildNumerology(spec);
		
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.description, 112), footnoteFont);
			addBlankLines(para, 1);
			// The symbol is the only text in this loop that is not passed through wrapText.
			addLine(para, elem.symbol, headingFont);
			addLine(para, wrapText(elem.summary, 112), footnoteFont);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.a(para);
	}
	
	/**
	 * Splits on a literal newline and wraps each piece. Every piece, blank ones included, ends
	 * with "\n". String.split drops trailing empty pieces, so "a\n\nb\n\n" gives "a\n\nb\n". A
	 * null s throws.
	 */
	public static String wrapText(String s, int length) {
		StringBuilder sb = new StringBuilder();
        String[] lines = s.split(Pattern.quote("\n"));
        for (String singleLine : lines) {
            sb.append(wrapLine(singleLine, length));
        }
		return sb.toString();
	}
	
	/**
	 * Fills lines greedily, word by word. The test counts the space appended after each word, so a
	 * packed line never exceeds charCount even with its trailing space. For example, "aaa bbb ccc"
	 * at 8 gives "aaa bbb \nccc \n". A word longer than charCount stays whole on its own line, and
	 * if the first word is too long an empty line comes before it. Consecutive spaces yield empty
	 * words that still add a space.
	 */
	private static String wrapLine(String line, int charCount) {
		if(line.length() == 0) {
			return "\n";
		}
		if(line.length() <= charCount) {
			return line + "\n";
		}
		String[] words = line.split(" ");
		StringBuilder sb = new StringBuilder();
		StringBuilder sb_line = new StringBuilder();
		for(String word : words) {
			if(sb_line.length() + 1 + word.length() <= charCount) {
				sb_line.append(word).append(" ");
			} else {
				sb.append(sb_line);
				sb.append("\n");
				sb_line = new StringBuilder();
				sb_line.append(word).append(" ");
			}
		}
		if(sb_line.length() > 0) {
			sb.append(sb_line);
		}
		sb.append("\n");
		return sb.toString();
	}
}
