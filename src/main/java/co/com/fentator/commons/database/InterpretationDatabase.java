/*
 * Reads a whole asset file into a byte array when constructed, using the Android asset manager
 * reached through the ResourceLookup singleton, and then hands out those bytes unchanged so that
 * ArchiveReader.readEntries can pull entries from them.
 */
package co.com.fentator.commons.database;

import co.com.fentator.commons.util.AndroidResourceLookup;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An interpretation-text archive (a zip) read once from the assets into memory.
 */
public class InterpretationDatabase {

    private final byte[] archive;

    public InterpretationDatabase(String name, String file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ResourceLookup.of() must already hold an AndroidResourceLookup. If the asset does not
        // exist, open throws an IOException, which leaves the constructor.
        try (InputStream in = ((AndroidResourceLookup) ResourceLookup.of()).getAssets().open(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        archive = out.toByteArray();
        Logger.debug("InterpretationDatabase", "Loaded " + name + " from " + file + ": " + archive.length + " bytes");
    }

    /**
     * The archive's bytes, for ArchiveReader.readEntries.
     */
    public byte[] getArchive() {
        return archive;
    }
}
