package drabevio.support;

import android.os.Environment;

import java.io.File;

public class StorageDirs {

    /**
     * The app's log folder on external storage, made when missing; null when it can't be made.
     */
    public static File logDirectory(String appName) {
        File dir = new File(Environment.getExternalStorageDirectory(), appName + File.separator + "logs");
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
