/*
 * Tests the upload path from a page's file chooser through the file picker and back to the page's
 * callback, with a fake MediaStore provider for the camera case. upload plays each hop by hand.
 * The browser's WebChromeClient starts the picker, the picker starts a chooser, the chosen result
 * goes to the picker, and the picker's result goes to the browser.
 */
package eu.lanlerix.verform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;

import dk.nodes.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /** Il MediaStore del dispositivo: registra il file in cui la fotocamera scrivera'. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the path of the last call() answered; static so the test can read it without the
         * provider instance.
         */
        static String scanned;

        @Override public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            // Every call gets the same content URI under EXTRA_STREAM, whatever the method.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Each callback delivery is appended, so upload returns the most recent one.
     */
    private final List<Uri[]> received = new ArrayList<>();

    /** La pagina chiede un file; nel picker il chooser risponde con (codice, dati). */
    private Uri[] upload(BrowserActivity browser, int resultCode, Intent data) {
        WebView web = browser.findViewById(R.id.webView);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null);
        Intent pickerIntent = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        // The picker is asked for the camera, any application type and any image type.
        assertArrayEquals(new String[] {"CAMERA", "application/*", "image/*"},
                pickerIntent.getStringArrayExtra("MULTIPLE_TYPES"));

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pickerIntent).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, resultCode, data);
        // The picker's own result code and data go back to the browser as the result of its
        // request, closing the round trip.
        shadowOf(browser).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return received.get(received.size() - 1);
    }

    @Test
    public void pageGetsPickedFileOrPhotoAsFileUriAndNothingOnCancel() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        BrowserActivity browser = BrowserActivityTest.grantedBrowser(BrowserActivityTest.HOST);
        Uri content = Uri.parse("content://documenti/modulo.pdf");
        // Puts bytes behind the content URI so the picker's copy to a file can read them.
        shadowOf(browser.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("%PDF".getBytes()));

        Uri[] picked = upload(browser, Activity.RESULT_OK, new Intent().setData(content));
        // A content URI from the chooser reaches the page as a file URI whose file holds the same
        // bytes.
        assertEquals("file", picked[0].getScheme());
        assertEquals("%PDF", new String(Files.readAllBytes(new File(picked[0].getPath()).toPath())));

        // foto: la fotocamera scrive nel file indicato e non restituisce dati
        Uri[] photo = upload(browser, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(MediaStoreProvider.scanned)), photo[0]);

        // A cancelled chooser gives the page an empty array, not null.
        assertEquals(0, upload(browser, Activity.RESULT_CANCELED, null).length);
    }
}
