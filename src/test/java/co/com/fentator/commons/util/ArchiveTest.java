package co.com.fentator.commons.util;

import co.com.fentator.commons.database.InterpretationDatabase;
import co.com.fentator.commons.utils.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsOnlyTheNamedEntriesOfTheArchive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"SUN.en.txt", "MOON.en.txt", "SUN.es.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("text of " + name).getBytes("UTF-8"));
            }
        }
        Map<String, byte[]> read = ArchiveReader.readEntries(bytes.toByteArray(), new String[] {"SUN.es.txt", "SUN.en.txt", "MARS.en.txt"});

        assertEquals(2, read.size());
        assertEquals("text of SUN.es.txt", new String(read.get("SUN.es.txt"), "UTF-8"));
        assertEquals("text of SUN.en.txt", new String(read.get("SUN.en.txt"), "UTF-8"));
    }

    @Test
    public void databaseHoldsTheWholeAssetInMemory() throws Exception {
        // The app's start-up installed the resource lookup that the database reads through.
        byte[] asset = Files.readAllBytes(new File("src/main/assets/astro-database-4.bin").toPath());

        assertArrayEquals(asset, new InterpretationDatabase("astrology", "astro-database-4.bin").getArchive());
    }

    @Test
    public void fileWriteCreatesTheFolder() throws Exception {
        File file = new File(folder.getRoot(), "exports/a/chart.pdf");
        FileUtils.write(file.getPath(), new byte[] {1, 2, 3});

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
}
