package co.com.fentator.commons.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The app's folder on external storage, named after the app.
     */
    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator + ResourceLookup.of().getAppName();
    }
}
