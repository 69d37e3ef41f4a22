/*
 * Shared constants and defaults for the offline download plugin, plus small text-file helpers.
 * UriHandler takes its default suffix, query split, action, protocols and root paths from here.
 * getStringFromFile and saveStringToFile read and write whole files as text, the reading going
 * through convertStreamToString. setInjectionJSs lazily builds the single static map of script-tag
 * replacements that getFilteredBytes applies, so it has to run before any filtering.
 */
package au.com.fenmenix.android.plugin.offline;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.LOG;

public class Utils {
    /**
     * Folder names that are appended to the file-path prefix when building local paths.
     */
    final static String ANSWERSPACEDIR = "/answerspace";
    final static String TEMPANSWERSPACEDIR = "/tempanswerspace";
    final static int MOBILE_AVAILABLE = 2;
    final static int WIFI_AVAILABLE = 1;
    final static int NO_NETWORK = 0;

    final static String CACHE = "CACHE:";
    final static String NETWORK = "NETWORK:";
    final static String FALLBACK = "FALLBACK:";
    final static String TRUSTSTORE_PASSWORD = "secret";
    /**
     * Filled on the first call to setInjectionJSs and null until then.
     */
    static HashMap<String, String> injectionJSs;
    // default variables for init.

    static String defaultSuffix = ".html";
    /**
     * UriHandler cuts URIs at the first occurrence of this string after index 0.
     */
    static String defaultParaRequestSplit = "?";
    static String defaultAction = "update";
    static String defaultProtocol = "https://";
    static String defaultDomain = "app-domain.example";
    /**
     * Scheme prefixes that getLocalUri strips from absolute URLs.
     */
    static String[] protocols = new String[] {
        "https://", "http://"
    };
    // the primary uris which will be replaced to protocol + local uri
    static String[] onlineUris = new String[] {
        "/_R_/", "/_c_/", "/_api/"
    };
    static Set<String> plainTextFiles = new HashSet<String>(Arrays.asList(".html",
            ".js", ".css", ".php"));

    /**
     * Returns null when the file cannot be opened or read. Failures are logged, not thrown.
     */
    public static String getStringFromFile(String filePath) {
        String ret = null;
        try {
            File fl = new File(filePath);
            FileInputStream fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            // Make sure you close all streams.
            fin.close();
        } catch (IOException e) {
            Log.i("Utils", e.getMessage() + "; filePath:" + filePath);
        }
        return ret;
    }

    /**
     * Creates any missing parent folders, then overwrites the file with the content. All I/O
     * errors are logged and swallowed, so callers get no sign of failure.
     */
    public static void saveStringToFile(String content, String savedFile) {
        File f = null;
        File pf = null;
        try {
            f = new File(savedFile);
            pf = f.getParentFile();
            if (pf != null) {
                pf.mkdirs();
            }
            // A path without a parent is not saved.
            if (pf != null && pf.exists() && pf.isDirectory()) {
                // If the path names an existing directory, createNewFile does not replace it and
                // the isFile check below skips the write.
                if (!f.exists() || !f.isFile()) {
                    f.createNewFile();
                }
                if (f.exists() && f.isFile()) {
                    try {
                        // FileWriter truncates the file first and encodes with the platform
                        // default charset.
                        BufferedWriter out = new BufferedWriter(new FileWriter(f));
                        try {
                            out.write(content);
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        LOG.e("OfflineDownload", e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            LOG.e("OfflineDownload", e.getMessage());
        }
    }

    /**
     * Reads line by line and appends "\n" after each line. CRLF endings therefore become LF, and
     * text without a final newline gains one, so "a\r\nb" gives "a\nb\n".
     */
    public static String convertStreamToString(InputStream is) {
        String ret = null;
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // Closing the reader also closes the stream that was passed in.
            reader.close();
            ret = sb.toString();
        } catch (IOException e) {
            Log.e("Utils", e.getMessage());
        }
        return ret;
    }

    /**
     * The extensions match anywhere after the first character, and ".php" also matches at index 0.
     * For example "/x.json" counts as plain text because it contains ".js".
     */
    public static boolean isPlainTextFile(String uriStr) {
        return uriStr.indexOf(".html") > 0 || uriStr.indexOf(".js") > 0
                || uriStr.indexOf(".css") > 0 || uriStr.indexOf(".php") >= 0;
    }

    /**
     * Builds the map once and returns the same map on later calls. OfflineDownload.filePathPrex
     * and initialURL are copied into the script text on that first call, so later changes to them
     * are not picked up.
     */
    public static HashMap<String, String> setInjectionJSs() {
        if (injectionJSs == null) {
            injectionJSs = new HashMap<String, String>() {
                {
                    // The key is a placeholder script tag in downloaded pages. The value loads the
                    // Cordova scripts plus an inline script that retries every 500 ms until
                    // cordova.offline exists, then sets its path prefix and initial URL.
                    put("<script id=\"bmp-blinkgap-js\"></script>",
                            "<script type=\"text/javascript\" src=\"file:///android_asset/www/cordova.js\"></script>\n"
                                    + "<script src=\"file:///android_asset/www/blinkgap_inject.js\"></script>\n"
                                    + "<script src=\"file:///android_asset/www/plugins/offlineplugin.js\"></script>\n"
                                    + "<script>"
                                    + "           window.addEventListener(\"DOMContentLoaded\", function () {\n"
                                    + "               definePathPrex();\n"
                                    + "            });\n"
                                    + "            function definePathPrex(){\n"
                                    + "                if(cordova.offline == undefined){\n"
                                    + "                    console.log('wait cordova offline');window.setTimeout(definePathPrex,500);\n"
                                    + "                }else{\n"
                                    + "                    cordova.available=true;\n"
                                    + "cordova.offline.available = true;\n"
                                    + "                    console.log('cordova.available:' + cordova.available);\n"
                                    + "                    console.log('window.BMP.BIC.isBlinkGap:' + window.BMP.BIC.isBlinkGap);\n"
                                    + "                    console.log('cordova.offline' + cordova.offline);\n"
                                    + "                    console.log('cordova offline is available now');\n"
                                    + "                    cordova.offline.filePathPrex='"
                                    + OfflineDownload.filePathPrex
                                    + ANSWERSPACEDIR
                                    + "';"
                                    + "console.log('cordova offline is available:'+cordova.offline.filePathPrex);\n"
                                    + "                    cordova.offline.initialURL='"
                                    + OfflineDownload.initialURL
                                    + "';"
                                    + "console.log('initialUrl is:'+cordova.offline.initialURL);\n"
                                    + "                }\n" + "            }</script>\n");
                }
            };
        }
        return injectionJSs;
    }

}
