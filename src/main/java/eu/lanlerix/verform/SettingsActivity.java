/*
 * Shows two checkboxes whose ticks are stored at once as strings in the default shared
 * preferences, with no save step.
 */
package eu.lanlerix.verform;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;


public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        CheckBox wakeUpStatus = findViewById(R.id.wakeUpStatus);
        CheckBox zoomInScreen = findViewById(R.id.zoomInScreen);

        // mostro i valori salvati; la BrowserActivity li applica nel suo onStart
        wakeUpStatus.setChecked("checked".equals(prefs.getString("wake_up_status", null)));
        zoomInScreen.setChecked("zoom".equals(prefs.getString("zomm_in_screen", null)));

        // Each toggle writes its own value with apply(), so leaving the screen keeps whatever
        // state the boxes were last in.
        wakeUpStatus.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putString("wake_up_status", checked ? "checked" : "unchecked").apply());
        zoomInScreen.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putString("zomm_in_screen", checked ? "zoom" : "normal").apply());
    }
}
