/*
 * Opens a file as a read-only ParcelFileDescriptor, the Android type for passing an open file
 * between processes.
 */
package info.alvorio.mms.assetmanager;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtil {

    /**
     * Throws FileNotFoundException when the file cannot be opened for reading.
     */
    public static ParcelFileDescriptor openFile(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
