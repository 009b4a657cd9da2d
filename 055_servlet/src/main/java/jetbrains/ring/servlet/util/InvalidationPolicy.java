/*
 * Defines how cached content learns that its source changed: isModified reports a change and
 * lastModified gives the current timestamp. The never-invalidating variant returns a time fixed
 * when the class is initialised, and the simple variant tracks a file behind a URL, keeping its
 * time in a volatile field shared across threads.
 */
package jetbrains.ring.servlet.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public interface InvalidationPolicy {
  boolean isModified();

  long lastModified();

  class NeverInvalidationPolicy implements InvalidationPolicy {
    private final static long LAST_MODIFIED = System.currentTimeMillis();

    @Override
    public boolean isModified() {
      return false;
    }

    @Override
    public long lastModified() {
      return LAST_MODIFIED;
    }
  }

  class SimpleInvalidationPolicy implements InvalidationPolicy {
    private final URL url;
    private volatile long lastModified;

    public SimpleInvalidationPolicy(URL url) throws FileNotFoundException {
      this.url = url;

      // Passing -1 accepts any existing regular file, so construction fails only when the URL is
      // not a usable file URI or points to a directory or nothing.
      File file = getFileIfModified(-1L);
      if (file == null) throw new FileNotFoundException("File not found or invalid. Path " + url.toString());
      lastModified = file.lastModified();
    }

    @Override
    public boolean isModified() {
      long lastModified = this.lastModified;
      return lastModified() != lastModified;
    }

    @Override
    public long lastModified() {
      long lastModified = this.lastModified;
      // The stored time only moves forward, because a file whose time is not newer yields null and
      // the old value is kept.
      File file = getFileIfModified(lastModified);
      if (file != null) {
        lastModified = file.lastModified();
        this.lastModified = lastModified;
      }
      return lastModified;
    }

    protected File getFileIfModified(long since) {
      URI uri;
      try {
        uri = url.toURI();
      } catch (URISyntaxException e) {
        return null;
      }
      File file = new File(uri);

      if (!file.exists()) return null;
      if (file.isDirectory()) return null;
      if (file.lastModified() <= since) return null;
      return file;
    }


  }
}
