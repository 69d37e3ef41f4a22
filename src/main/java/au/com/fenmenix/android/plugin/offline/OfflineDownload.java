/*
 * Downloads an answer space's web resources into the app's private files directory so they can be
 * used offline, and serves them back to the web view as a Cordova plugin. execute maps each action
 * string to an AsyncTask, and most of these tasks extend BackgroundDownload and reuse its helpers
 * for fetching, saving, parsing the appcache manifest and reading or appending the downloaded-list
 * file. Static fields set in initialize are shared by every task: the files-dir prefix, the
 * manifest and list paths, the domain, the protocol and the initial URL. SetOptions later replaces
 * the protocol, the whitelist, the manifest URL and the shared UriHandler. Each task ends in
 * downloadFinished, which calls success with the result string, or error with a redirect URL when
 * the result is null.
 */
package au.com.fenmenix.android.plugin.offline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import au.com.fenmenix.android.common.R;
import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;

public class OfflineDownload extends CordovaPlugin {

    /**
     * Used by both notify calls in FetchResources, so the progress updates and the final
     * "complete" message replace one and the same notification.
     */
    public static final int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1;

    private BackgroundDownload bgExecute = null;
    /**
     * Application context, held statically so the inner tasks can build notifications and intents
     * after initialize has run.
     */
    static Context context;
    /**
     * Callback of the most recent execute call, which downloadFinished reports to.
     * BackgroundDownload tasks put their own callback back here before they report.
     */
    CallbackContext callback;

    static ConnectivityManager connMgr;

    /**
     * Starts as a bare file name; initialize rewrites it to an absolute path inside the files
     * directory.
     */
    static String defaultAppcacheFile = "appcache.manifest";
    /**
     * Each line of this file has the form "uri":"localPath". save2DownloadedLists appends lines in
     * that form and getFetchedLists parses them back.
     */
    static String downloadedLists = "downloadedList.dat";
    /**
     * Canonical path of the files directory. isWithinFilesDir compares paths against this prefix,
     * and swapFolders builds its two folder paths from it.
     */
    static String filePathPrex;

    static AnswerSpaceReference ref;

