/*
 * Exports natal, synastry and numerology PDFs through PdfExporter and reads them back with iText's
 * PdfReader to check the pages, the extracted text and the embedded images. read collects every
 * page's text and counts its RGB image objects. It returns an Object array holding the text, the
 * image count and the page count, and the tests cast each one back. setUp runs the startup
 * initializer before each export.
 */
package com.fentator.myastros_free.model.chart;

import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;
import co.com.fentator.commons.util.ResourceLookup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The export behind the purchase: the PDF opens and holds the pictures and texts of its type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExporterTest {

  /**
   * Two fixed births from ChartDrawerTest.person; the second one is used only by the synastry
   * export.
   */
  private final BirthInfo ana = ChartDrawerTest.person("Ana Gomez", 1985, 6, 15, 17);
  private final BirthInfo luis = ChartDrawerTest.person("Luis Perez", 1990, 2, 3, 8);

  @Before
  public void setUp() {
    new DefaultStartupInitializer(RuntimeEnvironment.getApplication()).initialize();
  }

  /** The whole text, the number of pictures and of pages of the PDF. */
  private Object[] read(byte[] pdf) throws Exception {
    PdfReader reader = new PdfReader(pdf);
    // Every export is expected to be encrypted, yet the reader still opens it here without a
    // password.
    assertTrue(reader.isEncrypted());
    StringBuilder text = new StringBuilder();
    int images = 0;
    // PDF pages are numbered from 1, so the loop runs from 1 to getNumberOfPages() inclusive.
    for (int i = 1; i <= reader.getNumberOfPages(); i++) {
      text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
      // A page with no XObject dictionary gives null and adds no images.
      PdfDictionary xobjects = reader.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
      // A picture is an RGB image; its transparency is a second, grey one.
      for (Object key : xobjects == null ? new Object[0] : xobjects.getKeys().toArray()) {
        images += PdfName.DEVICERGB.equals(xobjects.getAsStream((PdfName) key).get(PdfName.COLORSPACE)) ? 1 : 0;
      }
    }
    return new Object[] {text.toString(), images, reader.getNumberOfPages()};
  }

  @Test
  public void natalPdfHoldsCoverWheelEnergiesAndTexts() throws Exception {
    // The Sun of this birth is in Gemini; its report text names both.
    Object[] pdf = read(new PdfExporter().createPdf(ChartType.NATAL, ana, null));
    String text = (String) pdf[0];
    // One person's natal export holds two pictures; the synastry export below doubles this to
    // four.
    assertEquals(2, pdf[1]);
    assertTrue((Integer) pdf[2] >= 4);
    // SUN and GEMINI are translated through ResourceLookup, so the expected words follow the
    // active language.
    for (String s : new String[] {"Ana Gomez", "Bogota", "Natal chart - Ana Gomez", "Astrological report",
        "Energies", "My Astros", ResourceLookup.of().translate("SUN"), ResourceLookup.of().translate("GEMINI")}) {
      assertTrue(s, text.contains(s));
    }
  }

  @Test
  public void synastryPdfRepeatsTheSectionsForTheSecondPerson() throws Exception {
    Object[] pdf = read(new PdfExporter().createPdf(ChartType.SYNASTRY, ana, luis));
    String text = (String) pdf[0];
    assertEquals(4, pdf[1]);
    assertTrue(text.contains("Luis Perez"));
    assertTrue(text.contains("Synastry - Ana Gomez"));
    assertTrue(text.contains("Synastry - Luis Perez"));
  }

  @Test
  public void numerologyPdfHasNoPictures() throws Exception {
    Object[] pdf = read(new PdfExporter().createPdf(ChartType.NUMEROLOGY, ana, null));
    String text = (String) pdf[0];
    // A numerology export has no RGB pictures and no astrological report section.
    assertEquals(0, pdf[1]);
    assertTrue(text.contains("Numerology"));
    assertTrue(!text.contains("Astrological report"));
  }
}
