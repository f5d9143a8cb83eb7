/*
 * Builds a copy-protected A4 PDF report for a chart and returns it as bytes. createPdf opens one
 * iText Document over an in-memory stream and adds the cover first: document metadata, then a
 * birth-info paragraph. It then adds sections chosen by chart type. Each section method appends to
 * that same open document, so they only work between open() and close(). Pictures come from the
 * two drawer fields, which get setChart before each draw. Text blocks pass through wrapText, which
 * breaks lines greedily at word boundaries.
 */
package com.fentator.myastros_free.model.chart;

import android.graphics.Bitmap;

import com.lowagie.text.Anchor;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;
import com.fentator.myastros_free.AppInfo;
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

public class PdfExporter {

	/**
	 * In these shared fonts, style 1 is bold and 0 is normal, and sizes are in points.
	 */
	private static Font titleFont = new Font(Font.HELVETICA, 20, 1);
	private static Font headingFont = new Font(Font.HELVETICA, 18, 1);
	private static Font subheadingFont = new Font(Font.HELVETICA, 14, 1);
	private static Font bodyFont = new Font(Font.HELVETICA, 14, 0);
	private static Font captionFont = new Font(Font.HELVETICA, 12, 0);
	private static Font footnoteFont = new Font(Font.HELVETICA, 10, 0);
	
	/**
	 * The drawers are reused across sections; each page method calls setChart before draw, so a
	 * synastry export redraws with the swapped spec.
	 */
	private ChartDrawer chartDrawer = new ChartDrawer();
	private EnergiesDrawer energiesDrawer = new EnergiesDrawer();
	
	/**
	 * Numerology gets one list of entries. Every other type gets the chart picture, aspect
	 * details, energies picture and sorted elements. A DocumentException is logged and rethrown
	 * unchecked. The bytes are read only after pdfDoc.close().
	 */
	public byte[] createPdf(ChartType chartType, BirthInfo info, BirthInfo secondInfo) {
		ChartSpec spec = ChartSpec.create(chartType, info, secondInfo);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Document pdfDoc = new Document(PageSize.A4);
		try {
			PdfWriter writer = PdfWriter.getInstance(pdfDoc, stream);
			// Sets 128-bit standard encryption with no passwords supplied and permissions set to
			// every bit except ALLOW_COPY, so readers are asked to block copying; iText requires
			// this before pdfDoc.open().
			writer.setEncryption(null, null, ~PdfWriter.ALLOW_COPY, PdfWriter.STANDARD_ENCRYPTION_128);
			pdfDoc.open();
			addHeader(pdfDoc, spec);
			addBirthInfo(pdfDoc, spec);
			if (spec.getType() == ChartType.NUMEROLOGY) {
				addNumerologyPage(writer, pdfDoc, spec);
			} else {
				addChartPage(writer, pdfDoc, spec);
				addDetailsPage(writer, pdfDoc, spec);
				addEnergiesPage(writer, pdfDoc, spec);
				addSortedDetailsPage(writer, pdfDoc, spec);
				
				// Synastry repeats the same four sections with secondInfo as the main person and info
				// as the second.
				if (spec.getType() == ChartType.SYNASTRY) {
					ChartSpec swappedSpec = ChartSpec.create(chartType, secondInfo, info);
					addChartPage(writer, pdfDoc, swappedSpec);
					addDetailsPage(writer, pdfDoc, swappedSpec);
					addEnergiesPage(writer, pdfDoc, swappedSpec);
					addSortedDetailsPage(writer, pdfDoc, swappedSpec);
					
				}
			}

			pdfDoc.close();
		} catch (DocumentException e) {
			Logger.e("PDFExporter", "Error generating pdf");
			throw new RuntimeException(e);
		}
		return stream.toByteArray();
	}
	
