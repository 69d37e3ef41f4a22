/*
 * Caches web responses as files in an offline_cache folder under the app cache directory, with one
 * subdirectory per base URL named by that URL's SHA-1 hex. Each entry file is named by the SHA-1
 * hex of its request URL. The file holds the MIME type and encoding written with writeUTF,
 * followed by the raw body. storeResponse writes the header immediately, but writes the body only
 * as the returned response's stream is read. getCachedResponse reads the header back and hands the
 * rest of the file out as the body stream.
 */
package au.com.fenmenix.android.common.responsecache;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;

public class FileBasedResponseCache implements IWebResourceResponseCache {

    private static final String TAG = FileBasedResponseCache.class.getSimpleName();
    private final File cacheDir;

    public FileBasedResponseCache(Context context, String baseUrl) throws IOException {
        this(getCacheDir(context, baseUrl));
    }

    @Override
    public boolean hasCachedResponse(String url) {
        // Existence alone counts, and the file is created when storeResponse writes its header,
        // before any of the body has been read through.
        return new File(cacheDir, getKey(url)).exists();
    }

    @Override
    public WebResourceResponse getCachedResponse(String url) {
        WebResourceResponse response = null;
        DataInputStream input = null;
        try {
            File cacheFile = new File(cacheDir, getKey(url));
            if (!cacheFile.exists()) {
                return null;
            }
            input = new DataInputStream(new FileInputStream(cacheFile));
            // Fields are read in the order storeResponse writes them: MIME type, then encoding,
            // with the literal "null" standing for a missing encoding.
            String mimeType = input.readUTF();
            String encoding = input.readUTF();
            if (encoding.equals("null")) {
                encoding = null;
            }
            // The open stream, now positioned at the start of the body, becomes the response data,
            // so closing it falls to whoever consumes the response.
            response = new WebResourceResponse(mimeType, encoding, input);
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(input);
        }

        return response;
    }

    @Override
    public WebResourceResponse storeResponse(String url, WebResourceResponse response) {
        if (url == null) {
            throw new NullPointerException("Argument 'url' must not be null");
        }
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Argument 'url' must not be the empty string");
        }
        if (response == null) {
            throw new NullPointerException("Argument 'response' must not be null");
        }
        WebResourceResponse result = null;
        DataOutputStream output = null;
        try {
            File cacheFile = new File(cacheDir, getKey(url));
            // A false append flag truncates the file, so storing a URL again replaces its earlier
            // entry.
            boolean append = false;
            output = new DataOutputStream(new FileOutputStream(cacheFile, append));
            output.writeUTF(response.getMimeType());
            String encoding = response.getEncoding();
            if (encoding == null) {
                output.writeUTF("null");
            }else {
                output.writeUTF(encoding);
            }
            // TeeInputStream copies every byte the caller reads into the cache file, and the true
            // flag closes the file when the caller closes the stream. The body is complete on disk
            // only if the whole stream is read.
            result = new WebResourceResponse(response.getMimeType(), response.getEncoding(), new TeeInputStream(response.getData(), output, true));
        } catch (IOException e) {
            e.printStackTrace();
            // No partial entry is left behind.
            IOUtils.closeQuietly(output);
            new File(cacheDir, getKey(url)).delete();
        }

        return result;
    }

    /**
     * Deletes the whole offline_cache root, including the entries of every base URL. Instances
     * created earlier keep pointing at the deleted directory, since only the constructor creates
     * it.
     */
    public static void clearCache(Context context) throws IOException {
        String cacheRootPath = getCacheRootPath(context);
        File cacheRoot = new File(cacheRootPath);
        FileUtils.deleteDirectory(cacheRoot);
    }


    /**
     * Rejects a path that exists as a plain file and creates missing directories, so cacheDir is
     * an existing directory once construction succeeds.
     */
    private FileBasedResponseCache(File cacheDir) throws IOException {
        if (cacheDir == null) {
            throw new NullPointerException("Argument must not be null");
        }
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            throw new IllegalStateException("Expected " + cacheDir.getAbsolutePath() + " to be a directory");
        }
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                throw new IOException("Failed to create " + cacheDir.getAbsolutePath());
            }
        }
        this.cacheDir = cacheDir;
    }

    /**
     * Hashes the URL's UTF-8 bytes with SHA-1 and writes the 20 digest bytes as 40 lowercase hex
     * characters. %02x keeps leading zeros and prints negative bytes as two digits, so 0x0a gives
     * "0a" and -1 gives "ff". The same URL always yields the same key.
     */
    private static String getKey(String url) {
        if (url == null) {
            throw new NullPointerException("Argument must not be null");
        }
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Argument must not be the empty string");
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            byte[] bytes = sha1.digest(url.getBytes("UTF-8"));
            String s = "";
            for (byte b : bytes) {
                s += String.format("%02x", b);
            }
            Log.d(TAG, "Url: " + url + " key: " + s);
            return s;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static File getCacheDir(Context context, String baseUrl) {
        // Each base URL gets its own hashed subdirectory, so different answer spaces never share
        // entries.
        return new File(getCacheRootPath(context) + "/" + getKey(baseUrl));
    }

    private static String getCacheRootPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/offline_cache";
    }

}
