/*
 * Runs the app's main screen: a WebView that loads the platform address passed in the launching
 * Intent, sending Basic credentials and the app version as request headers, and that falls back to
 * LoginActivity when no usable address arrives. onCreate reads preferences and the Intent and
 * fills the shared headers map. setupWebView then installs a client that reloads every followed
 * link itself with those headers, a chrome client that sends the page's file requests to the
 * camera or a file picker, and a download listener that fetches files in the background and opens
 * them. Camera and picker results return through onActivityResult into the callback saved when the
 * request began. Logout, from the menu or from page script, calls the server, clears cache,
 * cookies and stored credentials, and returns to login; onStart reapplies the screen and zoom
 * preferences and asks for missing permissions.
 */
package eu.lanlerix.verform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dk.nodes.filepicker.FilePickerActivity;
import dk.nodes.filepicker.uriHelper.FilePickerUriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;


public class BrowserActivity extends AppCompatActivity {

    private SharedPreferences mPrefs;
    /**
     * Callback for the openFileChooser overloads below; it is set when the page asks for a file
     * and set back to null once onActivityResult has delivered a value, so each request is
     * answered once.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback for onShowFileChooser; it expects an array of URIs, unlike the single-URI callback
     * above, and is cleared the same way after onActivityResult answers it.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * File URI the camera was told to write to, kept so onActivityResult can hand it to the page
     * once the capture returns RESULT_OK.
     */
    private Uri picUri;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Request codes that onActivityResult uses to tell a file picker result from a camera result.
     */
    private static final int READ_REQUEST_CODE = 42;
    private static final int TAKE_PICTURE = 2;
    private String wakeUpStatus;
    private String Url;
    private String zoomInScreen;
    /**
     * The zoom mode the WebView currently uses ("zoom" or "normal"), compared in onStart with the
     * freshly read preference so the page reloads only when the mode actually changed.
     */
    private String lastZoomStatus;
    /**
     * Page scale in percent, captured once in setupWebView before any zoom is applied, so onStart
     * can return to it when zoom is switched off.
     */
    private int initialScale;
    /**
     * Headers sent with the first load, with the dashboard reload and, minus Authorization for
     * other hosts, with every link followed in shouldOverrideUrlLoading.
     */
    private final Map<String, String> headers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reimposto la VmPolicy per poter passare URI file:// ad altre app
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // An empty builder yields a policy with no checks enabled, and it replaces whatever VM
        // policy the process had, which the Uri.fromFile values given to the camera and viewer
        // apps below rely on.
        StrictMode.setVmPolicy(builder.build());

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        if (actionBar != null) {
            // Shows the title and the logo drawable in the action bar; the null check covers
            // themes that have no action bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setIcon(R.drawable.logo);
        }

