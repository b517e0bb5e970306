/*
 * Declares a static helper that takes a content directory and an archive file, and closes its
 * ZipFile only when one was opened.
 */
package info.alvorio.mms.assetmanager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipFile;

public class AssetUtil {
    public static void installArchive(File contentDir, File archive) throws IOException {
        ZipFile zipFile = null;
        try {
            
        } finally {
            if(zipFile != null) {
                zipFile.close();
            }
        }
    }
}
