/*
 * Shows the selected readme in the activity's WebView. Position 0 shows the HTML description when
 * one is set, and any other choice reads the zip entry named by the spinner item. That entry is
 * read twice: once to guess its text encoding and once to decode it with that encoding.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ReadmeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ReadmeActivity activity;
    final ArrayAdapter adapter;

    ReadmeSpinnerListener(ReadmeActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // With no description set, position 0 falls through and is treated as an entry name like
        // any other item.
        if (pos == 0 && activity.description != null) {
            activity.webView.loadDataWithBaseURL(null, activity.description, "text/html", "utf-8", null);
        } else {
            String name = (String) adapter.getItem(pos);
            org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry = activity.archive.getEntry(name);
            try {
                byte[] buf = new byte[4096];
                InputStream is = activity.archive.getInputStream(entry);

                // Detect the text encoding from the first bytes of the entry.
                org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
                int len;

                // Feeding stops as soon as the detector reports it is done, so often only the
                // start of the entry is scanned; ISO-8859-1 is used when nothing is detected.
                while ((len = is.read(buf)) > 0) {
                    if (detector.isDone()) {
                        break;
                    }
                    detector.handleData(buf, 0, len);
                }

                detector.dataEnd();
                String encoding = detector.getDetectedCharset();
                if (encoding == null) {
                    encoding = "ISO-8859-1";
                }
                is.close();

                is = activity.archive.getInputStream(entry);
                // The first stream was consumed by detection, so it is closed and a fresh one is
                // opened to decode from the start.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuilder result = new StringBuilder();
                String line = null;
                // readLine drops line endings and each line is rejoined with "\n", so CRLF text
                // comes out with plain newlines and always ends in one.
                while ((line = br.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                br.close();
                activity.webView.loadDataWithBaseURL(null, result.toString(), "text/plain", "utf-8", null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