        setContentView(R.layout.activity_browser);
        // inizializzazione WebView
        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        // inizializzazione delle preferenze dell'applicazione
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Get value the zoom mode form the shared preferences
        wakeUpStatus = mPrefs.getString("wake_up_status", null);
        // Both keys are read from the default shared preferences; a missing key yields null, and a
        // null keep-screen-on value leaves the window flag untouched.
        zoomInScreen = mPrefs.getString("zomm_in_screen", null);
        if (wakeUpStatus != null) {
            if (wakeUpStatus.equals("checked")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        // ottengo l'indirizzo della piattaforma dalle impostazioni passate
        Intent iin = getIntent();
        // The platform address comes only from the "host" Intent extra here, not from preferences,
        // so a launch without that extra ends up at the login screen.
        Url = iin.getStringExtra("host");
        // ottengo email e password passate
        String credentials = String.format("%s:%s", iin.getStringExtra("email"), iin.getStringExtra("password"));
        // The credentials are joined as email:password and Base64-encoded without line breaks,
        // e.g. "u:p" becomes "Basic dTpw"; a missing extra is formatted as the text null.
        headers.put("Authorization", "Basic " + new String(Base64.encode(
                credentials.getBytes(), Base64.NO_WRAP)));

        try {
            // agginugo all'header il campo VERFORMAPP
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // The app's versionName goes in its own header; if the package lookup fails, only the
            // error is logged and that header is left out.
            headers.put("VERFORMAPP", version); //aggiungo l'header con il numero dell'app

        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Error setting VERFORMAPP header");
        }

        // controllo se ci sono impostazioni corrette
        // in alternativa si esegue il login
        if (Url == null || Url.isEmpty() || Url.length() < 5){
            // Reached when the address is null, empty or shorter than five characters (for example
            // "http"); the early return keeps setupWebView and loadUrl from running on it after
            // the login screen is started.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
            return;
        }

        // The WebView must be configured before the first load so that its client, user agent and
        // zoom apply to that first page.
        setupWebView();
        // inizio la navigazione con i relativi headers
        mWebView.loadUrl(Url, headers);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        RailMobileFormWebViewClient railmobilewebViewClient = new RailMobileFormWebViewClient();
        mWebView.setWebViewClient(railmobilewebViewClient);
        mWebView.setScrollbarFadingEnabled(true);

        // imposto lo user agent dell'app
        mWebView.getSettings().setUserAgentString("VERFORMAPP");
        // Attivo Js per navigare nei form di RailMobile
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Set the screen zoom
        initialScale = (int) (mWebView.getScale() * 100);
        // The scale is read before any page has loaded, e.g. a getScale of 1.0 gives 100, and zoom
        // mode sets the initial scale to 50 points more (150, meaning 150%); a missing preference
        // counts as "normal".
        if (zoomInScreen == null){
            zoomInScreen = "normal";
        }
        Timber.d("ZoomValue setup %s", zoomInScreen);
        Timber.d("ZoomValue lastValue setup %s", lastZoomStatus);
        if (zoomInScreen.equals("zoom")) {
            Timber.d("ZoomValue setup final %s", zoomInScreen);
            mWebView.setInitialScale(initialScale+50);
            lastZoomStatus = "zoom";
        } else {
            Timber.d("ZoomValue setup final %s", zoomInScreen);
            lastZoomStatus = "normal";
        }

        // Makes this activity available to page script as the object Android; on API 17 and later
        // only methods marked @JavascriptInterface, here logout, can be called.
        mWebView.addJavascriptInterface(this, "Android");
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // The app cache is stored in the app's private cache directory; the cache mode loads from
        // the network and uses the cache under normal HTTP rules.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // The alert is confirmed right after the dialog is shown, so the page script
                // resumes without waiting for the user to close the dialog.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .show();

                result.confirm();
                return true;
            }
        });


        // Each download the WebView hands over starts its own background task with just the URL;
        // the task picks up the WebView cookies for that URL itself.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Toast.makeText(getBaseContext(), "inizio download...", Toast.LENGTH_SHORT).show();
            new UnsafeDownload().execute(url);
        });

        // GESTIONE ALLEGATI FOTO/VIDEO
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Sends page console output to the debug log with its source line and file.
                Timber.d("MyApplication %s -- from line %s of %s", message, lineNumber, sourceID);
            }

            // GESTIONE ALLEGATI TRAMITE FOTOCAMERA
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Saves the page callback, then asks a camera app to write to a file in the
                // external storage root named after the current time, e.g. 143005.jpg at 14:30:05,
                // and remembers that URI in picUri for onActivityResult.
                mUploadMessage = uploadMsg;
                Toast.makeText(getApplicationContext(), mUploadMessage.toString(), Toast.LENGTH_LONG).show();
                Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Calendar cal = Calendar.getInstance();
                cal.getTime();
                SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.ITALY);
                File photo = new File(Environment.getExternalStorageDirectory(), time.format(cal.getTime()) + ".jpg");
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photo));
                picUri = Uri.fromFile(photo);
                startActivityForResult(photoPickerIntent, TAKE_PICTURE);
            }

            // GESTIONE ALLEGATI TRAMITE FOTOCAMERA (con parametro capture)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType,
                                        String capture) {
                // Same flow as the two-argument overload, but the file is named by the time alone
                // with no extension, e.g. 143005.
                mUploadMessage = uploadMsg;
                Toast.makeText(getApplicationContext(), mUploadMessage.toString(), Toast.LENGTH_LONG).show();
                Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Calendar cal = Calendar.getInstance();
                cal.getTime();
                SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.ITALY);
                File photo = new File(Environment.getExternalStorageDirectory(), time.format(cal.getTime()));
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photo));
                picUri = Uri.fromFile(photo);
                startActivityForResult(photoPickerIntent, TAKE_PICTURE);
            }


            // GESTIONE ALLEGATI TRAMITE FilePicker
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Opens the file picker library's activity with three allowed sources, camera,
                // application files and images, under the MULTIPLE_TYPES extra; returning true
                // tells the WebView that the result will come later through filePathCallback.
                mUploadMessage5 = filePathCallback;
                Intent intent = new Intent(BrowserActivity.this, FilePickerActivity.class);
                String[] types = new String[3];
                types[0] = "CAMERA";
                types[1] = "application/*";
                types[2] = "image/*";
                intent.putExtra("MULTIPLE_TYPES",types);
                startActivityForResult(intent, READ_REQUEST_CODE);
                return true;
            }

        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        // A camera capture returns picUri only on RESULT_OK; a cancelled capture reports null so
        // the page's request still finishes.
        if (requestCode == TAKE_PICTURE && mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode == RESULT_OK ? picUri : null);
            mUploadMessage = null;
        }
        if (requestCode == READ_REQUEST_CODE) {
            Uri result = null;
            if (resultIntent != null && resultCode == RESULT_OK) {
                // The picker's URI is read only on success with a result Intent; otherwise result
                // stays null and the page is told that nothing was chosen.
                result = FilePickerUriHelper.getUri(resultIntent);
            }
            if (result != null && (result.getScheme() == null || !result.getScheme().equals("file"))) {
                result = Uri.parse("file://" + result.toString());
            }
            Timber.d("Captured URI: %s", result);
            // The single-URI callback is served first; only when it is unset is the array callback
            // used, and a null result becomes an empty array so the chooser request still
            // completes.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(result != null ? new Uri[] {result} : new Uri[0]);
                mUploadMessage5 = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Verifica se la WebView può andare indietro nella navigazione, altrimenti comportamento standard
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    // OPZIONI IN ALTO NELLA PAGINA.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // inizio operazioni di logOut
        if (id == R.id.action_logout) {

            final Intent intent = new Intent(this, LoginActivity.class);

            // recupero l'indirizzo host salvato
            final String dominio = mPrefs.getString("host", "") + "/users/sign_out";
            Timber.d("Dominio logOut %s", dominio);
            // chiamata in get per deconnettere l'utente
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS).build();
            Request callApiRequest = new Request.Builder().url(dominio).build();

            Call call = client.newCall(callApiRequest);

            // OkHttp runs these callbacks on a background thread, so the toast and every WebView
            // or activity call below go through runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    BrowserActivity.this.runOnUiThread(() ->
                            Toast.makeText(getApplicationContext(),
                                    "Impossibile eseguire il logout, riprovare: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show());
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Any HTTP response counts as a completed logout, whatever its status; only a
                    // network failure goes to onFailure and leaves the session as it was.
                    response.close();
                    BrowserActivity.this.runOnUiThread(() -> {
                        // al termine della chiamata cancello cache e cookie per eseguire un logout
                        mWebView.clearCache(true);
                        clearCookies();

                        // azzoro i campi nelle preferenze tranne l'host
                        SharedPreferences.Editor shEditor = mPrefs.edit();
                        // The host written back is the address this screen was started with, so
                        // the login screen can offer it again while the email and password are
                        // blanked.
                        shEditor.putString("host", Url);
                        shEditor.putString("email", "");
                        shEditor.putString("password", "");
                        shEditor.apply();
                        startActivity(intent);
                        finish();
                    });
                }
            });
        }// fine operazioni di logout

        // operazioni per la navigazione verso la SettingsActivity
        if (id == R.id.action_settings) {

            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

            // Returning true marks the settings item as handled; the logout and dashboard branches
            // instead fall through to the superclass call.
            return true;

        }

        // pulsante per tornare alla pagina home
        if (id == R.id.action_dashboard) {

            // recarico la pagina iniziale di RailMobileForm
            mWebView.loadUrl(Url, headers);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reapplies the keep-screen-on flag from the value last read in onCreate or onStart,
        // without reading the preferences again.
        super.onResume();

        // Get value the screen mode form the shared preferences
        if (wakeUpStatus != null) {
            if (wakeUpStatus.equals("checked")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    protected void onStart() {
        // The preferences are read again on each start, so a change made in the settings screen
        // takes effect on returning to this one.
        super.onStart();

        // Get value the zoom mode form the shared preferences
        zoomInScreen = mPrefs.getString("zomm_in_screen", null);

        // Get value the screen mode form the shared preferences
        wakeUpStatus = mPrefs.getString("wake_up_status", null);
        if (wakeUpStatus != null) {
            if (wakeUpStatus.equals("checked")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Zoom is only changed when both values are known and differ, e.g. switching from "normal"
        // to "zoom" sets the scale to initialScale plus 50 and reloads; switching back restores
        // initialScale, such as 100, and reloads.
        if (zoomInScreen != null && lastZoomStatus !=null){
            Timber.d("ZoomValue onStart %s", zoomInScreen);
            Timber.d("ZoomValue lastValue onStart %s", lastZoomStatus);
            Timber.d("ZoomValue initialScale onStart %s", initialScale);

            if (!zoomInScreen.equals(lastZoomStatus)) {
                if (zoomInScreen.equals("zoom")) {
                    Timber.d("ZoomValue onStart final %s", zoomInScreen);
                    mWebView.setInitialScale(initialScale+50);
                    lastZoomStatus = "zoom";
                    mWebView.reload();
                } else {
                    Timber.d("ZoomValue onStart final %s", zoomInScreen);
                    mWebView.setInitialScale(initialScale);
                    lastZoomStatus = "normal";
                    mWebView.reload();
                }
            }
        }

        // Runs on every start, so permissions refused earlier are asked for again whenever the
        // screen comes back.
        checkAndRequestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used in checkAndRequestPermissions; if any permission is
        // still missing after the user answers, the closing dialog is shown.
        if (requestCode == 1) {
            List<String> neededPermissions = getNeededPermissions();
            if (!neededPermissions.isEmpty()) {
                showPermissionAlertDialog();
            }
        }
    }

    private void checkAndRequestPermissions() {
        List<String> neededPermissions = getNeededPermissions();
        // Only permissions not yet granted are requested; when all are granted, no system prompt
        // appears.
        if (!neededPermissions.isEmpty()) {
            String[] permissionArray = new String[neededPermissions.size()];
            permissionArray = neededPermissions.toArray(permissionArray);
            ActivityCompat.requestPermissions(this, permissionArray, 1);
        }
    }

    private List<String> getNeededPermissions() {
        List<String> neededPermissions = new ArrayList<>();
        // Collects every entry of Configuration.RUNTIME_PERMISSIONS that is not currently granted
        // to this app, in list order.
        for (String runtimePermission : Configuration.RUNTIME_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, runtimePermission) != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(runtimePermission);
            }
        }
        return neededPermissions;
    }

    private void showPermissionAlertDialog() {
        // Cancelling the dialog and pressing Chiudi both finish the activity, so the screen cannot
        // be used without every permission.
        new AlertDialog.Builder(this)
                .setTitle("Permessi mancanti")
                .setMessage("Verform non può funzionare se non si consentono tutti i permessi.")
                .setOnCancelListener(v -> finish())
                .setNeutralButton("Chiudi", (dialog, which) -> finish())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * La funzione si occupa di pulire i cookie salvati
     */
    @SuppressWarnings("deprecation")
    private void clearCookies() {
        // From API 22 CookieManager removes all cookies and flush writes the change to storage;
        // older versions go through CookieSyncManager, which has to be created before
        // CookieManager is used and then synced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @JavascriptInterface
    public void logout() {

        // Called from page script as Android.logout(); the WebView calls such methods on a
        // background thread of its own, and unlike the menu logout this request goes to the saved
        // host address itself.
        final String dominio = mPrefs.getString("host", "");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS).build();
        Request callApiRequest = new Request.Builder().url(dominio).build();
        Call call = client.newCall(callApiRequest);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                BrowserActivity.this.runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                        "Impossibile eseguire il logout, riprovare: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();
                // Same cleanup as the menu logout; the login Intent is built here, on the UI
                // thread, after the server has answered.
                BrowserActivity.this.runOnUiThread(() -> {
                    // al termine della chiamata cancello cache e cookie per eseguire un logout
                    mWebView.clearCache(true);
                    clearCookies();

                    // azzoro i campi nelle preferenze tranne l'host
                    SharedPreferences.Editor shEditor = mPrefs.edit();
                    shEditor.putString("host", Url);
                    shEditor.putString("email", "");
                    shEditor.putString("password", "");
                    shEditor.apply();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                });
            }
        });
    }

    /**
     * Inner client that uses the activity's headers, address, WebView and progress bar directly,
     * so it only works attached to this activity.
     */
    private class RailMobileFormWebViewClient extends WebViewClient {

        /**
         * This method check if there is a SslError with the Certificate on a WebPage and ask the user to continue or not
         * @param view webView
         * @param handler handler
         * @param error error
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            String message = "SSL Certificate error.";
            // Error types not listed keep the generic text; e.g. SSL_EXPIRED gives "The
            // certificate has expired. Do you want to continue anyway?".
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            // The WebView holds the load until the user picks: continue calls proceed and the page
            // goes on loading, cancel calls cancel and stops it.
            builder.setPositiveButton("continue", (dialog, which) -> handler.proceed());
            builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The description the WebView gives is shown briefly as a toast after the default
            // handling.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Handle the error description
            Toast.makeText(BrowserActivity.this, "Errore. " + description, Toast.LENGTH_SHORT).show();
        }

        /**
         * This method loads every URL inside the WebView, sending the authentication headers
         * (the Authorization one only to the platform's host)
         * @param view WebView
         * @param url String
         * @return boolean
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // `view` is the WebView associated with a redirect/Url request
            Map<String, String> sent = new HashMap<>(headers);
            // Authorization is kept only when the link's host equals the platform host, ignoring
            // case, e.g. a link to cdn.example.net from forms.example.org is loaded without it;
            // the other headers are always sent. Returning true means the WebView does not load
            // the URL itself.
            String platform = Uri.parse(Url).getHost();
            if (platform == null || !platform.equalsIgnoreCase(Uri.parse(url).getHost())) sent.remove("Authorization");
            mWebView.loadUrl(url, sent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Start the progress bar
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stop the progress bar if the page is loaded
            mProgressBar.setVisibility(View.GONE);

            // forzo il ridisegno della WebView
            mWebView.invalidate();
        }
    }

    /**
     * Background task that fetches one URL into the download directory and then opens the result;
     * doInBackground runs off the UI thread and onPostExecute on it.
     */
    private class UnsafeDownload extends AsyncTask<String, Integer, Integer> {

        /**
         * Start empty so that length checks below can tell whether a name or type has been found
         * yet.
         */
        private String FileName = "";
        private String FileMIME = "";
        private final File DownloadDirectory = new File("sdcard/Download/");
        /**
         * Set only once a file path has been chosen, and reset to null on an I/O or index error,
         * so onPostExecute opens the file only after the copy finished.
         */
        private File downloadedFile;

        @Override
        protected Integer doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Passes the WebView's cookies for this URL so that downloads needing the page's
                // session also work.
                connection.addRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(sUrl[0]));
                connection.setDoOutput(false);
                connection.connect();

                try {

                    // Getting filename
                    if (connection.getHeaderField("Content-Disposition") != null
                            && connection.getHeaderField("Content-Disposition").contains("filename")) {
                        // Takes the quoted name after filename= and keeps only its last path part,
                        // e.g. filename="a/b.pdf" gives b.pdf; with several matches the last one
                        // wins, and an unquoted name does not match.
                        Matcher matcher = Pattern.compile("(filename=)\"([^;]+)\"")
                                .matcher(connection.getHeaderField("Content-Disposition"));
                        while (matcher.find()) {
                            FileName = new File(matcher.group(2)).getName();
                        }
                    }

                    // Getting filemime
                    if (connection.getHeaderField("Content-Type").length() > 0) {
                        // Keeps a type only when both halves are in these lists, e.g.
                        // "application/pdf; charset=x" gives application/pdf, while
                        // application/vnd.ms-excel leaves FileMIME empty for the URL fallback.
                        Matcher matcher = Pattern.compile("(application|image|text|video|audio)/(pdf|jpeg|jpg|gif|png|doc|mpeg|mp4|avi)")
                                .matcher(connection.getHeaderField("Content-Type"));
                        while (matcher.find()) {
                            FileMIME = matcher.group(1) + "/" + matcher.group(2);
                        }
                    }

                } catch (java.lang.NullPointerException ignored) {}

                // Possibly it don't contain Content-Disposition, try to get filename from url
                if (FileName.length() <= 0) {
                    // Reads the decoded URL's final segment when it ends in a dot and two or three
                    // lowercase letters, e.g. .../files/report.pdf gives report and pdf; names
                    // like x.docx or URLs ending in a query do not match.
                    String url_decoded = URLDecoder.decode(url.toString(), "UTF-8");
                    Matcher matcher = Pattern.compile("([^/&=\\?]+)\\.([a-z]{2,3})$")
                            .matcher(url_decoded);
                    while (matcher.find()) {

                        FileName = matcher.group(1) + "." + matcher.group(2);

                        if (FileMIME.length() <= 0) {
                            if (matcher.group(2).contains("pdf")) {
                                FileMIME = "application/pdf";
                            } else if (matcher.group(2).contains("png") || matcher.group(2).contains("jpg") || matcher.group(2).contains("jpeg") || matcher.group(2).contains("gif")) {
                                FileMIME = "image/" + matcher.group(2);
                            } else if (matcher.group(2).contains("doc") || matcher.group(2).contains("rtf")) {
                                FileMIME = "application/msword";
                            } else if (matcher.group(2).contains("xls")) {
                                FileMIME = "application/vnd.ms-excel";
                            } else if (matcher.group(2).contains("ppt")) {
                                FileMIME = "application/vnd.ms-powerpoint";
                            } else if (matcher.group(2).contains("txt")) {
                                FileMIME = "text/plain";
                            } else if (matcher.group(2).contains("mp3")) {
                                FileMIME = "audio/mpeg";
                            } else if (matcher.group(2).contains("mp4")) {
                                FileMIME = "video/mp4";
                            } else if (matcher.group(2).contains("wav")) {
                                FileMIME = "audio/x-wav";
                            } else if (matcher.group(2).contains("avi")) {
                                FileMIME = "video/x-msvideo";
                            } else if (matcher.group(2).contains("mp3")) {
                                FileMIME = "audio/mpeg";
                            } else {
                                FileMIME = "*/*";
                            }
                        }
                    }
                }

                if (FileName.length() <= 0) {
                    FileName = "RailMobile_SenzaNome";
                    FileMIME = "*/*";
                }

                if (FileMIME.length() <= 0) {
                    FileMIME = "*/*";
                }

                // Find same name files and prepend the number of matches (or the next unused one)
                String[] len = DownloadDirectory.list((d, s) -> s.contains(FileName));
                if (len != null && len.length >= 1) {
                    int n = len.length;
                    while (new File(DownloadDirectory, "(" + n + ")_" + FileName).exists()) n++;
                    FileName = "(" + n + ")_" + FileName;
                }

                downloadedFile = new File(DownloadDirectory.getPath() + "/" + FileName);

                // Download file
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(downloadedFile);

                // Copies the body in 1 KB chunks until read returns -1 at end of stream.
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.close();
                input.close();

            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                // file incompleto o mancante: non va aperto
                downloadedFile = null;
            }
            // The result value is never used; onPostExecute decides from downloadedFile alone.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Open the downloaded file and notify user
            if (downloadedFile != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setDataAndType(Uri.fromFile(downloadedFile), FileMIME);
                    startActivity(intent);
                } catch (Exception wrong_mime) {
                    // Uncommon extension that don't have a proper registered MIME
                    intent.setDataAndType(Uri.fromFile(downloadedFile), "*/*");
                    startActivity(intent);
                }
            } else {
                // Shown whenever doInBackground cleared downloadedFile or never set it.
                Toast.makeText(BrowserActivity.this, "Download non riuscito", Toast.LENGTH_LONG).show();
            }
        }
    }
}
