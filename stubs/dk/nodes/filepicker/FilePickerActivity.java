// SOSTITUTO (stubs/): piccola sostituzione funzionante della libreria dk.nodes.filepicker, che nessun
// registro raggiungibile serve; scritta dai chiamanti di BrowserActivity, solo con i membri che usano.
package dk.nodes.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Fa scegliere un file dei tipi MIME di MULTIPLE_TYPES o, se c'e' "CAMERA", scattare una foto;
 * restituisce RESULT_OK con l'URI file:// del file scelto, altrimenti RESULT_CANCELED.
 */
public class FilePickerActivity extends Activity {

    private static final int PICK_REQUEST_CODE = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> mimeTypes = new ArrayList<>();
        boolean camera = false;
        for (String type : getIntent().getStringArrayExtra("MULTIPLE_TYPES")) {
            if (type.equals("CAMERA")) {
                camera = true;
            } else {
                mimeTypes.add(type);
            }
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        Intent chooser = Intent.createChooser(pick, null);
        if (camera) {
            // la foto viene salvata in un file con nome univoco
            photo = new File(Environment.getExternalStorageDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        startActivityForResult(chooser, PICK_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            uri = data != null && data.getData() != null ? data.getData() : Uri.fromFile(photo);
            if ("content".equals(uri.getScheme())) {
                uri = copyToFile(uri);
            }
        }
        setResult(uri != null ? RESULT_OK : RESULT_CANCELED, new Intent().setData(uri));
        finish();
    }

    // copio il contenuto scelto in un file della cache, per poterlo passare come file://
    private Uri copyToFile(Uri content) {
        File file = new File(getCacheDir(), content.getLastPathSegment());
        try (InputStream input = getContentResolver().openInputStream(content);
             OutputStream output = new FileOutputStream(file)) {
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Timber.e(e, "Impossibile leggere %s", content);
            return null;
        }
    }
}