    static String initialURL;
    /**
     * Set only by SetOptions. CheckForUpdates fetches it, so setOptions has to run before
     * checkForUpdates can reach the remote manifest.
     */
    static String manifestFileURL;
    /**
     * Shared handler that SetOptions creates. BackgroundDownload.init takes it when it is set, and
     * otherwise gives the task a private new one.
     */
    static UriHandler uriHandler;
    /**
     * Defaults to the answer space domain alone; SetOptions replaces it with the list passed in
     * its options.
     */
    static String[] whitelistDomains;
    static String domain;
    static String protocol;
    private CordovaInterface cordovaInterface;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Resolves the absolute paths and the answer space settings that every task reads later.
     * getCanonicalPath is the only call that can raise the caught IOException, and when it fails
     * every assignment after it is skipped, including connMgr and both flags.
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        try {
            context = webView.getContext().getApplicationContext();
            cordovaInterface = cordova;
            filePathPrex = context.getFilesDir().getCanonicalPath();

            // The startsWith test stops the prefix being added twice when initialize runs again,
            // because the field is static. For example, "appcache.manifest" becomes
            // "<files>/appcache.manifest" on the first run and keeps that value on any later run.
            defaultAppcacheFile = defaultAppcacheFile.startsWith(filePathPrex) ?
                    defaultAppcacheFile : (filePathPrex + '/' + defaultAppcacheFile);

            downloadedLists = downloadedLists.startsWith(filePathPrex) ?
                    downloadedLists : (filePathPrex + '/' + downloadedLists);

            connMgr = (ConnectivityManager) webView.getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The host activity has to be an AnswerSpaceActivity; the cast is not covered by the
            // IOException catch.
            ref = ((AnswerSpaceActivity) cordova.getActivity()).ref;
            domain = ref.getDomain();
            protocol = Utils.defaultProtocol;
            // For domain example.com and answer space name demo, this gives protocol +
            // "example.com/demo/?". SetOptions does not rebuild it, so it keeps the protocol
            // chosen here.
            initialURL = protocol + domain + "/" + ref.getAnswerSpaceName() + "/?";

            Utils.setInjectionJSs();

            whitelistDomains = new String[1];
            whitelistDomains[0] = domain;

            mNotifyManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Only initialize sets offline mode to true. execute clears it as soon as a network is
            // available, so after that the plugin stays online for the rest of its life.
            isOfflineMode = true;
            bePaused = false;
        } catch (IOException e) {
            LOG.e("OfflineDownload", e.getMessage());
        }
    }

    boolean isOfflineMode;
    /**
     * Set by onDestroy and cleared by onResume. While it is set, downloadFinished drops every
     * result.
     */
    boolean bePaused;
    /**
     * Chooses a task from the action and the online state. The order of the chain matters: an
     * online-only action that arrives while offline skips its branch and reaches the final
     * isOfflineMode branch. For example, checkForUpdates while offline runs a plain
     * BackgroundDownload, which returns the already-downloaded paths.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
            final CallbackContext callbackContext) throws JSONException {

        // The network is checked on every call. Once a network is seen here, isOfflineMode stays
        // false.
        if (this.checkNetworkStatus() > Utils.NO_NETWORK) {
            this.isOfflineMode = false;
        }
        this.callback = callbackContext;
        // A task runs only once, so none is kept from an earlier call.
        this.bgExecute = null;
        if ("download".equals(action)) {
            if (!isOfflineMode) {
                // DownloadUris bypasses bgExecute and reports through downloadFinished on its own,
                // so execute returns at once.
                new DownloadUris().execute(args);
                return true;
            }
        } else if ("setOptions".equals(action)) {
        	this.bgExecute = new SetOptions(callback);
        } else if (!this.isOfflineMode && "checkForUpdates".equals(action)) {
        	this.bgExecute = new CheckForUpdates(callback);
        } else if (!this.isOfflineMode && "fetchResources".equals(action)) {
        	this.bgExecute = new FetchResources(callback);
        } else if ("clear".equals(action)) {
        	this.bgExecute = new ClearDownload(callback);
        } else if ("listResources".equals(action)) {
        	this.bgExecute = new ListResources(callback);
        } else if ("retrieveContent".equals(action)) {
        	this.bgExecute = new RetrieveContent(callback);
        } else if (isOfflineMode) {
        	this.bgExecute = new BackgroundDownload(callback);
        }

        // With no task for the action, the error path of downloadFinished runs.
        if (this.bgExecute != null) {
        	this.bgExecute.execute(args);
        } else {
            // This is reached by "download" while offline, because the first branch matches
            // without creating a task and the rest of the chain is skipped. It is also reached by
            // any unknown action while online.
            this.downloadFinished(null);
        }
        return true;
    }

    @Override
    public void onPause(boolean multitasking) {
    }

    @Override
    public void onResume(boolean multitasking) {
        bePaused = false;
    }

    @Override
    public void onDestroy() {
        bePaused = true;
    }

    public void downloadFinished (String urls) {
        if (bePaused) {
            return;
        }

        if (urls != null) {
            this.callback.success(urls);
        } else {
            String redirectTo = "file:///android_asset/www/error.html";
            if (this.checkNetworkStatus() > Utils.NO_NETWORK) {
                redirectTo = "https://" + ref.getDomain() + "/" +
                    ref.getAnswerSpaceName() + "/?";
            }
            this.callback.error(redirectTo);
        }
    }

    /**
     * Canonicalising resolves ".." and symbolic links before the prefix test. Requiring the
     * separator after the prefix rejects the files directory itself and sibling paths such as
     * "<files>X". Null input, or a call made before initialize has set the prefix, gives false.
     */
    private static boolean isWithinFilesDir(String path) {
        if (path == null || filePathPrex == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            return canonical.startsWith(filePathPrex + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns one of the three Utils constants, and callers compare the value with NO_NETWORK
     * using ">".
     */
    public int checkNetworkStatus() {
        // Checks availability, not an active connection; wifi wins when both are available.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isAvailable()) {
            return Utils.WIFI_AVAILABLE;
        }
        if (mobile != null && mobile.isAvailable()) {
            return Utils.MOBILE_AVAILABLE;
        }
        return Utils.NO_NETWORK;
    }

    /**
     * For each JSON object in the first argument, builds a UriHandler and downloads every URI it
     * lists straight to its final local path. It returns the local path of the first URI found on
     * disk or saved, or null when there is none, which downloadFinished reports as an error.
     */
    public class DownloadUris extends AsyncTask<JSONArray, String, String> {
        /**
         * Reassigned for each JSON entry. save2File reads this field, so it has to hold the
         * handler of the entry currently being downloaded.
         */
        UriHandler uriHandler;
        /**
         * Never assigned, so onPostExecute reports through the outer callback as it is when the
         * task finishes.
         */
        CallbackContext callbackContext;
        @Override
        protected String doInBackground(JSONArray... uriSets) {
            String originalIndexUri = null;
            // One client and one request object serve every URI; only the URI of the request
            // changes from one fetch to the next.
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpRequst = new HttpGet();
            HttpProtocolParams.setUserAgent(httpClient.getParams(), HttpDownloader.getUserAgent());
            for (int i = 0; i < uriSets[0].length(); i++) {
                try {
                    // An entry that is not a JSON object is logged and skipped, and the remaining
                    // entries still run.
                    uriHandler = UriHandler.getUriHandler(uriSets[0].getJSONObject(i));
                } catch (JSONException e) {
                    LOG.e("OfflineDownload", e.getMessage());
                    continue;
                }
                for (String localUri : uriHandler.getUris()) {
                    HttpResponse response = null;

                    String inputUri = uriHandler.getLocalUri(localUri, false);
                    // When the action is "new", a file that already exists is not fetched again,
                    // but it can still become the returned index path.
                    if (uriHandler.action.equals("new")
                        && new File(inputUri).exists()) {

                        // getUris is a HashSet, whose iteration order is not defined, so "first"
                        // here depends on that order and not on the order of the input.
                        if (originalIndexUri == null) {
                            originalIndexUri = inputUri;
                        }
                        continue;
                    }

                    try {
                        String downloadUri = uriHandler.getOnlineUri(localUri);
                        httpRequst.setURI(new URI(downloadUri));
                        response = httpClient.execute(httpRequst);
                        if (response != null && response.getEntity() != null) {

                            // save2File closes the response stream in its finally block.
                            save2File(response.getEntity().getContent(), localUri, uriHandler.getUris());

                            if (originalIndexUri == null) {
                                originalIndexUri = inputUri;
                            }
                        } else {
                            LOG.i("OfflineDownload", "request uri failed: " + localUri);
                        }
                    } catch (URISyntaxException e) {
                        LOG.e("OfflineDownload", e.getMessage());
                    } catch (ClientProtocolException e) {
                        LOG.e("OfflineDownload", e.getMessage());
                    } catch (IOException e) {
                        LOG.e("OfflineDownload", e.getMessage());
                    }
                }
            }
            return originalIndexUri;
        }

        /**
         * Resolves the final local path again and writes to it only if the path lies inside the
         * files directory. A plain text file is read completely into memory and passed through the
         * handler's filter with the full URI set; any other file is copied straight through in
         * 10240-byte chunks.
         */
        private void save2File(InputStream responseStream, String localUri, HashSet<String> uris)
            throws URISyntaxException {
            File fl;
            FileOutputStream fOut = null;
            try {
                String fullPath = uriHandler.getLocalUri(localUri, false);
                if (!isWithinFilesDir(fullPath)) {
                    return;
                }
                fl = new File(fullPath);
                File pf = fl.getParentFile();
                if (pf != null) {
                    pf.mkdirs();
                }
                // The parent folder has to exist as a directory after mkdirs, otherwise nothing is
                // written and the method returns quietly.
                if (!pf.exists() || !pf.isDirectory()) {
                    return;
                }

                if (!fl.exists() || !fl.isFile()) {
                    fl.createNewFile();
                }
                if (!fl.exists() || !fl.isFile()) {
                    return;
                }
                fOut = new FileOutputStream(fl);

                if (fOut != null) {
                    byte[] bufferArray = new byte[10240];
                    int buflen = 0;
                    ByteArrayOutputStream responseStr = new ByteArrayOutputStream();
                    if (Utils.isPlainTextFile(fullPath)) {
                        while((buflen = responseStream.read(bufferArray)) != -1) {
                            responseStr.write(bufferArray, 0, buflen);
                        }
                        // ByteArrayOutputStream.toString() decodes the bytes with the platform
                        // default charset before filtering.
                        byte[] filteredBytes = uriHandler.getFilteredBytes(responseStr.toString(),
                            uris);
                        fOut.write(filteredBytes, 0, filteredBytes.length);
                    } else {
                        while((buflen = responseStream.read(bufferArray)) != -1) {
                            fOut.write(bufferArray, 0, buflen);
                        }
                    }
                }
                // The finally block closes the stream again, and a second close of a
                // FileOutputStream has no effect.
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                LOG.e("OfflineDownload", e.getMessage());
            } finally {
                if (responseStream != null) {
                    try {responseStream.close();} catch (IOException e) {
                            LOG.i("OfflineDownload", e.getMessage());}
                }
                if (fOut != null) {
                    try {fOut.close();} catch (IOException e) {
                        LOG.i("OfflineDownload", e.getMessage());}
                }
            }
            return;
        }

        @Override
        protected void onPostExecute(String res) {
            OfflineDownload.this.downloadFinished(res);
        }
    }

    /**
     * Base task. When online, it refetches every CACHE entry of the local manifest together with
     * the initial URL, swaps the temp folder into place and appends any new entries to the list
     * file. When offline, it returns every local path already known in the list. Subclasses
     * override doInBackground and reuse the helpers and the reporting in onPostExecute.
     */
    public class BackgroundDownload extends AsyncTask<JSONArray, String, String> {
        UriHandler uriHandler;
        HttpDownloader httpDownloader;
        /**
         * Captured when the task is created, so a later execute call cannot redirect this task's
         * result.
         */
        CallbackContext callbackContext;

        /**
         * init runs on the thread that calls execute, so the list file is read there before the
         * background work starts.
         */
        BackgroundDownload(CallbackContext callbackContext) {
            this.init(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... opts) {
            String[] results = null;
            try {
                if (!isOfflineMode) {
                    // With no manifest file this is null. The later loop over it then throws, and
                    // the catch below ends the online branch before the list file is appended.
                    String[] manifestResources = this.getFetchUris(defaultAppcacheFile);
                    results = this.doFetchResources(manifestResources, false);
                    // initialURL is normally set, so results is replaced here and the reply holds
                    // just the index page's local path.
                    if (initialURL != null) {
                        results = this.doFetchResources(new String[]{initialURL}, false);
                    }

                    // Passing null for fetchUris skips the per-file rewrite, so the answerspace
                    // folder is deleted and tempanswerspace is renamed into its place.
                    this.swapFolders(uriHandler.downloadedLists, null);
                    HashSet<String> newDownloadUris = new HashSet<String>();
                    // The list is read again from disk rather than taken from the in-memory map
                    // that doFetchResources updated, so only entries missing from the file get
                    // appended.
                    HashMap<String, String> downloadedUris =
                        this.getFetchedLists(downloadedLists);
                    // The check compares local paths, which are the map's values, not URIs; a URI
                    // whose local path is already listed under another key counts as downloaded.
                    if (!downloadedUris.containsValue(uriHandler
                        .getLocalUri(initialURL, false))) {
                        newDownloadUris.add(initialURL.trim());
                    }
                    for (int i = 0; i < manifestResources.length; i++) {
                        String uri = manifestResources[i];
                        if (!downloadedUris.containsValue(uriHandler
                            .getLocalUri(uri, false))) {
                            newDownloadUris.add(uri.trim());
                        }
                    }
                    this.save2DownloadedLists(newDownloadUris);
                }
            } catch (Exception e) {
                LOG.e("OfflineDownload", "" + e.getMessage());
            }
            // This covers offline mode and a failure before fetching. If the list is empty too,
            // getStringFromArray returns null and the call ends on the error path.
            if (results == null) {
                results = uriHandler.downloadedLists.values().toArray(
                    new String[uriHandler.downloadedLists.size()]);
            }
            return this.getStringFromArray(results);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Every new task overwrites downloadedLists on the shared handler with the contents of the
         * list file. getFetchedLists returns an empty map, not null, when the file is missing.
         */
        protected void init (CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
            this.httpDownloader = new HttpDownloader(cordovaInterface);
            if (OfflineDownload.uriHandler != null) {
                this.uriHandler = OfflineDownload.uriHandler;
            } else {
                this.uriHandler = new UriHandler();
            }
            this.uriHandler.downloadedLists = this.getFetchedLists(downloadedLists);
            if (this.uriHandler.downloadedLists == null) {
                this.uriHandler.downloadedLists = new HashMap<String, String>(0);
            }
        }

        /**
         * Downloads each URI and records it under its final local path. flag true writes to that
         * final path; false writes to the temp path that swapFolders later promotes. URIs that
         * fail are logged and left out of the result, and a null array gives null.
         */
        protected String[] doFetchResources(String[] uris, boolean flag) {
            ArrayList<String> fetchedUris = new ArrayList<String>();
            if (uris == null) {
                return null;
            }
            uriHandler.addUris(uris);
            uriHandler.processed = 0;
            // Progress restarts for each batch. For example, with 5 URIs of which 3 download, the
            // count runs 0, 1, 2, 3 against a total of 5.
            uriHandler.toProcess = uris.length;
        	publishProgress("" + uriHandler.processed);
            for (String localUri : uris) {
                String downloadedFullPath = uriHandler.getLocalUri(localUri, false);
                String tempDownloadedFullPath = uriHandler.getLocalUri(localUri, true);
                // A temp copy already present under the "new" action counts as fetched, but it
                // does not raise the processed count.
                if (uriHandler.action.equals("new")
                    && new File(tempDownloadedFullPath).exists()) {

                    fetchedUris.add(downloadedFullPath);
                    continue;
                }
                InputStream responseStream;
                if ((responseStream = this.httpDownloader.getResponse(
                    uriHandler.getOnlineUri(localUri))) != null) {
                    LOG.d("OfflineDownload", "get response for: " + localUri);
                    tempDownloadedFullPath = flag ? downloadedFullPath
                        : tempDownloadedFullPath;
                    this.save2File(responseStream, localUri, tempDownloadedFullPath);
                    // The map is keyed by URI, but a new entry is added only if its local path is
                    // not already a value, so when two URIs share a path the first one is kept.
                    if (!uriHandler.downloadedLists.containsValue(downloadedFullPath)) {
                        uriHandler.downloadedLists.put(localUri, downloadedFullPath);
                    }
                	uriHandler.processed++;
                	publishProgress("" + uriHandler.processed);
                    fetchedUris.add(downloadedFullPath);
                } else {
                    LOG.i("OfflineDownload", "request uri failed: " + localUri);
                }
            }
            return fetchedUris.toArray(new String[fetchedUris.size()]);
        }

        /**
         * Rewrites one listed URI into the temp folder. Its source is the newer temp copy when
         * there is one, otherwise the downloaded copy, and text goes through the filter using
         * fetchUris. A path outside the files directory, or an empty or unreadable source, returns
         * true without writing anything. Only an IOException returns false, and that is what makes
         * swapFolders stop.
         */
        protected boolean replaceDownloadedFiles(String uri, HashSet<String> fetchUris) {
            boolean success = true;
            byte[] filteredBytes;
            String responseStr;
            if (!isWithinFilesDir(uriHandler.getLocalUri(uri, false))
                || !isWithinFilesDir(uriHandler.getLocalUri(uri, true))) {
                return success;
            }
            // A copy fetched in this run is newer than the downloaded one, so it is the one kept.
            final String source = uriHandler.getLocalUri(uri, new File(uriHandler.getLocalUri(uri, true)).exists());
            // Every file is read as a string here, binary ones included, and that string serves
            // only to detect a missing or empty source.
            if ((responseStr = Utils.getStringFromFile(source)) == null
                || responseStr.length() == 0) {
                return success;
            }
            try {
                // Only plain text files pass through the filter; others are copied byte for byte.
                if (!Utils.isPlainTextFile(uri)) {
                    filteredBytes = FileUtils.readFileToByteArray(new File(source));
                } else {
                    filteredBytes = uriHandler.getFilteredBytes(responseStr, fetchUris);
                }

                File outputFile = new File(uriHandler.getLocalUri(uri, true));
                File pf = outputFile.getParentFile();
                if (pf != null) {
                    pf.mkdirs();
                }
                if (!pf.exists() || !pf.isDirectory()) {
                    return success;
                }

                if (!outputFile.exists() || !outputFile.isFile()) {
                    outputFile.createNewFile();
                }
                if (!outputFile.exists() || !outputFile.isFile()) {
                    return success;
                }
                // Passing false opens the file for overwriting, so a longer earlier file does not
                // leave bytes past the new end.
                FileOutputStream fOut = new FileOutputStream(outputFile, false);
                try {
                    fOut.write(filteredBytes, 0, filteredBytes.length);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
            } catch(IOException e) {
                LOG.e("OfflineDownload", e.getMessage());
                success = false;
            }
            return success;
        }

        /**
         * Rewrites each listed file into tempanswerspace. If every rewrite succeeds, answerspace
         * is deleted and tempanswerspace is renamed to take its place; on the first failure the
         * temp folder is deleted and the old answerspace is kept. It returns true in every case.
         */
        protected boolean swapFolders(HashMap<String, String> downloadedUris,
            HashSet<String> fetchUris) {

            boolean isOldFolderFailed = false;
            if (fetchUris != null && downloadedUris != null &&
                downloadedUris.size() > 0) {
                Iterator<String> itr = downloadedUris.keySet().iterator();
                while (itr.hasNext()) {
                    String uri = itr.next();
                    if (!replaceDownloadedFiles(uri, fetchUris)) {
                        isOldFolderFailed = true;
                        break;
                    }
                }
            }

            File fl = new File(filePathPrex + (isOldFolderFailed ?
                "/tempanswerspace" : "/answerspace"));
            DeleteRecursive(fl);
            if (!isOldFolderFailed) {
                File oldPath = new File(filePathPrex + "/tempanswerspace");
                File newPath = new File(filePathPrex + "/answerspace");
                oldPath.renameTo(newPath);
            }
            return true;
        }

        /**
         * Works depth first, because File.delete removes a directory only once it is empty.
         */
        protected void DeleteRecursive (File fileOrDirectory) {
            if(fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * Opens the list file in append mode and writes one line per URI, flushing after each. For
         * example, URI a.js with local path p becomes the line "a.js":"p". A failed line is logged
         * and the rest are still written.
         */
        protected void save2DownloadedLists(HashSet<String> uris) {
            FileOutputStream fOut = null;
            OutputStreamWriter osw = null;
            String lineSeperator = System.getProperty("line.separator");
            try {
                fOut = new FileOutputStream(new File(downloadedLists), true);
                osw = new OutputStreamWriter(fOut);
            } catch (IOException e1) {
                LOG.e("OfflineDownload", e1.getMessage());
                return;
            }

            for (String uri : uris) {
                try {
                    osw.append("\"" + uri + "\"" + ":" + "\"" +
                        uriHandler.getLocalUri(uri, false) + "\"");
                    osw.append(lineSeperator);
                    osw.flush();
                } catch (IOException e1) {
                    LOG.e("OfflineDownload", e1.getMessage());
                }
            }
            try {
                osw.close();
                fOut.close();
            } catch (IOException e1) {
                LOG.e("OfflineDownload", e1.getMessage());
            }
        }

        /**
         * Writes a response to the given path if that path lies inside the files directory. A
         * plain text file is filtered against the handler's URIs extended with every URI already
         * in downloadedLists; any other file is streamed straight through. The localUri argument
         * is not read.
         */
        protected void save2File(InputStream responseStream, String localUri, String fullPath) {
            FileOutputStream fOut = null;
            try {
                if (!isWithinFilesDir(fullPath)) {
                    return;
                }
                File fl = new File(fullPath);
                File pf = fl.getParentFile();
                if (pf != null) {
                    pf.mkdirs();
                }
                if (!pf.exists() || !pf.isDirectory()) {
                    return;
                }

                if (!fl.exists() || !fl.isFile()) {
                    fl.createNewFile();
                }
                if (!fl.exists() || !fl.isFile()) {
                    return;
                }
                fOut = new FileOutputStream(fl);

                if (fOut != null) {
                    byte[] bufferArray = new byte[10240];
                    int buflen = 0;
                    ByteArrayOutputStream responseStr = new ByteArrayOutputStream();
                    if (Utils.isPlainTextFile(fullPath)) {
                        while((buflen = responseStream.read(bufferArray)) != -1) {
                            responseStr.write(bufferArray, 0, buflen);
                        }
                        HashSet<String> uris = uriHandler.getUris();
                        for (String downloadedUri : uriHandler.downloadedLists.keySet()) {
                            uris.add(downloadedUri);
                        }
                        byte[] filteredBytes = uriHandler.getFilteredBytes(responseStr.toString(),
                            uris);
                        fOut.write(filteredBytes, 0, filteredBytes.length);
                    } else {
                        while((buflen = responseStream.read(bufferArray)) != -1) {
                            fOut.write(bufferArray, 0, buflen);
                        }
                    }
                }
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                LOG.e("OfflineDownload", e.getMessage());
            } finally {
                if (responseStream != null) {
                    try {responseStream.close();} catch (IOException e) {
                        LOG.i("OfflineDownload", e.getMessage());}
                }
                if (fOut != null) {
                    try {fOut.close();} catch (IOException e) {
                        LOG.i("OfflineDownload", e.getMessage());}
                }
            }
            return;
        }

        /**
         * Collects the lines under a CACHE: header until a NETWORK: or FALLBACK: header, skipping
         * blank lines and lines that start with "#". Lines before the first CACHE: header are not
         * collected. For example, "CACHE:", "a.js", "# x", "NETWORK:", "b.js" gives just [a.js]. A
         * missing file gives null.
         */
        protected String[] getFetchUris(String fullPath) {
            try {
                File fl = new File(fullPath);
                FileInputStream fin;
                BufferedReader in;
                String aLine = null;
                fin = new FileInputStream(fl);
                in = new BufferedReader(new InputStreamReader(fin));
                ArrayList<String> uris = new ArrayList<String>();
                boolean toCached = false;
                while ((aLine = in.readLine()) != null) {
                    if (aLine.trim().equals("CACHE:")) {
                        toCached = true;
                    } else if (aLine.trim().equals("NETWORK:") || aLine.trim().equals("FALLBACK:")) {
                        toCached = false;
                    } else if (toCached && aLine.trim().length() > 0 && !aLine.trim().startsWith("#")) {
                        uris.add(aLine.trim());
                    }
                }
                in.close();
                return uris.toArray(new String[uris.size()]);
            } catch (IOException e) {
                LOG.e("OfflineDownload", e.getMessage());
            }
            return null;
        }

        /**
         * Parses the list file written by save2DownloadedLists. Each line loses its first and last
         * characters and is split on the text between key and value, so "a":"b" becomes a and b. A
         * later line with the same URI replaces an earlier one. Lines have to carry that
         * separator, because only IOException is caught here.
         */
        protected HashMap<String, String> getFetchedLists(String fullPath) {
            File fl;
            FileInputStream fin;
            BufferedReader in;
            String aLine = null;
            try {
                fl = new File(fullPath);
                if (fl.exists()) {
                    fin = new FileInputStream(fl);
                    in = new BufferedReader(new InputStreamReader(fin));
                    HashMap<String, String> uris = new HashMap<String, String>();
                    while ((aLine = in.readLine()) != null) {
                        String[] uriMap = aLine.substring(1, aLine.length() - 1).split("\":\"");
                        uris.put(uriMap[0], uriMap[1]);
                    }
                    in.close();
                    return uris;
                }
            } catch (IOException e) {
                LOG.e("OfflineDownload", e.getMessage());
            }
            // No list yet: nothing has been downloaded.
            return new HashMap<String, String>(0);

        }

        /**
         * Builds a JSON-style array of quoted strings, for example [a, b] gives ["a","b"]. Null or
         * empty input gives null, which the caller reports as an error.
         */
        protected String getStringFromArray(String[] uris) {
            if (uris == null || uris.length == 0) {
                return null;
            }
            String result = "[";
            for (String uri : uris) {
                result += ("\"" + uri + "\"" + ",");
            }
            return result.substring(0, result.length() - 1) + "]";
        }

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String res) {
            // Puts back the callback captured at creation, in case another execute call replaced
            // the shared one while this task was running.
            OfflineDownload.this.callback = this.callbackContext;
            OfflineDownload.this.downloadFinished(res);
        }

        /**
         * Does nothing in the base task; FetchResources overrides it to drive the notification.
         */
        @Override
        protected void onProgressUpdate(String... values) {
        }
    }

    /**
     * Reads protocol and whitelistDomains from the first options object, and keeps the old values
     * when either is missing. It recomputes the manifest URL and installs a new shared UriHandler.
     * It returns initialURL, so the call succeeds whenever initialURL is set.
     */
    public class SetOptions extends BackgroundDownload {
        SetOptions(CallbackContext callbackContext) {
            super(callbackContext);
        }
        @Override
        protected String doInBackground(JSONArray... options) {
            try {
                protocol = options[0].getJSONObject(0).getString("protocol");
            } catch (JSONException e) {
                Log.i("offline plugin", "no protocol");
            }

            // This runs after the protocol update, so manifestFileURL uses the new protocol, while
            // initialURL, which is fetched inside, keeps the one set in initialize.
            manifestFileURL = this.getManifestUrlfromIndex(initialURL);
            try {
                JSONArray jsonDomainArray = options[0].getJSONObject(0).getJSONArray(
                    "whitelistDomains");
                whitelistDomains = new String[jsonDomainArray.length()];
                for (int i = 0; i < jsonDomainArray.length(); ++i) {
                    whitelistDomains[i] = jsonDomainArray.getString(i);
                }
            } catch (JSONException e) {
                Log.i("offline plugin", "no domain");
            }

            // Only tasks created after this point pick up the new handler; this task keeps the one
            // that init gave it.
            OfflineDownload.uriHandler = new UriHandler();
            return initialURL;

        }

        /**
         * Starts from protocol + domain + the reference's manifest path. Query parameters are
         * added only when online and the index page downloads. For example, a script src ending in
         * /blink/bic/2.1/abc/main.js matches group 2.1/abc and appends
         * "_ver=2.1/abc&gzip=false&_asn=" plus the name; a page with no such script gets the
         * "_d=android" form instead.
         */
        private String getManifestUrlfromIndex(String indexUrl) {
            String manifestUrl = protocol + domain + ref.getManifestUrl();
            if (!isOfflineMode) {
                InputStream indexUrlFileInputStream;
                if ((indexUrlFileInputStream = this.httpDownloader.getResponse(
                    initialURL)) != null) {
                    String fileStr = Utils.convertStreamToString(indexUrlFileInputStream);
                    int manifestPos = fileStr.indexOf("manifest=\"");
                    Pattern manifestPattern = Pattern.compile(
                        "<script.*src=\".*/blink/bic/([\\w.]+/[\\w.]+)/.*\\.js\".*></script>");
                    Matcher manifestMatcher = manifestPattern.matcher(fileStr);
                    if (manifestMatcher.find()) {
                        String paraStr =
                            "_ver=3&gzip=false&_asn=" + ref.getAnswerSpaceName();
                        // The captured group holds only word characters, dots and one slash, so it
                        // has none of the characters that replaceFirst treats specially in a
                        // replacement.
                        manifestUrl += paraStr.replaceFirst("_ver=3",
                            (("_ver=" + manifestMatcher.group(1))));
                    } else {
                    	manifestUrl += ("_d=android&offlineMode=ignore&_asn=" +
                            ref.getAnswerSpaceName());
                    }
                }
            }
            return manifestUrl;
        }
    }

    /**
     * Splits the requested URIs into those whose local path is already listed and new ones, then
     * fetches both sets into the temp folder. It swaps the folders using the new URIs as the
     * filter set and appends the new URIs to the list. A notification tracks progress. A missing
     * "uris" key is logged and gives a null result.
     */
    public class FetchResources extends BackgroundDownload {
    	int progressNum;
    	FetchResources(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... options) {
            String[] results = null;
            HashSet<String> updateDownloadUris = new HashSet<String>();
            HashSet<String> newDownloadUris = new HashSet<String>();
            HashMap<String, String> downloadedUris = uriHandler.downloadedLists;
            try {
                JSONArray fetchUris = options[0].getJSONObject(0).getJSONArray("uris");
                if (fetchUris == null || fetchUris.length() == 0) {
                    // With an empty URI array, the base task's full refetch runs instead.
                    return super.doInBackground(options);
                }
                for (int i = 0; i < fetchUris.length(); i++) {
                    String uri = fetchUris.getString(i);
                    if (downloadedUris != null && downloadedUris.containsValue(uriHandler
                        .getLocalUri(uri, false))) {

                        updateDownloadUris.add(uri.trim());
                    } else {
                        newDownloadUris.add(uri.trim());
                    }
                }
                // Each doFetchResources call resets processed and toProcess, so the progress bar
                // starts again for the second batch.
                ArrayList<String> fetchedUris = new ArrayList<String>(Arrays.asList(this.doFetchResources(
                    updateDownloadUris.toArray(new String[updateDownloadUris.size()]), false)));
                fetchedUris.addAll(Arrays.asList(this.doFetchResources(newDownloadUris.toArray(
                    new String[newDownloadUris.size()]), false)));
                results = fetchedUris.toArray(new String[fetchedUris.size()]);
                // Read from disk before the new URIs are appended, so the rewrite covers files
                // listed earlier, filtered with the newly fetched URIs.
                this.swapFolders(this.getFetchedLists(downloadedLists), newDownloadUris);
                this.save2DownloadedLists(newDownloadUris);
            } catch (JSONException e) {
                LOG.e("OfflineDownload", e.getMessage());
            }
            return this.getStringFromArray(results);
        }

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	
        	
        	// Built on the UI thread before the background work starts. Nothing is shown until the
        	// first progress update calls notify.
        	mBuilder = new NotificationCompat.Builder(context);
        	Intent notificationIntent = new Intent(context, AnswerSpaceActivity.class);
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        	mBuilder.setContentIntent(contentIntent);
        	
            mBuilder.setContentTitle("Answerspace Download")
            .setContentText("Download in progress")
            .setSmallIcon(R.drawable.ic_reload);
        }

		@Override
		protected void onPostExecute(String res) {
            // Calling setProgress with a maximum of 0 and indeterminate false removes the bar from
            // the notification.
            mBuilder.setContentText("Download complete")
    		.setProgress(0,0,false);
            mNotifyManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, mBuilder.build());
            super.onPostExecute(res);
		}

        @Override
        protected void onProgressUpdate(String... values) {
        	// The icon alternates with the count, ic_reload2 on even counts and ic_reload on odd
        	// ones, for example 0, 2 and 4 show ic_reload2.
        	progressNum = Integer.parseInt(values[0]);
            mBuilder.setSmallIcon(progressNum % 2 == 0 ? R.drawable.ic_reload2 : R.drawable.ic_reload);
        	// The maximum is the size of the current batch and the position is its processed
        	// count.
        	mBuilder.setProgress(uriHandler.toProcess, progressNum, false);
            mNotifyManager.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Fetches the remote manifest and compares its text with the local copy. When they differ, or
     * when no local copy exists, it saves the remote one and returns a JSON array of initialURL
     * followed by the manifest's CACHE entries. An unchanged manifest returns "". A failed fetch
     * returns "" if a download list exists and null otherwise, which becomes an error.
     */
    public class CheckForUpdates extends BackgroundDownload {
        CheckForUpdates(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... options) {
            boolean downloaded = false;
            String result = null;
            InputStream defaultManifestFileInputStream;
            if ((defaultManifestFileInputStream = this.httpDownloader.getResponse(
                manifestFileURL)) != null) {
                String defaultManifestFileStr = Utils.getStringFromFile(defaultAppcacheFile);
                if (defaultManifestFileStr != null) {
                    String manifestFileStr = Utils.convertStreamToString(
                        defaultManifestFileInputStream);
                    // The whole text is compared, so a change anywhere, even in a comment line,
                    // counts as an update.
                    if (!defaultManifestFileStr.equals(manifestFileStr)) {
                        downloaded = true;
                        Utils.saveStringToFile(manifestFileStr, defaultAppcacheFile);
                    }

                } else {
                    // try migrating old database
                    try {
                        // Renames a database origin folder under app_database, a sibling of the
                        // files directory, from the https origin to file__0, and updates the
                        // origin column in Databases.db to match. For example, domain example.com
                        // gives https_example.com_0. Any failure is only logged, and the manifest
                        // is saved anyway.
                        File filesDir = new File(filePathPrex);
                        File dataPath = filesDir.getParentFile();
                        String databasefunName = "/app_database/";
                        String databasePath = dataPath.getCanonicalPath() + databasefunName;
                        String oldOrigin = "https_" + domain + "_0";
                        String newOrigin = "file__0";
                        File oldOriginDir = new File(databasePath + oldOrigin);
                        if (oldOriginDir.exists()) {
                            File newOriginDir = new File(databasePath + newOrigin);
                            oldOriginDir.renameTo(newOriginDir);
                            SQLiteDatabase myDataBase = SQLiteDatabase.openDatabase(databasePath +
                                "Databases.db", null, SQLiteDatabase.OPEN_READWRITE);
                            String updataOrgCMD = "update databases set origin = ? where origin = ?";
                            myDataBase.execSQL(updataOrgCMD, new Object[]{newOrigin, oldOrigin});
                            myDataBase.close();
                        }
                    } catch (Exception e) {
                        LOG.e("offlinePlugin", "can't migrate pending queue");
                    }

                    downloaded = true;
                    this.save2File(defaultManifestFileInputStream, manifestFileURL,
                        defaultAppcacheFile);
                }
                if (downloaded) {
                    String[] fetchUris = this.getFetchUris(defaultAppcacheFile);
                    ArrayList<String> uris = new ArrayList<String>();
                    // The index page comes first, ahead of every CACHE entry of the new manifest.
                    uris.add(initialURL);
                    uris.addAll(Arrays.asList(fetchUris));
                    result = this.getStringFromArray(uris.toArray(new String[uris.size()]));
                } else {
                    result = "";
                }
            } else {
                if (this.getFetchedLists(downloadedLists).size() > 0) {
                    result = "";
                }
            }
            return result;
        }
    }

    /**
     * Deletes each listed local file that lies inside the files directory, then deletes the list
     * file itself. The count includes every in-directory path that was tried, whether or not
     * delete succeeded. Folders are left in place, and the non-null message means this call
     * reports success.
     */
    public class ClearDownload extends BackgroundDownload {
        ClearDownload(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... options) {
            int count = 0;
            HashMap<String, String> downloadedUris = this.getFetchedLists(downloadedLists);
            for (String uri : downloadedUris.values()) {
                if (!isWithinFilesDir(uri)) {
                    continue;
                }
                File fl = new File(uri);
                fl.delete();
                count++;
            }
            File fl = new File(downloadedLists);
            fl.delete();

            return count + " files deleted";

        }
    }

    /**
     * Returns the list as a JSON-style object mapping each URI to its local path, or null when the
     * list is empty, which becomes an error.
     */
    public class ListResources extends BackgroundDownload {
        ListResources(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... options) {
            String result = null;
            HashMap<String, String> downloadedUris = this.getFetchedLists(downloadedLists);
            if (downloadedUris != null && downloadedUris.size() != 0) {
                result = "{";
                for (String key : downloadedUris.keySet()) {
                    result += ("\"" + key + "\":\"" + downloadedUris.get(key) + "\"" + ",");
                }
                result = result.substring(0, result.length() - 1) + "}";
            }
            return result;
        }
    }

    /**
     * Accepts a first argument that is an object with "url", an object with "pathname" and
     * "search" joined together, or a plain string, and tries them in that order. When online it
     * downloads the URI to its local path, then returns that file's text either way, so a cached
     * copy is served offline or when the fetch fails.
     */
    public class RetrieveContent extends BackgroundDownload {
        RetrieveContent(CallbackContext callbackContext) {
            super(callbackContext);
        }

        @Override
        protected String doInBackground(JSONArray... options) {
            String fetchUri = null;
            String result = null;
            try {
                fetchUri = options[0].getJSONObject(0).getString("url");
            } catch (JSONException e) {
                try {
                    String retrievePathNameStr = options[0].getJSONObject(0).getString("pathname");
                    String retrieveSearchStr = options[0].getJSONObject(0).getString("search");
                    fetchUri = retrievePathNameStr + retrieveSearchStr;
                } catch (JSONException e2) {
                    try {
                        fetchUri = options[0].getString(0);
                    } catch (JSONException e3) {
                        LOG.e("OfflineDownload", "can't retrieve content for the json input");
                        return result;
                    }
                }
            }
            Log.d("retrieveContent", "fetchUri:" + fetchUri);
            try {
                if (fetchUri != null && fetchUri.length() > 0) {
                    // String.replace swaps every "?", so for example /app/?a=1&b=? is stored under
                    // the local path of /app/_a=1&b=_, while the online request keeps the original
                    // URI.
                    String localResponseUri = uriHandler.getLocalUri(fetchUri.replace("?", "_"),
                        false);
                    if (!isWithinFilesDir(localResponseUri)) {
                        return result;
                    }
                    if (!isOfflineMode) {
                        InputStream recieveStream;
                        if ((recieveStream = this.httpDownloader.getResponse(
                            uriHandler.getOnlineUri(fetchUri))) != null) {
                            this.save2File(recieveStream, fetchUri, localResponseUri);
                            // This logs the stream object, not the content, which save2File has
                            // already consumed and closed.
                            Log.d("retrieveContent", "response:" + recieveStream.toString());
                        } else {
                            LOG.d("retrieveContent", "request uri failed: " + fetchUri);
                        }
                    }
                    result = Utils.getStringFromFile(localResponseUri);
                }
            } catch (Exception e) {
                LOG.i("OfflineDownload", e.getMessage());
                return result;
            }
            Log.d("retrieveContent", "return content:" + result);
            return result;
        }
    }

}
