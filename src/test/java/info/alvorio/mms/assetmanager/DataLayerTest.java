/*
 * Tests the storage, billing and project content providers through a ContentResolver and through
 * the ZIP screens, checking package files on disk, provider rows, extracted music and
 * notifications. Test packages are built by writeZip, as plain or key-encrypted ZIPs, and
 * writePackage places them in the product folder under "<id>.1.mmsprd". buy adds a billing row
 * carrying the extract key, and install inserts the product row that triggers installation,
 * returning null when the install is refused. mountStorage runs before each test: all tests in the
 * JVM share one external storage folder, and AsyncTasks run inline.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.billingmanager.BillingContract;
import info.alvorio.mms.billingmanager.MMSStorageContentProvider;
import info.alvorio.mms.billingmanager.StorageContract;
import info.alvorio.mms.crypt.LimitedInputStream;
import info.alvorio.mms.crypt.StringCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The data layer through its providers and screens: packages, presets, projects, ZIP installs. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Arbitrary bytes; extracted music files are compared with them byte for byte.
     */
    static final byte[] MUSIC = "not really an mp3".getBytes(StandardCharsets.UTF_8);
    MMSApplication app;
    ContentResolver resolver;

    @Before
    public void mount() throws Exception {
        app = mountStorage();
        resolver = app.getContentResolver();
    }

    /** Mounts external storage; AsyncTasks run at once. */
    static MMSApplication mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage provider keeps the product folder of the first test in a static field: every
        // test of the JVM uses that one external storage folder.
        Field dir = MMSStorageContentProvider.class.getDeclaredField("contentDir");
        dir.setAccessible(true);
        MMSApplication.productDir = (File) dir.get(null);
        // The storage root is set two levels above the product folder, so Environment paths and
        // the provider's folder agree.
        ShadowEnvironment.setExternalStorageDirectory(MMSApplication.productDir.getParentFile().getParentFile().toPath());
        MMSApplication app = (MMSApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.initDirs2());
        // Runs AsyncTask background work on the calling thread, so installs and extractions finish
        // before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    static byte[] pmd(String productId) {
        // 3+4+20+256+16 = 299 zeroed bytes. "Pmd" goes at offset 0 and the "productId=<id>" text
        // at offset 27 (3+4+20); an id longer than 262 chars would overflow the array.
        byte[] b = new byte[3 + 4 + 20 + 256 + 16];
        System.arraycopy("Pmd".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 3);
        byte[] c = ("productId=" + productId).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(c, 0, b, 27, c.length);
        return b;
    }

    /**
     * Lists three files. The mmsconfig entry is named "<name> project", which the install test
     * then finds as a project name.
     */
    static String manifest(int serial, String name) {
        return "<manifest version=\"1.0\" serialNo=\"" + serial + "\">"
                + "<product language=\"default\" name=\"" + name + "\" developerName=\"Dev\" description=\"Desc\">"
                + "<file path=\"model/a.pmd\" type=\"model\" name=\"A\" description=\"\"/>"
                + "<file path=\"music/a.mp3\" type=\"music\" name=\"Song\" description=\"\"/>"
                + "<file path=\"a.mmsconfig\" type=\"mmsconfig\" name=\"" + name + " project\" description=\"p\"/>"
                + "</product></manifest>";
    }

    /**
     * A package of name/content pairs; with a key, stored as CryptArchive reads it (PackStreams),
     * except a ByteBuffer content, which stays as is: a damaged entry.
     */
    public static void writeZip(File out, String key, Object... entries) throws Exception {
        // Entries alternate name and content. A String becomes UTF-8, a ByteBuffer gives its
        // backing array, anything else must be a byte[]. An odd count throws on the missing
        // content.
        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out);
        StringCipher names = key == null ? null : new StringCipher(key);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8)
                    : entries[i + 1] instanceof ByteBuffer ? ((ByteBuffer) entries[i + 1]).array() : (byte[]) entries[i + 1];
            String name = (String) entries[i];
            if (key != null) {
                // With a key, every entry name is encrypted by StringCipher, the damaged
                // ByteBuffer entries included.
                name = names.encrypt(name);
            }
            if (key != null && !(entries[i + 1] instanceof ByteBuffer)) {
                // Reads StringCipher's private encrypt cipher by reflection, from a fresh instance
                // for each entry.
                Field f = StringCipher.class.getDeclaredField("encryptCipher");
                f.setAccessible(true);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                // Layout: the "MMS01" magic, the plain length as an 8-byte long (17 for MUSIC),
                // then the data gzipped and encrypted; the gzip stream wraps the cipher stream.
                dos.write("MMS01".getBytes(StandardCharsets.ISO_8859_1));
                dos.writeLong(data.length);
                GZIPOutputStream gz = new GZIPOutputStream(new CipherOutputStream(dos,
                        (Cipher) f.get(new StringCipher(key))));
                gz.write(data);
                // Closing the gzip stream also closes the cipher stream, which writes the final
                // cipher block into bo.
                gz.close();
                data = bo.toByteArray();
            }
            zos.putArchiveEntry(new ZipArchiveEntry(name));
            zos.write(data);
            zos.closeArchiveEntry();
        }
        zos.close();
    }

    /**
     * The music URI points at the package's own "music/a.mp3" entry inside archive <id>.
     */
    static String scene(String id) {
        return "{\"modelMotionList\":[],\"musicUri\":\"content://info.alvorio.mms.storage/archive/" + id
                + "/music/a.mp3\",\"ambientLightColor\":{\"red\":1,\"green\":1,\"blue\":1,\"alpha\":1},"
                + "\"directionalLightColor\":{\"red\":1,\"green\":1,\"blue\":1,\"alpha\":1}}";
    }

    File writePackage(String id, String key, String pmdId) throws Exception {
        File f = new File(app.getProductDir(), id + ".1.mmsprd");
        // With a key, the manifest is stored as readme.txt, so an encrypted package has no
        // MMSManifest.xml. pmdId lets the model's embedded id differ from the package id.
        writeZip(f, key, key == null ? "MMSManifest.xml" : "readme.txt", manifest(1, "Pack " + id),
                "model/a.pmd", pmd(pmdId), "music/a.mp3", MUSIC, "a.mmsconfig", scene(id));
        return f;
    }

    void buy(String id, String extractKey) {
        ContentValues v = new ContentValues();
        // One purchased product whose extractKey is the key the provider uses to open that
        // package.
        v.put("json", "[{\"productId\":\"" + id + "\",\"version\":\"1.0\",\"serialNo\":1,\"downloadKey\":\"d\","
                + "\"extractKey\":\"" + extractKey + "\",\"defaultName\":\"" + id + "\",\"languages\":[]}]");
        resolver.insert(BillingContract.billingUri, v);
    }

    /**
     * Returns the new row's URI, or null when the provider refuses the install.
     */
    Uri install(String id) {
        ContentValues v = new ContentValues();
        v.put("productId", id);
        v.put("name", id);
        v.put("description", "");
        v.put("developerName", "");
        return resolver.insert(StorageContract.productUri, v);
    }

    int count(Uri uri, String where, String... args) {
        Cursor c = resolver.query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at the first read that returns 0 or less, then closes the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            bo.write(buf, 0, n);
        }
        in.close();
        return bo.toByteArray();
    }

    @Test
    public void installListsServesMusicOnTheUiThreadAndDeletes() throws Exception {
        writePackage("mms300001", null, "mms300001");
        assertNotNull(install("mms300001"));
        Cursor c = resolver.query(StorageContract.productUri, null, "productId = ?", new String[]{"mms300001"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Pack mms300001", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        // One file row per file element of the manifest.
        assertEquals(3, count(StorageContract.fileUri, "productId = ?", "mms300001"));
        c = resolver.query(ConfigColumns.CONTENT_URI, null, "config_name = ?", new String[]{"Pack mms300001 project"}, null);
        assertTrue(c.moveToFirst());
        assertTrue(new JSONObject(c.getString(c.getColumnIndexOrThrow("config_data"))).has("musicUri"));
        c.close();
        // Installing extracts music into the music folder under "<productId>/<path>".
        File music = new File(app.getMusicDir(), "mms300001/music/a.mp3");
        assertArrayEquals(MUSIC, read(new java.io.FileInputStream(music)));
        assertTrue(music.delete());
        // extracted again from the package, on the calling (main) thread
        assertArrayEquals(MUSIC, read(resolver.openInputStream(
                Uri.parse("content://info.alvorio.mms.storage/archive/mms300001/music/a.mp3"))));
        // a product's own URI deletes its row alone
        writePackage("mms300011", null, "mms300011");
        install("mms300011");
        c = resolver.query(StorageContract.productUri, new String[]{"_id"}, "productId = ?", new String[]{"mms300011"}, null);
        assertTrue(c.moveToFirst());
        // The row URI form deletes exactly one row; a selection on the base URI also works.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(StorageContract.productUri, c.getLong(0)), null, null));
        c.close();
        assertEquals(0, count(StorageContract.productUri, "productId = ?", "mms300011"));
        assertEquals(1, resolver.delete(StorageContract.productUri, "productId = ?", new String[]{"mms300001"}));
        assertEquals(0, count(StorageContract.productUri, "productId = ?", "mms300001"));
    }

    @Test
    public void entryStreamEndsWhenItsDataEndsEarly() throws Exception {
        // Only 3 bytes exist behind a limit of 10: the first read returns the 3, and the next
        // returns -1 instead of failing.
        InputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[3]), 10);
        assertEquals(3, in.read(new byte[8]));
        assertEquals(-1, in.read(new byte[8]));
    }

    @Test
    public void presetsInstallOnFirstQuery() {
        // The first query installs the bundled presets: five "mms2000" products, with mms200015 at
        // serial 5.
        assertEquals(1, count(StorageContract.productUri, "productId = ? AND serialNo = 5", "mms200015"));
        assertEquals(5, count(StorageContract.productUri, "productId LIKE 'mms2000%'"));
        assertEquals(1, count(ConfigColumns.CONTENT_URI, "config_name = ?", "Sample 15 project"));
        assertTrue(new File(app.getMusicDir(), "mms200015/DANCE/Lyra_DANCE.mp3").isFile());
    }

    @Test
    public void encryptedPackageOpensWithTheBoughtKey() throws Exception {
        writePackage("mms100007", "k3y", "mms100007");
        // The bought key is the same one used to write the package.
        buy("mms100007", "k3y");
        assertNotNull(install("mms100007"));
        // no manifest: the file rows come from the decrypted entry names
        assertEquals(1, count(StorageContract.fileUri, "productId = ? AND path = ?", "mms100007", "music/a.mp3"));
        assertArrayEquals(MUSIC, read(new java.io.FileInputStream(new File(app.getMusicDir(), "mms100007/music/a.mp3"))));
        // a model entry that won't open (no MMS01 magic) is passed over by the watermark check
        writeZip(new File(app.getProductDir(), "mms100017.1.mmsprd"), "k3y",
                "model/a.pmd", ByteBuffer.wrap(pmd("mms100017")), "music/a.mp3", MUSIC);
        buy("mms100017", "k3y");
        assertNotNull(install("mms100017"));
        assertEquals(1, count(StorageContract.fileUri, "productId = ? AND path = ?", "mms100017", "music/a.mp3"));
    }

    @Test
    public void projectsAndUploadQueue() {
        Uri projects = ConfigColumns.CONTENT_URI;
        // A "default" project is present before any insert.
        assertEquals(1, count(projects, "config_name = ?", "default"));
        ContentValues v = new ContentValues();
        v.put("config_name", "mine");
        v.put("config_data", "{}");
        Uri row = resolver.insert(projects, v);
        v.put("description", "changed");
        // Updating through the row URI changes exactly that one row.
        assertEquals(1, resolver.update(row, v, null, null));
        assertEquals(1, count(projects, "description = ?", "changed"));
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(0, count(projects, "config_name = ?", "mine"));
        Uri queue = Uri.parse("content://info.alvorio.mms.mmsconfig/photoUploadQueue");
        v.clear();
        v.put("uri", "file:///p.png");
        v.put("accountName", "a@example.com");
        resolver.insert(queue, v);
        assertEquals(1, count(queue, "accountName = ?", "a@example.com"));
    }

    File download(String name, Object... entries) throws Exception {
        // Plain ZIPs go to the public Downloads folder, where ZipListActivity finds them.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File f = new File(dir, name);
        writeZip(f, null, entries);
        return f;
    }

    void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zipListExtractsAndContentsProviderServes() throws Exception {
        download("pics.zip", "sub/a.txt", "hello");
        ActivityController<ZipListActivity> ac = Robolectric.buildActivity(ZipListActivity.class).setup();
        ZipListFragment f = (ZipListFragment) ac.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.getListView().performItemClick(null, f.fileNames.indexOf("pics.zip"), 0);
        clickOk();
        // A plain ZIP is extracted under "info.alvorio.mms/local/<zip name>/".
        File local = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local/pics.zip/sub/a.txt");
        assertTrue(local.isFile());
        // the URI as the local tab hands it back (FileListFragment)
        Uri uri = Uri.withAppendedPath(AssetManager.CONTENT_URI_CONTENT,
                Uri.fromFile(new File("/pics.zip/sub/a.txt")).getEncodedPath());
        assertEquals("hello", new String(read(resolver.openInputStream(uri)), "UTF-8"));
    }

    @Test
    public void productZipIsInstalledByTheInstallScreen() throws Exception {
        // Named "<id>.<serial>.zip" and holding a manifest, this ZIP goes to the install screen
        // instead of the local folder.
        File zip = download("mms300002.1.zip", "MMSManifest.xml", manifest(1, "Zipped"), "music/a.mp3", MUSIC,
                "model/a.pmd", pmd("x"), "a.mmsconfig", scene("mms300002"));
        ActivityController<ZipListActivity> ac = Robolectric.buildActivity(ZipListActivity.class).setup();
        ZipListFragment f = (ZipListFragment) ac.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.getListView().performItemClick(null, f.fileNames.indexOf(zip.getName()), 0);
        clickOk();
        Intent next = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals(MMSProductInstallActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MMSProductInstallActivity.class, next).setup();
        // The installed product takes its name from the manifest.
        assertEquals(1, count(StorageContract.productUri, "productId = ? AND name = ?", "mms300002", "Zipped"));
    }

    @Test
    public void zipInstallerExtractsAViewedZip() throws Exception {
        File zip = download("view.zip", "v.txt", "v");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));
        ActivityController<ZipInstaller> ac = Robolectric.buildActivity(ZipInstaller.class, view).setup();
        clickOk();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local/view.zip/v.txt").isFile());
        // After extraction, a click on the content view closes the screen.
        ac.get().findViewById(android.R.id.content).performClick();
        assertTrue(ac.get().isFinishing());

        // an archive that won't open: nothing is extracted and the user is told
        File bad = new File(zip.getParentFile(), "bad.zip");
        // A file with a .zip name that is not a ZIP archive.
        java.nio.file.Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ZipInstaller.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad))).setup();
        clickOk();
        assertEquals(app.getString(R.string.extract_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local/bad.zip").exists());
    }

    @Test
    public void missingPackageNotifies() {
        // No package file exists for this id, so the insert returns null and one notification is
        // posted.
        assertNull(install("mms300404"));
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void wrongOrNoKeyIsRefusedAndThePackageRemoved() throws Exception {
        // The billing key does not match the package key, so the install is refused and the
        // package file is deleted.
        File f = writePackage("mms100008", "right", "mms100008");
        buy("mms100008", "wrong");
        assertNull(install("mms100008"));
        assertFalse(f.exists());
        assertEquals(0, count(StorageContract.productUri, "productId = ?", "mms100008"));
        // unpaid: no billing row, so no key; the values carry no name, as from the install screen
        f = writePackage("mms100018", "right", "mms100018");
        // No billing row, so there is no key; the values carry only productId.
        ContentValues v = new ContentValues();
        v.put("productId", "mms100018");
        assertNull(resolver.insert(StorageContract.productUri, v));
        assertFalse(f.exists());
    }

    @Test
    public void watermarkedModelWithoutPurchaseIsRefused() throws Exception {
        // An unencrypted package whose model carries another product's id (mms100009), for which
        // no billing row exists.
        File f = writePackage("mms300003", null, "mms100009");
        assertNull(install("mms300003"));
        assertFalse(f.exists());
        assertEquals(0, count(StorageContract.productUri, "productId = ?", "mms300003"));
    }
}
