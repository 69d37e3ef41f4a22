/*
 * Hosts an answerSpace web app inside a Cordova web view, with subclasses deciding which
 * answerSpace an intent refers to. onCreate adjusts the intent and calls initialise, which shows a
 * splash screen on Honeycomb and later, resolves the reference, creates the boot timer and
 * registers any deep-link handler. It then either loads the bundled index.html in offline mode or
 * fetches a whitelist on a background task and loads the answerSpace URL once that task finishes.
 * init configures the web view, its user agent and a boot listener that reports the result and
 * removes the splash. onDestroy cancels the task and releases the splash handler, boot timer and
 * web view in turn.
 */
package au.com.fenmenix.android.common.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.R;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;
import au.com.fenmenix.android.common.answerspace.view.AnswerSpaceChromeClient;
import au.com.fenmenix.android.common.answerspace.view.AnswerSpaceGingerWebViewClient;
import au.com.fenmenix.android.common.answerspace.view.AnswerSpaceWebViewClient;
import au.com.fenmenix.android.common.answerspace.view.AnswerSpaceWhitelistLoader;
import au.com.fenmenix.android.common.answerspace.view.BootTimer;
import au.com.fenmenix.android.common.answerspace.view.SplashScreenHandler;

import com.bugsnag.android.Bugsnag;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public abstract class AnswerSpaceActivity extends CordovaActivity {

    /**
     * Filled by the subclass in setAnswerSpaceReference; later supplies the title, name, domain,
     * whitelist request and start URL.
     */
    public AnswerSpaceReference ref;

    /**
     * Keyed by lowercased host name, one value per host; created in init, so setCookie and
     * getCookie depend on init having run.
     */
    private HashMap<String, String> cookies;

    private BootTimer bootTimer;

    /**
     * Null until the whitelist task completes; onResume re-applies it only once it is set.
     */
    private List<String> whiteListEntries;

    /**
     * Stays null in offline mode or when no answerSpace was found, which is why onDestroy checks
     * it.
     */
    private LoadWhitelistTask loadWhitelistTask;

    /**
     * Copied from ref in initialise and also sent to Bugsnag as metadata.
     */
    public String answerSpaceName;

    public String answerSpaceDomain;

    /**
     * Only created on Honeycomb and later; on older versions it stays null, so every use is
     * guarded.
     */
    private SplashScreenHandler splashScreenHandler;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        super.init();

        // The client is built first and attached further down with setWebViewClient; it receives
        // the injected scripts from buildJavascripts.
        webViewClient = makeWebViewClient(appView);

        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setPluginState(WebSettings.PluginState.ON);
        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Disable android app cache.
        appView.getSettings().setAppCacheEnabled(false);

        // Turn on local storage
        appView.getSettings().setDomStorageEnabled(true);

        // Turn on databases
        appView.getSettings().setDatabaseEnabled(true);
        // Web databases go under the app's private files directory, in a databases subfolder.
        appView.getSettings().setDatabasePath(getFilesDir().getPath() + "/databases/");

        WebSettings webSettings = appView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setSupportMultipleWindows(true);

        // The cookie sync manager has to exist before CookieManager is used on older platform
        // versions.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(new AnswerSpaceChromeClient(this, appView));

        cookies = new HashMap<String, String>();

        WebSettings settings = appView.getSettings();
        String useragent = settings.getUserAgentString();
        // Appends the build number so the server can tell app requests apart, e.g. build abc gives
        // "... PhoneGap/Cordova/BlinkGap (abc)".
        useragent += String.format(" PhoneGap/Cordova/BlinkGap (%s)",
                ((NativeApp) getApplication()).settings.getBuildNumber());
        settings.setUserAgentString(useragent);

        if (((NativeApp) getApplication()).settings.shouldEnableWebviewRemoteDebugging()) {
            enableWebviewDebugging();
        }

        // Relies on bootTimer having been created in initialise, since it is used here without a
        // null check.
        bootTimer.addBootStatusListener(new BootTimer.AnswerSpaceBootStatusListener() {
            @Override
            public void onFinishedBooting(BootTimer timer) {
                String msg;
                // On failure the error is both logged and shown to the user as a long toast; on
                // success only the elapsed time is logged.
                if (timer.getStatus() == BootTimer.BootStatus.ERROR) {
                    msg = String.format("Failed to boot answerSpace. Error: %s, Boot Time: %d",
                            timer.getErrorMessage(),
                            timer.getBootTimeMillis());
                    Toast.makeText(AnswerSpaceActivity.this, "Failed to load answerSpace: " + timer.getErrorMessage(),
                            Toast.LENGTH_LONG).show();
                } else {
                    msg = String.format("Finished booting answerspace in %d ms", timer.getBootTimeMillis());
                }
                Log.d(TAG, msg);

                // The splash handler exists only on Honeycomb and later, so this version check
                // keeps older devices from touching a null handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (splashScreenHandler.isSplashScreenVisible()) {
                        splashScreenHandler.dismissSplashScreen();
                    }
                }
            }
        });

        // The listener is registered before the timer starts, so it cannot miss the finish event.
        bootTimer.startTimer();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableWebviewDebugging() {
        // @TargetApi only silences lint; this runtime check is what stops the call on versions
        // before KitKat, where it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public BootTimer getBootTimer() {
        return bootTimer;
    }

    /**
     * @return the splashScreenHandler
     */
    public SplashScreenHandler getSplashScreenHandler() {
        return splashScreenHandler;
    }

    /**
     * Builds a map from script name to file contents for the web view client. The three core
     * scripts are keyed by bare file name, and plugin scripts by their path relative to www/. Any
     * script that cannot be opened is left out of the map, so the map holds only the files
     * actually present in the assets.
     */
    private Map<String, String> buildJavascripts() {
        Map<String, String> ret = new HashMap<String, String>();

        try {
            ret.put("cordova.js", convertStreamToString(getAssets().open("www/cordova.js")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ret.put("blinkgap_inject.js", convertStreamToString(getAssets().open("www/blinkgap_inject.js")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ret.put("cordova_plugins.js", convertStreamToString(getAssets().open("www/cordova_plugins.js")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] pluginJSFiles = new String[] {
                // CORDOVA
                "plugins/org.apache.cordova.media/www/Media.js",
                "plugins/org.apache.cordova.media/www/MediaError.js",
                "plugins/org.apache.cordova.battery-status/www/battery.js",
                "plugins/org.apache.cordova.camera/www/Camera.js",
                "plugins/org.apache.cordova.camera/www/CameraConstants.js",
                "plugins/org.apache.cordova.camera/www/CameraPopoverHandle.js",
                "plugins/org.apache.cordova.camera/www/CameraPopoverOptions.js",
                "plugins/org.apache.cordova.device/www/device.js",
                "plugins/org.apache.cordova.device-motion/www/Acceleration.js",
                "plugins/org.apache.cordova.device-motion/www/accelerometer.js",
                "plugins/org.apache.cordova.device-orientation/www/compass.js",
                "plugins/org.apache.cordova.device-orientation/www/CompassError.js",
                "plugins/org.apache.cordova.device-orientation/www/CompassHeading.js",
                "plugins/org.apache.cordova.dialogs/www/android/notification.js",
                "plugins/org.apache.cordova.dialogs/www/notification.js",
                "plugins/org.apache.cordova.file/www/DirectoryEntry.js",
                "plugins/org.apache.cordova.file/www/DirectoryReader.js",
                "plugins/org.apache.cordova.file/www/Entry.js",
                "plugins/org.apache.cordova.file/www/File.js",
                "plugins/org.apache.cordova.file/www/FileEntry.js",
                "plugins/org.apache.cordova.file/www/FileError.js",
                "plugins/org.apache.cordova.file/www/FileReader.js",
                "plugins/org.apache.cordova.file/www/FileSystem.js",
                "plugins/org.apache.cordova.file/www/android/FileSystem.js",
                "plugins/org.apache.cordova.file/www/fileSystems.js",
                "plugins/org.apache.cordova.file/www/fileSystemPaths.js",
                "plugins/org.apache.cordova.file/www/fileSystems-roots.js",
                "plugins/org.apache.cordova.file/www/FileUploadOptions.js",
                "plugins/org.apache.cordova.file/www/FileUploadResult.js",
                "plugins/org.apache.cordova.file/www/FileWriter.js",
                "plugins/org.apache.cordova.file/www/Flags.js",
                "plugins/org.apache.cordova.file/www/LocalFileSystem.js",
                "plugins/org.apache.cordova.file/www/Metadata.js",
                "plugins/org.apache.cordova.file/www/ProgressEvent.js",
                "plugins/org.apache.cordova.file/www/requestFileSystem.js",
                "plugins/org.apache.cordova.file/www/resolveLocalFileSystemURI.js",
                "plugins/org.apache.cordova.file-transfer/www/FileTransfer.js",
                "plugins/org.apache.cordova.file-transfer/www/FileTransferError.js",
                "plugins/org.apache.cordova.inappbrowser/www/InAppBrowser.js",
                "plugins/org.apache.cordova.media-capture/www/capture.js",
                "plugins/org.apache.cordova.media-capture/www/CaptureAudioOptions.js",
                "plugins/org.apache.cordova.media-capture/www/CaptureError.js",
                "plugins/org.apache.cordova.media-capture/www/CaptureImageOptions.js",
                "plugins/org.apache.cordova.media-capture/www/CaptureVideoOptions.js",
                "plugins/org.apache.cordova.media-capture/www/MediaFile.js",
                "plugins/org.apache.cordova.media-capture/www/MediaFileData.js",
                "plugins/org.apache.cordova.network-information/www/Connection.js",
                "plugins/org.apache.cordova.network-information/www/network.js",
                "plugins/org.apache.cordova.vibration/www/vibration.js",
                // Custom
                "plugins/au.com.fenmenix.cordova.barcodereader/www/BarcodeReader.js",
                "plugins/au.com.fenmenix.cordova.touchdraw/www/TouchDraw.js",
                "plugins/au.com.fenmenix.cordova.devicecapabilities/www/DeviceCapabilities.js",
                "plugins/au.com.fenmenix.cordova.offline/www/offlineplugin.js",
                "plugins/com.urbanairship.phonegap.PushNotification/www/PushNotification.js",
                "plugins/nl.x-services.plugins.calendar/www/Calendar.js",
                "plugins/au.com.fenmenix.cordova.bootstatus/www/BootStatus.js",
                "plugins/uk.co.whiteoctober.cordova.appversion/www/AppVersionPlugin.js",
                "plugins/com.chariotsolutions.nfc.plugin/www/phonegap-nfc.js"
        };

        // Each plugin file is opened under www/; a missing one is logged and skipped instead of
        // stopping the loop.
        for (String pluginPath : pluginJSFiles) {
            InputStream stream;
            try {
                stream = getAssets().open("www/" + pluginPath);
                ret.put(pluginPath, convertStreamToString(stream));
                Log.d("AnswerSpaceActivity", "Loaded asset JS for path:" + pluginPath);
            } catch (IOException e) {
                Log.d("AnswerSpaceActivity", "Unable to load asset JS for path:" + pluginPath);
            }
        }

        return ret;
    }

    // Reads the whole stream and closes it.
    public static String convertStreamToString(java.io.InputStream is) {
        // The \A delimiter only matches at the start of input, so the first token is the whole
        // stream, and an empty stream has no token, which yields "". Closing the Scanner also
        // closes the stream it wraps.
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        String content = s.hasNext() ? s.next() : "";
        s.close();
        return content;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bugsnag.onActivityCreate(this);

        Intent intent = getIntent();
        // Keys are lowercased, e.g. "setfullscreen", and added before super.onCreate so any read
        // of this intent during creation already sees them.
        intent.putExtra("SetFullscreen".toLowerCase(), "false");
        intent.putExtra("ShowTitle".toLowerCase(), "true");

        super.onCreate(savedInstanceState);

        // Everything specific to the answerSpace happens after the Cordova activity has been
        // created.
        initialise(intent);
    }

    /**
     * Can run more than once on the same activity, so a splash left from an earlier run is
     * dismissed first. The layout is set before the splash handler is created, and on older
     * versions the Cordova root view is shown directly instead.
     */
    protected void initialise(Intent intent) {

        if ((splashScreenHandler != null) && splashScreenHandler.isSplashScreenVisible()) {
            splashScreenHandler.dismissSplashScreen();
        }

        setContentView(R.layout.activity_answerspace);

        int splashTimeout = ((NativeApp) getApplication()).settings.getSplashScreenTimeout();
        // The splash notification is hidden this long after the splash times out; for example, a
        // load timeout of 20000 ms and a splash timeout of 3000 ms give 17000 ms.
        int hideNotificationDelay = this.loadUrlTimeoutValue - splashTimeout;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.splashScreenHandler = new SplashScreenHandler(
                    this, splashTimeout, hideNotificationDelay);
            this.splashScreenHandler.showSplashScreen();
        } else {
            setContentView(root);
        }

        boolean answerSpaceFound = setAnswerSpaceReference(intent);

        // When no answerSpace is found, a non-cancelable dialog finishes the activity, and the
        // early return leaves bootTimer and the other fields unset.
        if (!answerSpaceFound) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_answerspace_not_found)
                    .setMessage(R.string.error_failed_to_find_answerspace)
                    .setCancelable(false)
                    .setNeutralButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
            return;
        }

        setTitle(ref.getDisplayName());
        answerSpaceName = ref.getAnswerSpaceName();
        answerSpaceDomain = ref.getDomain();
        Bugsnag.addToTab("AnswerSpace Data", "answerSpaceName", answerSpaceName);
        Bugsnag.addToTab("AnswerSpace Data", "answerSpaceDomain", answerSpaceDomain);

        // Must exist before handleCustomURLRequest, which adds its listener to this timer.
        bootTimer = new BootTimer(this);

        handleCustomURLRequest(intent);

        NativeApp application = (NativeApp) getApplication();
        // Offline mode loads the bundled page straight away and never fetches a whitelist;
        // otherwise nothing is loaded until the whitelist task finishes.
        if (application.settings.isOfflineModeEnabled()) {
            String indexHtml = "file:///android_asset/www/index.html";
            loadUrl(indexHtml);
        } else {
            // Load whitelist in background task
            loadWhitelistTask = new LoadWhitelistTask();
            loadWhitelistTask.execute();
        }

    }

    /**
     * Places the root view in the splash screen handler while the splash screen is visible,
     * otherwise uses it as the content view.
     */
    @Override
    protected void createViews() {

        // CordovaActivity.createViews makes root the content view, so the splash layout is put back
        final View splashLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        super.createViews();

        // While the splash is up, the Cordova root is handed to the handler to show later, and the
        // splash layout saved before super.createViews is put back as the content.
        if ((splashScreenHandler != null) && splashScreenHandler.isSplashScreenVisible()) {
            splashScreenHandler.setMainView(root);
            setContentView(splashLayout);
        } else {
            setContentView(root);
        }
    }

    /**
     * Queues delivery of the intent's data URI to the page once booting succeeds; with no URI, or
     * an empty one, nothing is registered.
     */
    protected void handleCustomURLRequest(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null && !uri.toString().isEmpty()) {
            final String uriString = uri.toString();

            Log.d(TAG, "Registering boot status listener for custom uri request: " + uriString);
            getBootTimer().addBootStatusListener(new BootTimer.AnswerSpaceBootStatusListener() {

                @Override
                public void onFinishedBooting(BootTimer timer) {
                    // A failed boot drops the request, since the page has no handleOpenURL to
                    // call.
                    if (timer.getStatus() == BootTimer.BootStatus.SUCCESS) {
                        Log.d(TAG, "handling custom uri request: " + uriString);
                        // Escape for use inside a single-quoted JavaScript string literal
                        String escaped = uriString.replace("\\", "\\\\").replace("'", "\\'");
                        // Backslashes are escaped before quotes so the added backslashes are not
                        // doubled, e.g. a'b becomes a\'b.
                        sendJavascript(String.format("handleOpenURL('%s');", escaped));
                    }
                }
            });
        }
    }

    /**
     * Sets an AnswerSpace reference from an Intent.
     *
     * @return true if an AnswerSpace reference was found, otherwise false
     */
    protected abstract boolean setAnswerSpaceReference(Intent intent);

    /**
     * Stores one cookie string per host and replaces any earlier value for the same host. Hosts
     * are lowercased, so a mixed-case host and its lowercase form share an entry; a malformed URL
     * is ignored silently.
     */
    public void setCookie(String url, String c) {
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return;
        }
        String host = parsedUrl.getHost();
        String normalised = host.toLowerCase();
        Log.d(TAG, "setting cookie for " + normalised);
        cookies.put(normalised, c);
    }

    /**
     * Looks up by the same lowercased host as setCookie; returns null for a malformed URL or a
     * host with no stored cookie.
     */
    public String getCookie(String url) {
        String s = null;
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            return s;
        }

        String host = parsedUrl.getHost();
        String normalised = host.toLowerCase();
        Log.d(TAG, "getting cookie for " + normalised);
        s = cookies.get(normalised);
        return s;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.answer_space, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item opens AboutActivity; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the local broadcast receiver for splash screen if a handler exists
        if (this.splashScreenHandler != null) {
            // Re-registers the splash receiver that onPause unregisters.
            this.splashScreenHandler.splashRegisterReceiver();
        }

        // The stored entries are added back to Cordova's Config on each resume once the task has
        // finished; before that nothing is added.
        if (whiteListEntries != null) {
            addWhiteListEntriesToConfig(whiteListEntries);
        }

    }

    private static void addWhiteListEntriesToConfig(List<String> whiteListEntries) {
        for (String s : whiteListEntries) {
            Config.addWhiteListEntry(s, false);
        }
    }

    @Override
    protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
        // Below Honeycomb the Ginger variant is used, e.g. API 10 gets
        // AnswerSpaceGingerWebViewClient. The scripts are read from the assets again on every
        // call.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new AnswerSpaceGingerWebViewClient(this, webView,
                buildJavascripts()) : new AnswerSpaceWebViewClient(this, webView, buildJavascripts());
    }

    @Override
    public void onDestroy() {
        if (loadWhitelistTask != null) {
            // Cancelling the AsyncTask means its onPostExecute will not run, so no whitelist is
            // applied and no URL is loaded into a web view that is being destroyed.
            loadWhitelistTask.cancel(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (this.splashScreenHandler != null) {
                this.splashScreenHandler.onActivityDestroyed();
            }
        }

        if (bootTimer != null) {
            // Null when initialise returned early, so there is no timer to clean up.
            bootTimer.cleanUp(this);
        }

        if (appView != null) {
            // Make sure the WebView has been removed from the view hierarchy prior to calling destroy
            ViewGroup parent = (ViewGroup) appView.getParent();
            if (parent != null) {
                parent.removeView(appView);
            }
            // The clients are cleared and the views removed before destroy, and appView is set to
            // null so onMessage and onDetachedFromWindow skip it afterwards.
            appView.handleDestroy();
            appView.setWebChromeClient(null);
            appView.setWebViewClient(null);
            appView.removeAllViews();
            appView.destroy();
            appView = null;
        }

        super.onDestroy();

        // Cleared only after super.onDestroy, so the superclass still sees the client during its
        // own teardown.
        webViewClient = null;
    }

    /**
     * Pauses the webview, unregisters the local broadcast receiver if a splash screen is still present
     */
    @Override
    public void onPause() {

        // Unregister receiver for splash screen
        if ((this.splashScreenHandler != null) &&
                this.splashScreenHandler.isSplashScreenVisible()) {
            this.splashScreenHandler.splashUnregisterReceiver();
        }

        super.onPause();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // After onDestroy sets appView to null, messages are dropped and null is returned instead
        // of reaching the superclass.
        if (appView == null) {
            return null;
        } else {
            return super.onMessage(id, data);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the web view if it is still around when the window goes away; after onDestroy
        // it is null and this is skipped.
        if (appView != null) {
            appView.removeAllViews();
            appView.destroy();
        }
    }

    // Loads the whitelist on a background thread so the main thread is not blocked by the request.
    private class LoadWhitelistTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Runs off the main thread and fetches entries for the current answerSpace with a fixed
         * Android 2.3 style user agent plus the build number. The results are copied into a new
         * list that is handed to onPostExecute.
         */
        @Override
        protected List<String> doInBackground(Void... args) {
            List<String> ret = new LinkedList<String>();

            String userAgent = "Mozilla/5.0 (Linux; U; Android 2.3; en-us; Nexus One Build/FRF91) " +
                    "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile " +
                    "Safari/533.1 Cordova/PhoneGap/BlinkGap (" +
                    ((NativeApp) getApplication()).settings.getBuildNumber() + ")";

            ret.addAll(AnswerSpaceWhitelistLoader.LoadWhitelist(ref, userAgent));

            return ret;
        }

        /**
         * Runs on the main thread: it stores the entries for onResume and adds them to Config
         * before loading the answerSpace URL, so the first page load already has the whitelist in
         * place.
         */
        @Override
        protected void onPostExecute(List<String> whiteListEntries) {
            AnswerSpaceActivity.this.whiteListEntries = whiteListEntries;
            addWhiteListEntriesToConfig(whiteListEntries);
            AnswerSpaceActivity.this.loadUrl(ref.toUri().toString());
        }

    }

}
