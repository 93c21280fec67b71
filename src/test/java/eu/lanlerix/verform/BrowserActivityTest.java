/*
 * Robolectric tests of the browser screen reached after a login. They drive its WebView through
 * ShadowWebView and the client it installed, checking the headers sent, link handling, progress
 * and error display, certificate prompts, back navigation, the dashboard menu and the permission
 * request. Credentials come from the login helpers of LoginActivityTest.
 */
package eu.lanlerix.verform;

import static eu.lanlerix.verform.LoginActivityTest.login;
import static eu.lanlerix.verform.LoginActivityTest.openBrowser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    static final String HOST = "https://forms.example.org";

    /**
     * Grants both runtime permissions before the activity is built; without this the browser first
     * asks for them, as missingPermissionsAreRequestedAndDenialCloses shows.
     */
    static BrowserActivity grantedBrowser(String host) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configuration.RUNTIME_PERMISSIONS);
        return openBrowser(host).get();
    }

    @Test
    public void opensHostWithCredentialsAndFollowsLinks() {
        BrowserActivity browser = grantedBrowser(HOST);
        WebView web = browser.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(HOST, shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // HTTP Basic: email and password joined by a colon and Base64-encoded, matching the values
        // the login helper types.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("mario@example.org:segreta".getBytes()),
                headers.get("Authorization"));
        assertEquals("1.0", headers.get("VERFORMAPP"));
        assertEquals("VERFORMAPP", web.getSettings().getUserAgentString());

        WebViewClient client = shadow.getWebViewClient();
        // Returning true means the client loaded the URL itself, with the same headers as the
        // start page.
        assertTrue(client.shouldOverrideUrlLoading(web, HOST + "/moduli/1"));
        assertEquals(HOST + "/moduli/1", shadow.getLastLoadedUrl());
        assertEquals(headers, shadow.getLastAdditionalHttpHeaders());
        // un link verso un altro host non riceve le credenziali
        client.shouldOverrideUrlLoading(web, "https://altro.example.com/pagina");
        // The other host is still loaded, only without the Authorization header.
        assertNull(shadow.getLastAdditionalHttpHeaders().get("Authorization"));

        View progress = browser.findViewById(R.id.progressBar);
        // The progress bar is visible while a page loads and gone once it finishes; a load error
        // shows a toast prefixed with "Errore. ".
        client.onPageStarted(web, HOST, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, HOST);
        assertEquals(View.GONE, progress.getVisibility());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host sconosciuto", HOST);
        assertEquals("Errore. host sconosciuto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortHostSendsBackToLogin() {
        // Only create() runs: a three-character host already restarts LoginActivity and finishes
        // the browser during creation.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, login("abc")).create().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void certificateErrorAsksBeforeProceedingOrCancelling() {
        BrowserActivity browser = grantedBrowser(HOST);
        WebView web = browser.findViewById(R.id.webView);
        StringBuilder answers = new StringBuilder();
        // Records each answer in order, so "proceed;cancel;" proves each button maps to exactly
        // one call.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.append("proceed;"); }
            @Override public void cancel() { answers.append("cancel;"); }
        };
        SslError expired = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, HOST);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, expired);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SSL Certificate Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The certificate has expired. Do you want to continue anyway?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, expired);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click handlers the dialog posted to the main looper before the answers are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proceed;cancel;", answers.toString());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        BrowserActivity browser = grantedBrowser(HOST);
        WebView web = browser.findViewById(R.id.webView);
        // la cronologia della WebView: pagina iniziale e un modulo
        shadowOf(web).pushEntryToHistory(HOST);
        shadowOf(web).pushEntryToHistory(HOST + "/moduli/1");
        browser.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void dashboardReloadsStartPageWithHeaders() {
        BrowserActivity browser = grantedBrowser(HOST);
        ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView));
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        web.getWebViewClient().shouldOverrideUrlLoading(browser.findViewById(R.id.webView), HOST + "/moduli/1");
        // After a link was followed, the dashboard item loads the start host again with the
        // original headers.
        shadowOf(browser).clickMenuItem(R.id.action_dashboard);
        assertEquals(HOST, web.getLastLoadedUrl());
        assertEquals(headers, web.getLastAdditionalHttpHeaders());
    }

    @Test
    public void missingPermissionsAreRequestedAndDenialCloses() {
        BrowserActivity browser = openBrowser(HOST).get();
        ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
        // Both permissions are requested together with request code 1, in the order of
        // Configuration.RUNTIME_PERMISSIONS.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        browser.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permessi mancanti", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());

        // Once the permissions are granted, no request is made.
        assertNull(shadowOf(grantedBrowser(HOST)).getLastRequestedPermission());
    }
}
