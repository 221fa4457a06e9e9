package com.solriren.ghostchatbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App files, assets, the document pickers, internal storage, download and export. */
public class FilesTest extends AppTestBase {
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A file the picker hands back. */
    private Uri picked(String text) throws Exception {
        File file = File.createTempFile("picked", ".txt", activity.getCacheDir());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Takes the picker that the app started and answers it as the system does. */
    private Intent answerPicker(int requestCode, int resultCode, Uri uri) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        activity.onActivityResult(requestCode, resultCode, uri == null ? null : new Intent().setData(uri));
        idle();
        return started.intent;
    }

    @Test
    public void appFilesRoundTripAndRefuseBadNamesAndData() {
        assertTrue(android.internalFilesWriteText("notes/day1.txt", "hello"));
        assertEquals("hello", android.internalFilesReadText("notes/day1.txt"));
        assertTrue(android.internalFilesWriteHex("data/blob.json", "00ff7A"));
        assertEquals("00FF7A", android.internalFilesReadHex("data/blob.json"));
        assertEquals(new File(activity.getFilesDir(), "notes/day1.txt").getAbsolutePath(), android.internalFilesPath("notes/day1.txt"));
        assertTrue(android.internalFilesList().contains("notes"));
        assertTrue(android.internalFilesRename("notes/day1.txt", "notes/day2.txt"));
        assertEquals("hello", android.internalFilesReadText("notes/day2.txt"));
        assertEquals("", android.internalFilesReadText("notes/day1.txt"));
        assertTrue(android.internalFilesDelete("notes/day2.txt"));
        assertFalse(new File(activity.getFilesDir(), "notes/day2.txt").exists());

        for (String bad : new String[] {"../x.txt", "a/./b.txt", "./a.txt", "x.exe", "a b.txt"}) {
            assertFalse(bad, android.internalFilesWriteText(bad, "x"));
            assertEquals(bad, "", android.internalFilesPath(bad));
        }
        assertFalse(android.internalFilesRename("data/blob.json", "../blob.json"));
        assertFalse(android.internalFilesWriteHex("odd.txt", "abc"));
        assertFalse(android.internalFilesWriteHex("nothex.txt", "zz"));
        assertFalse(new File(activity.getFilesDir(), "odd.txt").exists());
    }

    @Test
    public void assetTextIsThePageAndABadNameGivesNothing() throws Exception {
        assertEquals(new String(readAll(activity.getAssets().open("android.html")), StandardCharsets.UTF_8),
                android.assetFilesReadText("android.html"));
        assertEquals("", android.assetFilesReadText("../secret.txt"));
        assertEquals("", android.assetFilesReadText("missing.html"));
    }

    @Test
    public void importCopiesThePickedContentIntoAppFiles() throws Exception {
        android.internalFilesAdd("imported.txt", "text/plain");
        idle();
        Intent picker = answerPicker(MainActivity.myJsInterface.READ_REQUEST_CODE_2, Activity.RESULT_OK, picked("picked text"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("picked text", read(new File(activity.getFilesDir(), "imported.txt")));
        assertEquals(1, calls("Android.internalFilesAddCallback(true, 'imported.txt')").size());

        android.internalFilesAdd("../escape.txt", "text/plain");
        assertEquals(1, calls("Android.internalFilesAddCallback(false)").size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void chooseFileReadsTextOrBytesWithTheMimeTypeAndACancelGivesNull() throws Exception {
        android.chooseFile("text/*");
        idle();
        assertEquals("text/*", answerPicker(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_OK, picked("chosen\nsecond line")).getType());
        assertEquals("chosen\nsecond line", android.getData());
        assertEquals(1, calls("Android.dataCallback()").size());

        Uri image = Uri.parse("content://picker/image/7");
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return "image/png"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        android.setReadBytes(true);
        assertTrue(android.getReadBytes());
        android.chooseFile("image/*");
        idle();
        answerPicker(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_OK, image);
        assertArrayEquals(new byte[] {1, 2, 3}, android.bytes);
        assertEquals("image/png", android.getBytesMimeType());

        android.fileInternalSaveBytes("photo.png");
        idle();
        assertEquals(1, calls("Android.fileInternalSaveBytesCallback()").size());
        assertArrayEquals(new byte[] {1, 2, 3}, serve("https://appassets.androidplatform.net/internal/photo.png"));

        android.chooseFile("text/plain");
        idle();
        answerPicker(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertNull(android.getData());
        assertEquals(3, calls("Android.dataCallback()").size());
    }

    @Test
    public void createDocumentWritesTheContentToTheChosenUri() throws Exception {
        android.createDocument("export.json", "{\"a\":1}");
        idle();
        Uri target = picked("");
        Intent picker = answerPicker(MainActivity.MY_CREATE_DOCUMENT_REQUEST_CODE, Activity.RESULT_OK, target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("export.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("{\"a\":1}", read(new File(target.getPath())));
        assertEquals(1, calls("Android.createDocumentCallback(true)").size());

        android.createDocument("notes.txt", "x");
        idle();
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        android.createDocument("bad/../x.txt", "x");
        idle();
        assertEquals(1, calls("Android.createDocumentCallback(false)").size());
    }

    @Test
    public void fileInternalSaveTextWritesAppFilesAndCallsBack() throws Exception {
        android.fileInternalSaveText("memo.txt", "remember");
        idle();
        assertEquals("remember", read(new File(activity.getFilesDir(), "memo.txt")));
        assertEquals(1, calls("Android.fileInternalSaveTextCallback()").size());
    }

    @Test
    public void downloadEnqueuesARequestIntoDownloads() {
        android.download("https://example.com/files/report.pdf", "report 1.pdf");
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("https://example.com/files/report.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report_1.pdf"));
    }

    @Test
    public void exportWritesDownloadsAndToastsTheSize() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        String data = "x".repeat(2500);
        android.export(data, "backup.json");
        idle();
        assertEquals(data, read(new File(downloads, "backup.json")));
        assertEquals("Saved 3.0 kB to backup.json", ShadowToast.getTextOfLatestToast());
    }
}
