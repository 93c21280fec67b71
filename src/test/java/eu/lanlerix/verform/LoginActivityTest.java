/*
 * Tests the login screen and provides the helpers the other test classes build on. login fills the
 * form with a fixed email and password and returns the intent the screen started. openBrowser runs
 * BrowserActivity through setup with that intent. prefs reads the same default preferences the app
 * uses.
 */
package eu.lanlerix.verform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Compila il form di login e premi il pulsante: l'intent con cui l'app apre il browser. */
    static Intent login(String host) {
        // setup() drives the activity through create, start and resume, so the form exists before
        // it is filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.host)).setText(host);
        ((EditText) login.findViewById(R.id.email)).setText("mario@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("segreta");
        login.findViewById(R.id.login).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // the next started activity.
        return shadowOf(login).getNextStartedActivity();
    }

    static ActivityController<BrowserActivity> openBrowser(String host) {
        return Robolectric.buildActivity(BrowserActivity.class, login(host)).setup();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherShowsSavedLoginAndOpensBrowserWithIt() throws Exception {
        // apply() updates the in-memory preferences at once, so the activity created next reads
        // these values.
        prefs().edit().putString("host", "https://vecchio.example.org").putString("email", "a@b.it")
                .putString("password", "x").apply();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.lanlerix.verform");
        // The launcher activity comes from the package manager; asSubclass throws
        // ClassCastException unless it is LoginActivity or a subclass of it.
        Class<? extends LoginActivity> start = Class.forName(launch.getComponent().getClassName())
                .asSubclass(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(start, launch).setup().get();
        assertEquals("https://vecchio.example.org", ((EditText) login.findViewById(R.id.host)).getText().toString());
        assertEquals("a@b.it", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertEquals("x", ((EditText) login.findViewById(R.id.password)).getText().toString());

        ((EditText) login.findViewById(R.id.host)).setText("https://forms.example.org");
        ((EditText) login.findViewById(R.id.email)).setText("mario@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("segreta");
        login.findViewById(R.id.login).performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://forms.example.org", browser.getStringExtra("host"));
        assertEquals("mario@example.org", browser.getStringExtra("email"));
        assertEquals("segreta", browser.getStringExtra("password"));
        assertEquals("https://forms.example.org", prefs().getString("host", null));
        assertEquals("mario@example.org", prefs().getString("email", null));
        assertEquals("segreta", prefs().getString("password", null));
        // After the click the login screen finishes itself.
        assertTrue(login.isFinishing());
    }
}
