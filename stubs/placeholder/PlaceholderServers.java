// Stand-in for the three placeholder servers the app names (updates.example, site.example and
// hashes.example). Once installed, their https URLs are answered from the files in the folder named
// by the system property "stub.servers.dir" (update.json, hashes.json); hashes.json only for a
// request whose X-RB-Key header equals the text of hashes.key beside it, else HTTP 403. Every other
// URL goes to the JVM's own https handler.
package placeholder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Set;

public final class PlaceholderServers {
    public static final String DIR_PROPERTY = "stub.servers.dir";
    private static final Set<String> HOSTS = Set.of("updates.example", "site.example", "hashes.example");
    private static boolean installed;

    private PlaceholderServers() {
    }

    public static synchronized void install() throws IOException {
        if (installed) return;
        // A URL made before the factory keeps the JVM's handler; URLs built on it inherit it.
        URL jvmHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return HOSTS.contains(u.getHost()) ? new FileConnection(u) : new URL(jvmHttps, u.toExternalForm()).openConnection();
            }
        });
        installed = true;
    }

    /**
     * Unlike the JVM's https connection, this one opens no socket: connect and disconnect do
     * nothing, there are no response headers (so getContentLength gives -1), and the status and
     * body are read from the folder's files each time they are asked for.
     */
    private static final class FileConnection extends HttpURLConnection {
        FileConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        private File file() {
            return new File(System.getProperty(DIR_PROPERTY, "servers"), new File(url.getPath()).getName());
        }

        @Override
        public int getResponseCode() throws IOException {
            File file = file();
            if (file.getName().equals("hashes.json")) {
                File key = new File(file.getParentFile(), "hashes.key");
                if (!key.isFile() || !Files.readString(key.toPath()).trim().equals(getRequestProperty("X-RB-Key"))) return HTTP_FORBIDDEN;
            }
            return file.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            int code = getResponseCode();
            if (code != HTTP_OK) throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
            return new FileInputStream(file());
        }
    }
}
