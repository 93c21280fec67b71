/*
 * Checks that toggling both settings changes the browser once it is back in front: keep-screen-on
 * is set and then cleared in the window flags, and each return after a change reloads the WebView
 * once.
 */
package eu.lanlerix.verform;

import static eu.lanlerix.verform.LoginActivityTest.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void toggleBothInSettings(ActivityController<BrowserActivity> browser) {
        shadowOf(browser.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The browser is paused and stopped while settings is in front and then restarted, so it
        // goes through start again with the new values.
        browser.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each click flips the stored value, so calling this twice turns both settings on and then
        // off again.
        settings.findViewById(R.id.wakeUpStatus).performClick();
        settings.findViewById(R.id.zoomInScreen).performClick();
        browser.restart().start().resume();
    }

    @Test
    public void settingsKeepScreenOnAndZoomTheBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configuration.RUNTIME_PERMISSIONS);
        ActivityController<BrowserActivity> browser = openBrowser(BrowserActivityTest.HOST);
        WebView web = browser.get().findViewById(R.id.webView);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        toggleBothInSettings(browser);
        assertEquals(keepOn, browser.get().getWindow().getAttributes().flags & keepOn);
        // One return after a change gives one reload; the second toggle brings the count to 2.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        toggleBothInSettings(browser);
        assertEquals(0, browser.get().getWindow().getAttributes().flags & keepOn);
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }
}
