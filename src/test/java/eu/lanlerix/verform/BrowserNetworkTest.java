/*
 * Tests the browser's logout and download paths against a real local HTTP server, so the requests,
 * cookies and response headers appear on the wire. The server records the path and Cookie header
 * of the last request and answers paths starting with /scarica as a PDF attachment named after the
 * query. Work finishes off the main thread, so checks poll with idleUntil. stopServer removes
 * whatever the downloads left behind.
 */
package eu.lanlerix.verform;

import static eu.lanlerix.verform.LoginActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrowserNetworkTest {

    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String requestPath;
    private volatile String cookie;
    /**
     * Relative to the working directory; stopServer deletes its files, then the folder and its
     * parent, so the next test starts without it.
     */
    private final File downloads = new File("sdcard/Download");
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (requestPath.startsWith("/scarica")) {
                exchange.getResponseHeaders().add("Content-Disposition",
                        "attachment; filename=\"" + exchange.getRequestURI().getQuery() + "\"");
                exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            }
            // Every response is status 200 with the four-byte body %PDF, whatever the path.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("%PDF".getBytes());
            exchange.close();
        });
        server.start();
        host = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        File[] files = downloads.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        downloads.delete();
        downloads.getParentFile().delete();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart (about 5 seconds), running the main looper each time
        // so posted callbacks are delivered; fails if the condition never holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void assertLoggedOut(BrowserActivity browser) throws InterruptedException {
        idleUntil(browser::isFinishing);
        // Logout keeps the host but blanks email and password, clears the WebView cache and the
        // host's cookies, and starts LoginActivity.
        assertEquals(host, prefs().getString("host", null));
        assertEquals("", prefs().getString("email", null));
        assertEquals("", prefs().getString("password", null));
        assertTrue(shadowOf((WebView) browser.findViewById(R.id.webView)).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(host));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutMenuSignsOutClearsLoginAndReturnsToLogin() throws Exception {
        CookieManager.getInstance().setCookie(host, "sessione=abc");
        BrowserActivity browser = BrowserActivityTest.grantedBrowser(host);
        shadowOf(browser).clickMenuItem(R.id.action_logout);
        assertLoggedOut(browser);
        // The menu logout requests /users/sign_out, while the script logout below requests the
        // host root.
        assertEquals("/users/sign_out", requestPath);
    }

    @Test
    public void scriptLogoutCallsSavedHost() throws Exception {
        BrowserActivity browser = BrowserActivityTest.grantedBrowser(host);
        WebView web = browser.findViewById(R.id.webView);
        ((BrowserActivity) shadowOf(web).getJavascriptInterface("Android")).logout();
        assertLoggedOut(browser);
        assertEquals("/", requestPath);
    }

    @Test
    public void logoutWithoutServerWarnsAndKeepsLogin() throws Exception {
        int port;
        // Binding and then closing a socket leaves a port with nothing listening, so the logout
        // request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        host = "http://localhost:" + port;
        BrowserActivity browser = BrowserActivityTest.grantedBrowser(host);
        shadowOf(browser).clickMenuItem(R.id.action_logout);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile eseguire il logout, riprovare: "));
        assertEquals("segreta", prefs().getString("password", null));
        assertFalse(browser.isFinishing());
    }

    private Intent download(BrowserActivity browser, String path) throws InterruptedException {
        WebView web = browser.findViewById(R.id.webView);
        // The page starts a download of length 4 with user agent VERFORMAPP; the result is the
        // viewer intent started once the file is saved.
        shadowOf(web).getDownloadListener().onDownloadStart(host + path, "VERFORMAPP", "", "", 4);
        assertEquals("inizio download...", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        return shadowOf(browser).getNextStartedActivity();
    }

    @Test
    public void downloadSavesNamedFileWithCookiesAndOpensIt() throws Exception {
        BrowserActivity browser = BrowserActivityTest.grantedBrowser(host);
        CookieManager.getInstance().setCookie(host, "sessione=abc");
        // senza la cartella Download lo scaricamento fallisce e lo dice
        shadowOf((WebView) browser.findViewById(R.id.webView)).getDownloadListener()
                .onDownloadStart(host + "/scarica?a.pdf", "VERFORMAPP", "", "", 4);
        idleUntil(() -> "Download non riuscito".equals(ShadowToast.getTextOfLatestToast()));
        // mkdirs must succeed here, proving the failed attempt did not create the folder.
        assertTrue(downloads.mkdirs());

        Intent view = download(browser, "/scarica?a.pdf");
        File first = new File(downloads, "a.pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(first), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF", new String(Files.readAllBytes(first.toPath())));
        // The cookie set for the host was sent with the download request.
        assertEquals("sessione=abc", cookie);

        // stesso nome: prefisso con il numero dei file gia' presenti
        assertEquals(Uri.fromFile(new File(downloads, "(1)_a.pdf")), download(browser, "/scarica?a.pdf").getData());
        // tolto a.pdf, il numero gia' usato non sovrascrive (1)_a.pdf
        assertTrue(first.delete());
        assertEquals(Uri.fromFile(new File(downloads, "(2)_a.pdf")), download(browser, "/scarica?a.pdf").getData());
        // un nome con una cartella resta dentro Download
        assertEquals(Uri.fromFile(new File(downloads, "b.pdf")), download(browser, "/scarica?../b.pdf").getData());

        // senza Content-Disposition nome e tipo vengono dall'URL
        view = download(browser, "/documenti/relazione.txt");
        assertEquals(Uri.fromFile(new File(downloads, "relazione.txt")), view.getData());
        assertEquals("text/plain", view.getType());
    }
}
