/* Stand-in for the host platform's TempFileCache: files kept in a temp folder for a number of seconds. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final String URL_PREFIX = "/tempfile/download.do?id=";
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    /** Stores the stream's bytes under a new id for timeoutSeconds and returns the URL to read them by. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Path dir = Files.createTempDirectory("tempfile-");
            Path file = dir.resolve(Path.of(name).getFileName().toString());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            files.put(id, file);
            expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return URL_PREFIX + id + "&name=" + name;
    }

    /** The stored bytes of a URL from saveAsFullUrl, or null when it is unknown or has expired. */
    public InputStream getInputStream(String url) {
        String id = url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()).split("&")[0] : url;
        Path file = files.get(id);
        if (file == null || expiries.get(id) < System.currentTimeMillis()) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
