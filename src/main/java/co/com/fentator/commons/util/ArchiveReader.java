package co.com.fentator.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveReader {

    /**
     * Reads the named entries of a zip archive in one pass. Names not in the archive are absent
     * from the result; a damaged archive is logged and gives the entries read before the damage.
     */
    public static Map<String, byte[]> readEntries(byte[] archive, String[] names) {
        Set<String> wanted = new HashSet<>(Arrays.asList(names));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!wanted.contains(entry.getName())) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        } catch (IOException e) {
            Logger.error("ArchiveReader", "Error reading archive", e);
        }
        return entries;
    }
}
