/*
 * Tests the OfflineDownload plugin through the actions the page calls: setOptions,
 * checkForUpdates, fetchResources, listResources, retrieveContent, download and clear. It also
 * tests UriHandler and BackgroundDownload directly. Downloads are saved under the activity's files
 * dir in answerspace/<host>/..., and downloadedList.dat records them. Order matters:
 * checkForUpdates returns the URIs that fetchResources is given, and a second check with nothing
 * changed answers empty.
 */
package au.com.fenmenix.android.plugin.offline;

import static org.apache.cordova.AppTestSupport.launch;
import static org.apache.cordova.AppTestSupport.plugin;
import static org.apache.cordova.AppTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import au.com.fenmenix.android.appshell.AppShellAnswerSpaceActivity;
import au.com.fenmenix.android.common.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.AppTestSupport;
import org.apache.cordova.AppTestSupport.RecordingCallback;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    private AppShellAnswerSpaceActivity activity;
    private String files;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        activity = launch(AppShellAnswerSpaceActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // Paths in the plugin's results are compared with this canonical form as whole strings.
        files = activity.getFilesDir().getCanonicalPath();
    }

    /** Calls the plugin as the page does and waits for its answer. */
    private PluginResult call(CordovaPlugin plugin, String action, String args) throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        plugin.execute(action, new JSONArray(args), callback);
        // await blocks until the callback is answered, since some actions answer later, and only
        // then is last() read.
        callback.await();
        return callback.last();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheAnswerSpaceForOfflineUse() throws Exception {
        final CordovaPlugin offline = plugin(activity, "OfflineDownload");
        assertEquals("https://localhost/demo/?", text(call(offline, "setOptions", "[{}]")));

        final String uris = text(call(offline, "checkForUpdates", "[]"));
        // The first check lists the page plus three resources. Repeating it with nothing changed
        // gives an empty string.
        assertEquals("[\"https://localhost/demo/?\",\"/demo/app.js\",\"/demo/style.css\",\"/demo/icon.png\"]", uris);
        assertEquals("", text(call(offline, "checkForUpdates", "[]")));

        final PluginResult fetched = call(offline, "fetchResources", "[{\"uris\": " + uris + "}]");
        assertEquals(PluginResult.Status.OK.ordinal(), fetched.getStatus());
        // The page is saved as demo.html beside the demo folder. Its script src is rewritten to
        // the local absolute path, the offline plugin script is added from assets, and the
        // bmp-blinkgap-js script is removed.
        final String page = read(files + "/answerspace/localhost/demo.html");
        assertTrue(page, page.contains("<script src=\"" + files + "/answerspace/localhost/demo/app.js\"></script>"));
        assertTrue(page, page.contains("<script src=\"file:///android_asset/www/plugins/offlineplugin.js\"></script>"));
        assertFalse(page, page.contains("bmp-blinkgap-js"));
        // Saved scripts have their resource URLs rewritten as well, so app.js refers to the local
        // icon.png.
        assertTrue(read(files + "/answerspace/localhost/demo/app.js").contains(files + "/answerspace/localhost/demo/icon.png"));
        assertTrue(new File(files + "/answerspace/localhost/demo/icon.png").length() > 0);
        // The progress notification ends with "Download complete". Its icon may be either reload
        // drawable, so both are accepted.
        final Notification progress = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(OfflineDownload.DOWNLOAD_PROGRESS_NOTIFICATION_ID);
        assertEquals("Download complete", shadowOf(progress).getContentText());
        assertTrue(progress.getSmallIcon().getResId() == R.drawable.ic_reload
                || progress.getSmallIcon().getResId() == R.drawable.ic_reload2);

        final JSONObject list = new JSONObject(text(call(offline, "listResources", "[]")));
        // listResources maps each online URI to its local path, with four entries, one per fetched
        // URI, also kept in downloadedList.dat.
        assertEquals(files + "/answerspace/localhost/demo.html", list.getString("https://localhost/demo/?"));
        assertEquals(4, list.length());
        assertTrue(new File(files + "/downloadedList.dat").exists());

        // retrieveContent returns the saved text, and download of an already saved URI returns its
        // local path.
        assertEquals("h1 { color: #1e5a8c; }\n", text(call(offline, "retrieveContent", "[{\"url\": \"/demo/style.css\"}]")));
        assertEquals(files + "/answerspace/localhost/demo/style.css",
                text(call(offline, "download", "[{\"uri\": [\"/demo/style.css\"]}]")));

        // clear reports how many files it deleted and removes the list file too.
        assertEquals("4 files deleted", text(call(offline, "clear", "[]")));
        assertFalse(new File(files + "/answerspace/localhost/demo.html").exists());
        assertFalse(new File(files + "/downloadedList.dat").exists());
    }

    @Test
    public void refetchingTakesTheUpdateAndKeepsTheOtherFiles() throws Exception {
        final CordovaPlugin offline = plugin(activity, "OfflineDownload");
        call(offline, "setOptions", "[{}]");
        call(offline, "fetchResources", "[{\"uris\": " + text(call(offline, "checkForUpdates", "[]")) + "}]");
        final String style = files + "/answerspace/localhost/demo/style.css";
        // Overwriting the local copy makes it differ from the server's.
        Files.write(new File(style).toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // Refetching only style.css returns that one local path and restores the server content.
        // app.js stays, and the icon's bytes still equal the file under the stub.data directory.
        assertEquals("[\"" + style + "\"]", text(call(offline, "fetchResources", "[{\"uris\": [\"/demo/style.css\"]}]")));
        assertEquals("h1 { color: #1e5a8c; }\n", read(style));
        assertTrue(new File(files + "/answerspace/localhost/demo/app.js").exists());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.data"), "demo/icon.png").toPath()),
                Files.readAllBytes(new File(files + "/answerspace/localhost/demo/icon.png").toPath()));
    }

    @Test
    public void withNothingDownloadedTheActionsAnswer() throws Exception {
        final CordovaPlugin offline = plugin(activity, "OfflineDownload");
        call(offline, "setOptions", "[{}]");
        // With nothing saved, clear answers "0 files deleted".
        assertEquals("0 files deleted", text(call(offline, "clear", "[]")));
        // An unknown action answers ERROR carrying the answerSpace URL.
        final PluginResult unknown = call(offline, "unknown", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("https://localhost/demo/?", text(unknown));
        // download finds its options object even when a string comes first in the arguments.
        assertEquals(files + "/answerspace/localhost/demo/style.css",
                text(call(offline, "download", "[\"x\", {\"uri\": [\"/demo/style.css\"]}]")));

        // manifestFileURL is static and shared, so it is saved here and put back right after the
        // call.
        final String manifestUrl = OfflineDownload.manifestFileURL;
        OfflineDownload.manifestFileURL = "https://localhost/missing.manifest";
        // With a manifest that is missing on the server, checkForUpdates answers with the
        // answerSpace URL.
        assertEquals("https://localhost/demo/?", text(call(offline, "checkForUpdates", "[]")));
        OfflineDownload.manifestFileURL = manifestUrl;

        call(offline, "checkForUpdates", "[]");
        // After a check, fetching with an empty uris list still ends with four entries listed.
        call(offline, "fetchResources", "[{\"uris\": []}]");
        assertEquals(4, new JSONObject(text(call(offline, "listResources", "[]"))).length());
    }

    @Test
    public void withoutANetworkThePageIsSentToTheErrorPage() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // With both network types reported absent, checkForUpdates answers ERROR with the bundled
        // error page URL.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        final CordovaPlugin offline = plugin(activity, "OfflineDownload");

        final PluginResult result = call(offline, "checkForUpdates", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("file:///android_asset/www/error.html", text(result));
    }

    @Test
    public void urisMapBetweenTheServerAndTheFilesDir() throws Exception {
        // Only created here, before the handler is used. The handler's results below use the same
        // files dir and the localhost host.
        plugin(activity, "OfflineDownload");
        final UriHandler handler = new UriHandler();
        // The page URL maps to demo.html. "/demo/a.js?v=2" with true drops its query and goes
        // under tempanswerspace. A protocol-relative URL keeps its own host.
        assertEquals(files + "/answerspace/localhost/demo.html", handler.getLocalUri("https://localhost/demo/?", false));
        assertEquals(files + "/tempanswerspace/localhost/demo/a.js", handler.getLocalUri("/demo/a.js?v=2", true));
        assertEquals(files + "/answerspace/cdn.example/x.css", handler.getLocalUri("//cdn.example/x.css", false));
        assertEquals("https://localhost/demo/a.js", handler.getOnlineUri("/demo/a.js"));
        assertEquals("https://cdn.example/x.css", handler.getOnlineUri("//cdn.example/x.css"));
        assertEquals("https://localhost/demo/a.js", handler.getOnlineUri(files + "/answerspace/localhost/demo/a.js"));

        // Blank and null entries are mixed in with the real ones.
        handler.addUris(new String[] {"/demo/a.js", " ", null, "/demo/b+c(1).css"});
        // Filtering turns both script srcs into local paths, absolute and root-relative alike,
        // including "/demo/a", which was not added. It replaces the bmp-blinkgap-js script with
        // cordova.js from assets and makes '/_R_/x' an https URL on localhost.
        final String text = new String(handler.getFilteredBytes(
                "<script src=\"https://localhost/demo/a.js\"></script><script src=\"/demo/a\"></script>"
                + "<script id=\"bmp-blinkgap-js\"></script>'/_R_/x'", handler.getUris()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("<script src=\"" + files + "/answerspace/localhost/demo/a.js\"></script>"
                + "<script src=\"" + files + "/answerspace/localhost/demo/a\"></script>"
                + "<script type=\"text/javascript\" src=\"file:///android_asset/www/cordova.js\"></script>"));
        assertTrue(text, text.endsWith("'https://localhost/_R_/x'"));
        // + and parentheses in a path are matched literally, not as pattern characters.
        assertEquals("<link href=\"" + files + "/answerspace/localhost/demo/b+c(1).css\">", new String(
                handler.getFilteredBytes("<link href=\"/demo/b+c(1).css\">", handler.getUris()), StandardCharsets.UTF_8));
    }

    @Test
    public void manifestEntriesAreReadFromCacheSectionsOnly() throws Exception {
        final OfflineDownload offline = (OfflineDownload) plugin(activity, "OfflineDownload");
        final File manifest = new File(files, "test.manifest");
        // Only entries in CACHE: sections count. Lines before the first header, NETWORK: and
        // FALLBACK: entries, comments and blank lines are skipped, and surrounding spaces are
        // trimmed. A second CACHE: section adds /c.png.
        Files.write(manifest.toPath(), ("CACHE MANIFEST\n/not/listed.js\nCACHE:\n# comment\n/a.js\n\n  /b.css  \n"
                + "NETWORK:\n*\nFALLBACK:\n/ /offline.html\nCACHE:\n/c.png\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new String[] {"/a.js", "/b.css", "/c.png"},
                offline.new BackgroundDownload(new RecordingCallback()).getFetchUris(manifest.getPath()));
    }

    @Test
    public void aCharacterSplitBetweenReadsIsSavedWhole() throws Exception {
        final OfflineDownload offline = (OfflineDownload) plugin(activity, "OfflineDownload");
        // é encodes as two bytes, so after 10239 ASCII bytes its halves sit at offsets 10239 and
        // 10240.
        final String script = "a".repeat(10239) + "\u00e9";
        final String path = files + "/answerspace/localhost/demo/long.js";
        offline.new BackgroundDownload(new RecordingCallback()).save2File(
                new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), "/demo/long.js", path);
        // Reading back an equal string shows that é was saved whole and not split into two invalid
        // parts.
        assertEquals(script, read(path));
    }
}
