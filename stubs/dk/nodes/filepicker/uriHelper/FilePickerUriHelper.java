// SOSTITUTO (stubs/): parte della sostituzione di dk.nodes.filepicker, vedi FilePickerActivity.
package dk.nodes.filepicker.uriHelper;

import android.content.Intent;
import android.net.Uri;

public class FilePickerUriHelper {

    /** L'URI del file che FilePickerActivity ha messo nel suo risultato. */
    public static Uri getUri(Intent intent) {
        return intent.getData();
    }
}
