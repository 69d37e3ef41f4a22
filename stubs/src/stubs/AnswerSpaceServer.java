/*
 * Stand-in for the answerSpace web server that the app talks to, which can't be had here.
 * It serves the answer spaces in a data folder, one folder a space, over HTTPS on 127.0.0.1:443
 * for the host localhost:
 *   GET  /<name>, /<name>/                             the space's index.html
 *   POST /_R_/common/3/xhr/GetConfig.php?_asn=<name>   the config JSON built from its whitelist.txt
 *                                                      (404 for a space without one)
 *   GET  /_R_/common/3/xhr/GetAppCache.php?..._asn=<name>  its appcache.manifest
 *   GET  /<path>                                       the file at <path> under the data folder
 * Anything missing is a 404. The headers of the last request are kept for the tests to read.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerSpaceServer {

    static final String GET_CONFIG = "/_R_/common/3/xhr/GetConfig.php";
    static final String GET_APP_CACHE = "/_R_/common/3/xhr/GetAppCache.php";
    static final String BMP_VERSION = "2014W10";

    private static HttpsServer server;
    public static volatile Headers lastRequestHeaders;

    /** Starts the server once for this class loader, with the folders the build passes in. */
    public static synchronized void ensureStarted() throws Exception {
        if (server == null) {
            server = start(new File(System.getProperty("stub.data")), new File(System.getProperty("stub.keystore")),
                    "changeit");
        }
    }

    public static HttpsServer start(final File dataDir, File keystore, String password) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", exchange -> {
            try {
                lastRequestHeaders = exchange.getRequestHeaders();
                handle(dataDir.getCanonicalFile(), exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        https.start();
        return https;
    }

    private static void handle(File dataDir, HttpExchange exchange) throws IOException, JSONException {
        final String path = exchange.getRequestURI().getPath();
        final String space = queryValue(exchange.getRequestURI().getRawQuery(), "_asn");
        if (path.equals(GET_CONFIG) && "POST".equals(exchange.getRequestMethod())) {
            final File whitelist = new File(dataDir, space + "/whitelist.txt");
            if (space == null || !whitelist.isFile()) {
                send(exchange, 404, "text/plain", "no config".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final JSONArray entries = new JSONArray();
            for (String line : Files.readAllLines(whitelist.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    entries.put(line.trim());
                }
            }
            final JSONObject pertinent = new JSONObject().put("nativeDomainWhitelist", entries.toString());
            final JSONObject config = new JSONObject().put(space, new JSONObject().put("pertinent", pertinent));
            exchange.getResponseHeaders().set("X-BMP-Version", BMP_VERSION);
            send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.equals(GET_APP_CACHE) ? new File(dataDir, space + "/appcache.manifest") : new File(dataDir, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        file = file.getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.getPath().startsWith(dataDir.getPath() + File.separator)
                || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String contentType(String fileName) {
        final String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "png": return "image/png";
            case "manifest": return "text/cache-manifest";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