	private void addImage(Document pdfDoc, Bitmap bitmap, float factor) {
		ByteArrayOutputStream bst = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 95 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 95, bst);
		byte[] bytes = bst.toByteArray();
		try {
			float basePageWidth = pdfDoc.getPageSize().getWidth();
			Image image = Image.getInstance(bytes);
			// Scales the bitmap to a fraction of the page width; e.g. factor 0.90 on A4 (595 pt)
			// with a 1500 px bitmap gives 0.90 * 595 / 1500 * 100 = 35.7 percent, about 535 pt
			// wide.
			float percentWidth = factor * basePageWidth / bitmap.getWidth() * 100;

			image.scalePercent(percentWidth);
			
	        image.setAlignment(Image.ALIGN_CENTER);

			pdfDoc.add(image);
		} catch (Exception e) {
			Logger.e("PDFExporter", "Error adding image");
		}
	}

	/**
	 * Passes the chart type, name, location and app details to the document.
	 * @param pdfDoc PDF document being built
	 * @param spec chart being exported
	 */
	private void addHeader(Document pdfDoc, ChartSpec spec) {
		ResourceLookup lookup = ResourceLookup.of();
		
		pdfDoc.addTitle(AppInfo.getChartName(spec.getType()));
		pdfDoc.addSubject(spec.getBirthInfo().getName());
		if (spec.getBirthInfo().getCity() != null) {
			pdfDoc.addKeywords(spec.getBirthInfo().getCity().getName());
		}
		pdfDoc.addAuthor(lookup.getAppName());
		pdfDoc.addCreator(lookup.getString("rate_me_email_to"));
	}
	
	/**
	 * Each blank line is its own justified paragraph holding a single space in bodyFont, so the
	 * gap height follows that font's leading.
	 */
	private void addBlankLines(Paragraph para, int count) {
		for (int i=0; i<count; i++) {
			addLine(para, " ", bodyFont);
		}
	}
	
	/**
	 * Nesting a paragraph inside para makes each call start on a new line in its own font.
	 */
	private void addLine(Paragraph para, String text, Font font) {
		Paragraph chunk = new Paragraph(text, font);
		chunk.setAlignment(Element.ALIGN_JUSTIFIED);
		para.add(chunk);
	}
	
	private void addBirthInfo(Document pdfDoc, ChartSpec spec) throws DocumentException {
		ResourceLookup lookup = ResourceLookup.of();
		Paragraph para = new Paragraph();
		addBlankLines(para, 1);
		addLine(para, spec.getBirthInfo().getName(), titleFont);
		addBlankLines(para, 1);
		Calendar date = Calendar.getInstance();
		// Copies the time into a fresh Calendar so the offset below does not change the stored GMT
		// date.
		date.setTimeInMillis(spec.getBirthInfo().getGMTDate().getTimeInMillis());
		// Convert to location time
		if (spec.getBirthInfo().getCity() != null) {
			// The city's GMT offset is in hours and becomes whole minutes; e.g. -5 adds -300
			// minutes and 5.5 adds 330.
			date.add(Calendar.MINUTE, (int) (spec.getBirthInfo().getCity().getGmt() * 60));
		}
		addLine(para, ReportElement.dateTimeFormat.format(date.getTime()), bodyFont);
		if (spec.getBirthInfo().getCity() != null) {
			addBlankLines(para, 1);
			addLine(para, spec.getBirthInfo().getCity().getName(), bodyFont);			
		}

		addBlankLines(para, 2);
		addLine(para, AppInfo.getChartName(spec.getType()), headingFont);
		
		// Only these types show a second person or moment. Its date comes from
		// BirthInfo.computeUIDate instead of the manual offset above, and getSecondBirthInfo()
		// must be non-null for them.
		if (spec.getType() == ChartType.TRANSITS || spec.getType() == ChartType.MOON_RETURN || spec.getType() == ChartType.NATAL_SOLAR_RETURN || spec.getType() == ChartType.SOLAR_RETURN || spec.getType() == ChartType.SECONDARY_PROGRESSIONS || spec.getType() == ChartType.SATURN || spec.getType() == ChartType.SYNASTRY) {

			if (spec.getType() == ChartType.SYNASTRY) {
				addBlankLines(para, 1);
				addLine(para, spec.getSecondBirthInfo().getName(), titleFont);				
			}
			Calendar secondDate = BirthInfo.computeUIDate(spec.getSecondBirthInfo());
			addBlankLines(para, 1);
			addLine(para, ReportElement.dateTimeFormat.format(secondDate.getTime()), bodyFont);
			
			if (spec.getSecondBirthInfo().getCity() != null) {
				addBlankLines(para, 1);
				addLine(para, spec.getSecondBirthInfo().getCity().getName(), bodyFont);
			}

		}
		
		// Every type except numerology also shows the label whose key ReportStrings supplies.
		if (spec.getType() != ChartType.NUMEROLOGY) {
			addBlankLines(para, 2);
			addLine(para, ResourceLookup.of().getString(ReportStrings.getInstance().getLabelKey()), subheadingFont);			
		}

		addBlankLines(para, 6);
		addLine(para, lookup.getAppName(), subheadingFont);
		addBlankLines(para, 1);
		addLine(para, lookup.getAppSubtitle(), captionFont);
		
		addBlankLines(para, 2);
		Phrase downloadChunk = new Phrase();
		String downLink = lookup.getString("download_speechy");
		String downText = lookup.getString("download_speechy_rationale");
		Anchor downUrl = new Anchor(downLink);
		downUrl.setReference(lookup.getString("download_speechy_url"));
		downloadChunk.add(downUrl);

		// The wrap width is cut by the link text's length; e.g. a 20-character link leaves
		// rationale lines of at most 92 characters.
		downloadChunk.add(wrapText(" " + downText, 112 - downLink.length()));
		
		// The cover paragraph goes in first, so the download link and its rationale follow it.
		pdfDoc.add(para);
		pdfDoc.add(downloadChunk);
	}

	/**
	 * Adds a chart picture to the document.
	 * @param pdfDoc PDF document being built
	 * @throws DocumentException if something goes wrong
	 */
	private void addChartPage(PdfWriter writer, Document pdfDoc, ChartSpec spec) throws DocumentException {
		pdfDoc.newPage();
		Paragraph para = new Paragraph();
		addLine(para, AppInfo.getChartName(spec.getType()) + " - " + spec.getBirthInfo().getName(), titleFont);
		pdfDoc.add(para);
		
		chartDrawer.setChart(spec);
		// The picture is drawn at 1500x1500 with padding 10, then scaled by addImage to 90 percent
		// of the page width.
		Bitmap bitmap = (Bitmap) chartDrawer.draw(1500, 1500, 10);

		addImage(pdfDoc, bitmap, 0.90f);
	}

	/**
	 * Adds a page to the document, including details for each aspect.
	 * @param pdfDoc PDF document being built
	 * @throws DocumentException if something goes wrong
	 */
	private void addDetailsPage(PdfWriter writer, Document pdfDoc, ChartSpec spec) throws DocumentException {
		pdfDoc.newPage();
		Paragraph para = new Paragraph();

		List<ReportElement> elements = ReportElement.buildAspects(spec);
		
		// Every aspect becomes a bold title, a summary and a small-print interpretation, each
		// wrapped at 112 characters and separated by blank lines.
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addLine(para, wrapText(elem.summary, 112), subheadingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.add(para);
	}
	
	/**
	 * Adds the energies picture to the document.
	 * @param pdfDoc PDF document being built
	 * @throws DocumentException if something goes wrong
	 */
	private void addEnergiesPage(PdfWriter writer, Document pdfDoc, ChartSpec spec) throws DocumentException {
		pdfDoc.newPage();
		Paragraph para = new Paragraph();
		addLine(para, ResourceLookup.of().getString("type_energies"), titleFont);
		pdfDoc.add(para);

		energiesDrawer.setChart(spec);
		Bitmap bitmap = (Bitmap) energiesDrawer.draw(1500, 1500, 10);

		// A factor of 0.75 makes the energies picture narrower than the chart picture: about 446
		// of 595 points on A4.
		addImage(pdfDoc, bitmap, 0.75f);
	}
	
	/**
	 * Adds the sorted details of each chart element to the document.
	 * @param pdfDoc PDF document being built
	 * @throws DocumentException if something goes wrong
	 */
	private void addSortedDetailsPage(PdfWriter writer, Document pdfDoc, ChartSpec spec) throws DocumentException {
		// There is no newPage here, so the sorted list runs on directly after the energies
		// picture.
		Paragraph para = new Paragraph();

		List<ReportElement> elements =  ReportElement.buildElements(spec);
		// Sorts the returned list in place by ReportElement's natural order.
		Collections.sort(elements);
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addLine(para, wrapText(elem.summary, 112), subheadingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.add(para);
	}
	
	/**
	 * Each numerology entry shows its title, description, symbol, summary and interpretation; only
	 * the symbol is left unwrapped.
	 */
	private void addNumerologyPage(PdfWriter writer, Document pdfDoc, ChartSpec spec) throws DocumentException {
		pdfDoc.newPage();
		Paragraph para = new Paragraph();

		List<ReportElement> elements = ReportElement.buildNumerology(spec);
		
		for (ReportElement elem : elements) {
			addBlankLines(para, 2);
			addLine(para, wrapText(elem.title, 112), headingFont);
			addBlankLines(para, 1);
			addLine(para, wrapText(elem.description, 112), footnoteFont);
			addBlankLines(para, 1);
			addLine(para, elem.symbol, headingFont);
			addLine(para, wrapText(elem.summary, 112), footnoteFont);
			addLine(para, wrapText(elem.interpretation, 112), footnoteFont);
		}
		pdfDoc.add(para);
	}
	
	public static String wrapText(String s, int length) {
		StringBuilder sb = new StringBuilder();
        // Pattern.quote makes the newline a literal separator. split drops trailing empty strings
        // but keeps inner ones, so "a\n\nb" yields "a", "" and "b" and wraps to "a\n\nb\n".
        String[] lines = s.split(Pattern.quote("\n"));
        for (String singleLine : lines) {
            sb.append(wrapLine(singleLine, length));
        }
		return sb.toString();
	}
	
	private static String wrapLine(String line, int charCount) {
		// An empty line still yields one newline, which keeps blank lines between paragraphs.
		if(line.length() == 0) {
			return "\n";
		}
		// A line that already fits is returned unchanged apart from the added newline.
		if(line.length() <= charCount) {
			return line + "\n";
		}
		String[] words = line.split(" ");
		StringBuilder sb = new StringBuilder();
		StringBuilder sb_line = new StringBuilder();
		for(String word : words) {
			// Greedy fill: every word is stored with a trailing space. E.g. charCount 10 and "aaaa
			// bbbb cc" gives "aaaa bbbb " (10 chars) and then "cc ". A word longer than charCount
			// is not split and sits whole on its own line.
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
