/*
 * Rewrites the text of downloaded pages and scripts so that links in them point at local copies
 * under the file-path prefix instead of the server. A handler is built either from a JSON sync
 * description by getUriHandler or from a single start URI. It collects the action, alias-to-path
 * pairs and a set of URIs. getFilteredBytes then runs a fixed sequence of literal and regex
 * substitutions over the text, using getOnlineUri and getLocalUri to compute the two forms of each
 * URI, and returns the encoded bytes. getLocalUri also records the last page URI ending in "/?" in
 * initialUrl, so calling it has a side effect.
 */
package au.com.fenmenix.android.plugin.offline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UriHandler {
    // add appPaths which extracted from service js.

    HashMap<String, String> appPath = new HashMap<String, String>(0);
    /**
     * Set only by getLocalUri when it rewrites a URI ending in "/?"; it stays null until then.
     */
    String initialUrl;
    // add uris which extracted from html files.
    HashSet<String> uris = new HashSet<String>(0);
    HashMap<String, String> downloadedLists;
    int processed = 0;
    int toProcess;
    /**
     * These initialisers read the static settings once, when the object is created. A later
     * reassignment of those statics is not seen by existing handlers.
     */
    String[] protocols = Utils.protocols;
    String action = Utils.defaultAction;
    String protocol = OfflineDownload.protocol;
    String domain = OfflineDownload.domain;
    String[] onlineUris;
    String suffix;
    String paraRequestSplit;
    String[] whitelistDomains;

    UriHandler() {
        this(null);
    }

    /**
     * Each handler starts with siteVars.serverAppPath mapped to a default path. An appPathAlias
     * entry with the same name from JSON overwrites it, because HashMap.put replaces the value.
     */
    UriHandler(String uri) {
        // default siteVars.serverAppPath
        appPath.put("siteVars.serverAppPath", "/_R_/common/3");
        onlineUris = Utils.onlineUris;
        suffix = Utils.defaultSuffix;
        paraRequestSplit = Utils.defaultParaRequestSplit;
        whitelistDomains = OfflineDownload.whitelistDomains;
        if (uri != null) {
            this.uris.add(uri);
        }
    }

    /**
     * Each of the three sections is parsed in its own try block. A missing or malformed "action"
     * therefore keeps the default action while the aliases and URIs are still read. Errors are
     * only logged.
     */
    public static UriHandler getUriHandler(JSONObject js) {
        UriHandler uh = new UriHandler();
        try {// parse sync action
            uh.action = js.getString("action");
        } catch (JSONException e) {
            LOG.e("UriHandler", e.getMessage());
        }

        // parse appPathAlias
        try {
            JSONArray arrJsonAppPaths = js.getJSONArray("appPathAlias");
            if (arrJsonAppPaths != null) {
                for (int i = 0; i < arrJsonAppPaths.length(); i++) { // appPaths
                    // are different with normal uri.
                    // we should trimmed it.
                    JSONObject appPath = arrJsonAppPaths.getJSONObject(i);
                    // Each array element is an object whose first name from names() becomes the
                    // alias. For example {"siteVars.cdn":"/cdn"} adds siteVars.cdn -> /cdn; any
                    // other keys in that object are ignored.
                    String strAlias = appPath.names().getString(0);
                    uh.appPath.put(strAlias, appPath.getString(strAlias));

                }
            }
        } catch (JSONException e) {
            LOG.e("UriHandler", e.getMessage());
        }
        // parse uris
        try { // Parse uris
            // getJSONArray throws when "uri" is absent, which the catch turns into a log line and
            // an empty URI set.
            JSONArray arrJsonUris = js.getJSONArray("uri");
            for (int i = 0; i < arrJsonUris.length(); i++) {
                // The set drops duplicate URIs.
                uh.uris.add(arrJsonUris.getString(i));
            }
        } catch (JSONException e) {
            LOG.e("UriHandler", e.getMessage());
        }
        return uh;
    }

    /**
     * Skips null and blank entries; the array itself must not be null.
     */
    public void addUris(String[] uris) {
        for (String u : uris) {
            if (u != null && u.trim().length() > 0) {
                this.uris.add(u);
            }
        }
    }

    // this is for filter
    public byte[] getFilteredBytes(String text, HashSet<String> alluris) {
        // Each known URI is reduced to a key form, then its online, scheme-relative and
        // alias-concatenated spellings in the text are all rewritten to one local URI.
        for (String tempUri : alluris) {
            // remove ".js"
            if (tempUri.endsWith(".js")) {
                tempUri = tempUri.substring(0, tempUri.length() - 3);
            }
            // remove "?"
            if (tempUri.indexOf(this.paraRequestSplit) > 0) {
                // ".js" is stripped before the query, so "/_R_/main.js" becomes "/_R_/main" but
                // "/a.js?v=1" keeps ".js". A query is cut only when the split string occurs after
                // the first character.
                tempUri = tempUri.substring(0, tempUri.indexOf(this.paraRequestSplit));
            }

            // replace file: online uri.
            text = replaceStrToLocalUri(text, this.getOnlineUri(tempUri), tempUri);

            // replace local uri.
            text = replaceStrToLocalUri(text, tempUri, this.getLocalUri(tempUri, false));

            // replace other online uri. case like
            // "\/\/template." offlineDownload.domain." local uri.
            if (tempUri.startsWith("http://") || tempUri.startsWith("https://")) {
                String filterUri = "";
                if (tempUri.startsWith("http://")) {
                    filterUri = tempUri.substring(5);
                } else {
                    filterUri = tempUri.substring(6);
                }
                text = replaceStrToLocalUri(text, filterUri, this.getLocalUri(tempUri, false));
            }

            // replace online siteVars.serverAppPath +"other online uri"
            for (String key : this.appPath.keySet()) {
                // When the URI begins with an alias's path, text such as siteVars.serverAppPath +
                // "/x is collapsed into "<local URI>. Spaces around + are allowed, and
                // Pattern.quote makes the literal parts match as themselves. With the default path
                // "/_R_/common/3" and URI "/_R_/common/3/app", the tail matched is "/app".
                String serverapp = this.appPath.get(key);
                // if is appPath.
                if (tempUri.startsWith(serverapp)) {
                    // replace site vars/uri literal with quotes (with/without
                    // "+" )
                    String filterUri = Pattern.quote(key) + "\\s*\\+\\s*\"" + Pattern.quote(tempUri.substring(serverapp.length()));
                    // if is appPath. replace them , only replace the fullpath
                    // with possible "+" concatenation.
                    text = text.replaceAll(filterUri, Matcher.quoteReplacement("\"" + this.getLocalUri(tempUri, false)));
                    // replace with domain full path
                    filterUri = Pattern.quote("\"" + this.protocol + this.domain + this.appPath.get(key)) + "\"\\s*\\+\\s*\""
                            + Pattern.quote(tempUri.substring(serverapp.length()));
                    // This is the second spelling: the alias already expanded to a quoted full
                    // server path, followed by + and the rest of the URI.
                    text = text.replaceAll(filterUri, Matcher.quoteReplacement("\"" + this.getLocalUri(tempUri, false)));
                }
            }
        }
        // replace other online site vars to local file uri
        for (String key : this.appPath.keySet()) {
            // Alias names still left in the text after the per-URI pass are replaced by their
            // quoted full server path.
            text = replaceStrToLocalUri(text, key, "\"" + this.protocol + this.domain + this.appPath.get(key) + "\"");
        }

        // Both scanning loops below share this index; each loop resets it to 0.
        int uriIndex = 0;

        // replace file uri like /_R_ /_api /_c_
        for (String uri : this.onlineUris) {
            // Quoted root paths such as "/_R_/… get the protocol and domain put in front, for both
            // double and single quotes.
            String filterUri = "\"" + uri;
            if (text.indexOf(filterUri) >= 0) {
                text = replaceStrToLocalUri(text, filterUri, "\"" + this.protocol + this.domain + uri);
            }
            filterUri = "'" + uri;
            if (text.indexOf(filterUri) >= 0) {
                text = replaceStrToLocalUri(text, filterUri, "'" + this.protocol + this.domain + uri);
            }
        }

        // replace {}"// to {}"/file:///android_asset/htdocs/template.qq.offlineDownload.domain
        String quoteCh = "";
        // Scans for quoted scheme-relative URLs and takes the text up to the first slash after the
        // host. For "//cdn.x/lib.js the match is "//cdn.x and the host is "cdn.x".
        for (uriIndex = 0; uriIndex < text.length(); uriIndex++) {
            int startIndex1 = text.indexOf("\"//", uriIndex);
            int startIndex2 = text.indexOf("'//", uriIndex);
            int startIndex = -1;
            // check the start string is ' or "
            if (startIndex1 > 0 && (startIndex1 < startIndex2 || startIndex2 < 0)) {
                startIndex = startIndex1;
                quoteCh = "\"";
            } else if (startIndex2 > 0 && (startIndex2 < startIndex1 || startIndex1 < 0)) {
                startIndex = startIndex2;
                quoteCh = "'";
            }
            int endIndex = text.indexOf("/", startIndex + 3);
            // The loop ends once neither quoted form is found after the index.
            if (startIndex < 0 || endIndex < startIndex + 3)
                break;
            // get whole string path.
            String uri = text.substring(startIndex, endIndex);
            // Config.isUrlWhiteListed checks Cordova's access whitelist. Otherwise the host is
            // rewritten only if it contains a configured whitelist domain after its first
            // character.
            if (Config.isUrlWhiteListed(this.protocol + uri.substring(3))) {
                text = replaceStrToLocalUri(text, uri, quoteCh + this.protocol + uri.substring(3));
                uriIndex = endIndex;
            } else {
                for (String domain : this.whitelistDomains) {
                    if (uri.indexOf(domain) > 0) {
                        text = replaceStrToLocalUri(text, uri, quoteCh + this.protocol + uri.substring(3));
                    }

                }
                // find next
                uriIndex = endIndex;
            }
        }

        // replace }"\/\/ to }"/file?///android_asset/htdocs/template.qq.offlineDownload.domain
        for (uriIndex = 0; uriIndex < text.length(); uriIndex++) {
            // The same scan runs for JSON-escaped URLs such as "\/\/cdn.x\/a. Here the prefix is
            // five characters, so substring(5) gives the host "cdn.x". The replacement is the
            // quote, the protocol with its slashes escaped, and then the host.
            int startIndex = text.indexOf("\"\\/\\/", uriIndex);
            // find next \/ after offset len:5 ("\/\/)
            int endIndex = text.indexOf("\\/", startIndex + 5);

            if (startIndex < 0 || endIndex < startIndex + 3)
                break;
            String uri = text.substring(startIndex, endIndex);
            String filterUri = "\"" + this.protocol + uri.substring(5);
            // replace }"\/\/template... to
            // }"/file://android_asset/htdocs/templates?;
            if (Config.isUrlWhiteListed(this.protocol + uri.substring(5))) {
                // uri is already in the \/ form of the text; the replacement takes that form too.
                text = text.replace(uri, filterUri.replace("/", "\\/"));
                uriIndex = endIndex;
            } else {
                for (String domain : this.whitelistDomains) {
                    if (uri.indexOf(domain) > 0) {
                        filterUri = "\"" + this.protocol + uri.substring(5);
                        text = text.replace(uri, filterUri.replace("/", "\\/"));
                    }
                }
                // find next
                uriIndex = endIndex;
            }
        }

        // replace file:// to file://answerspace
        text = replaceStrToLocalUri(text, this.protocol.substring(0, this.protocol.indexOf(":") + 1)
                + OfflineDownload.filePathPrex, OfflineDownload.filePathPrex);
        // This step uses replaceAll, so the joined path is read as a regular expression. It
        // collapses a prefix repeated after the answerspace folder and domain into a single
        // prefix.
        text = text.replaceAll(OfflineDownload.filePathPrex + Utils.ANSWERSPACEDIR + "/" + OfflineDownload.domain
                + OfflineDownload.filePathPrex, OfflineDownload.filePathPrex);

        // Single-quoted "/scripts references become their local form.
        String temp = "/scripts";
        text = replaceStrToLocalUri(text, "'" + temp, "'" + this.getLocalUri(temp, false));
        // Reads the static map directly, so setInjectionJSs must have run first; a null map throws
        // here.
        for (String key : Utils.injectionJSs.keySet()) {
            text = text.replace(key, Utils.injectionJSs.get(key));
        }
        // getBytes uses the platform default charset.
        return text.getBytes();
    }

    /**
     * replaceStr is matched literally, so characters such as "?" or "+" in URIs stay themselves. A
     * second pass handles the form with \/ escaped slashes.
     */
    private String replaceStrToLocalUri(String text, String replaceStr, String replacedStr) {
        String filterUri = replaceStr.replace("/", "\\/");
        String localUri = replacedStr.replace("/", "\\/");
        if (text.indexOf(replaceStr) >= 0) {
            text = text.replace(replaceStr, replacedStr);
        }
        if (text.indexOf(filterUri) >= 0) {
            text = text.replace(filterUri, localUri);
        }
        return text;
    }

    public String getOnlineUri(String line) {
        if (line.startsWith("//")) {
            line = line.replace("//", this.protocol);
        }
        if (line.startsWith("file")) {
            // The "/x" produced here is then placed on the server domain by the last step.
            line = line.replaceAll("file:///", "/");
        }
        if (line.startsWith(OfflineDownload.filePathPrex + Utils.ANSWERSPACEDIR)) {
            line = line.replaceAll(OfflineDownload.filePathPrex + Utils.ANSWERSPACEDIR + "/", this.protocol);
        }
        if (line.startsWith(OfflineDownload.filePathPrex + Utils.TEMPANSWERSPACEDIR)) {
            line = line.replaceAll(OfflineDownload.filePathPrex + Utils.TEMPANSWERSPACEDIR + "/", this.protocol);
        }
        if (line.startsWith("/")) {
            line = this.protocol + this.domain + line;
        }
        return line;
    }

    /**
     * Maps a URI to its path under the prefix and either the permanent or the temporary folder. A
     * URI already under the prefix comes back with only the page-name and query steps applied.
     */
    public String getLocalUri(String tempUri, boolean temporarily) {

        // A URI ending in "/?" becomes a page name, so "/app/?" becomes "/app.html" with the
        // default suffix. That result is kept as initialUrl.
        if (tempUri.endsWith("/?")) {
            tempUri = tempUri.replace("/?", this.suffix);
            this.initialUrl = tempUri;
        }
        if (tempUri.indexOf(this.paraRequestSplit) > 0) {
            tempUri = tempUri.substring(0, tempUri.indexOf(this.paraRequestSplit));
        }
        String foldPath;
        if (temporarily) {
            foldPath = Utils.TEMPANSWERSPACEDIR;
        } else {
            foldPath = Utils.ANSWERSPACEDIR;
        }
        // replace file:///android_asset/htdocs to file://answerspace...
        if (!tempUri.startsWith(OfflineDownload.filePathPrex)) {
            if (tempUri.startsWith("//")) {
                // One leading slash is dropped, so "//h/x" becomes prefix + folder + "/h/x".
                tempUri = OfflineDownload.filePathPrex + foldPath + tempUri.substring(1, tempUri.length());
            } else if (tempUri.startsWith("/")) {
                // A root path is placed under the domain's folder: "/x" becomes prefix + folder +
                // "/" + domain + "/x".
                tempUri = OfflineDownload.filePathPrex + foldPath + "/" + this.domain + tempUri;
            } else {
                for (int i = 0; i < this.protocols.length; i++) {
                    if (tempUri.startsWith(this.protocols[i])) {
                        tempUri = OfflineDownload.filePathPrex + foldPath + "/"
                                + tempUri.substring(this.protocols[i].length(), tempUri.length());
                    }
                }
            }
        }
        return tempUri;
    }

    public String getAction() {
        return this.action;
    }

    public String[] getProtocols() {
        return this.protocols;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect later filtering.
     */
    public HashMap<String, String> getAppPath() {
        return this.appPath;
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public HashSet<String> getUris() {
        return this.uris;
    }

}
