/*
 * Static file helpers: one opens a read-only descriptor, one renames with retries, and one deletes
 * by first renaming the file to a unique name and then deleting that name.
 */
package info.alvorio.mms.assetmanager;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Logger;

public class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

    public static ParcelFileDescriptor openParcelFileDescriptor(File f) throws FileNotFoundException {
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public static void renameFile(File srcFile, File renamedFile) {
        try {

            // retries the rename up to 10 times, waiting 100 ms between attempts
            for (int i = 0; i < 10; i++) {
                if (srcFile.exists() == false) {
                    throw new IOException("file " + srcFile.getPath() + "is not exists.");
                }
                // The return value of renameTo is ignored and success is judged by the target
                // existing, so a target that already exists ends the loop at once.
                srcFile.renameTo(renamedFile);
                if (renamedFile.exists() == true) {
                    break;
                }
                logger.warning("rename failed. " + srcFile.getPath());
                Thread.sleep(100);
            }

        } catch (Exception exception) {
            // Any failure, including a missing source or an interrupted sleep, is rethrown as an
            // unchecked RuntimeException.
            throw new RuntimeException("renameFile error " + srcFile.getPath(), exception);
        }
    }

    public static void deleteFile(File f) {
        if (f.exists()) {
            // The new name appends the System.currentTimeMillis digits to the full path, so the
            // file leaves its old name before delete runs.
            File renamedFile = new File(f.getAbsolutePath() + System.currentTimeMillis());
            FileUtils.renameFile(f, renamedFile);
            renamedFile.delete();
        }
    }
}
