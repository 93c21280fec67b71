/*
 * Shows a login form filled from the default shared preferences. On the login button it stores
 * host, email and password back under the same keys and passes them to BrowserActivity as intent
 * extras. It then finishes, so the form shows again only when it is launched anew.
 */
package eu.lanlerix.verform;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;


public class LoginActivity extends AppCompatActivity {

    private SharedPreferences mPrefs;
    private EditText mHost;
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mHost = findViewById(R.id.host);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);

        // riempio il form con i valori salvati nelle preferenze
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // A missing key falls back to the empty string, so the first launch shows an empty form.
        mHost.setText(mPrefs.getString("host", ""));
        mEmail.setText(mPrefs.getString("email", ""));
        mPassword.setText(mPrefs.getString("password", ""));

        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        String host = mHost.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        // salvo i valori inseriti
        SharedPreferences.Editor shEditor = mPrefs.edit();
        shEditor.putString("host", host);
        shEditor.putString("email", email);
        shEditor.putString("password", password);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees these values.
        shEditor.apply();
        Timber.d("Login su %s", host);

        // apro la piattaforma con host e credenziali
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("host", host);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        startActivity(intent);
        // Finishing removes the form from the back stack, so back from the browser does not return
        // here.
        finish();
    }
}
