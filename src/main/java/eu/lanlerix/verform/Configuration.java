package eu.lanlerix.verform;

import android.Manifest;

/**
 * Configurazione dell'applicazione
 */
public class Configuration {

    // permessi richiesti a runtime: fotocamera per gli allegati, memoria esterna per i download
    public static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
