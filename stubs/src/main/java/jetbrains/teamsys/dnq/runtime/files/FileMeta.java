// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import jetbrains.exodus.entitystore.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What is sent along with a persistent file's content: its name, mime type, size in bytes and the
 * image format to write a scaled copy in. A thumbnail made from the file sets the size (and, when
 * written as PNG, the type) to those of the thumbnail.
 */
public class FileMeta {
  /**
   * Scaling to less than this ratio of the original size is done in one thumbnail pass; milder
   * scaling is done in several steps, for quality.
   */
  public static final double MAX_RESAMPLING_RATIO = 0.5;
  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  private final String name;
  private String mimeType;
  private long size;
  private String format;

  public FileMeta(@NotNull Entity file) {
    this.name = (String) file.getProperty("name");
    String mime = (String) file.getProperty("mimeType");
    if (mime == null && name != null) {
      mime = URLConnection.guessContentTypeFromName(name);
    }
    this.mimeType = mime == null ? DEFAULT_MIME_TYPE : mime;
    Comparable storedSize = file.getProperty("size");
    this.size = storedSize instanceof Number ? ((Number) storedSize).longValue() : Math.max(0, file.getBlobSize("content"));
    this.format = formatOf(this.mimeType, name);
  }

  /** The ImageIO format that writes the mime type (or the name's extension), or null. */
  @Nullable
  private static String formatOf(String mimeType, @Nullable String name) {
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
    if (writers.hasNext()) {
      String[] names = writers.next().getOriginatingProvider().getFormatNames();
      if (names != null && names.length > 0) {
        return names[0];
      }
    }
    if (name != null && name.lastIndexOf('.') >= 0) {
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
      if (ImageIO.getImageWritersBySuffix(extension).hasNext()) {
        return extension;
      }
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public String getMimeType() {
    return mimeType;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /** The ImageIO format name a scaled copy is written in (null until usePngAsDefault() if ImageIO can't write the type). */
  public String getFormat() {
    return format;
  }

  /** A file whose type ImageIO can't write gets its scaled copies written as PNG. */
  public void usePngAsDefault() {
    if (format == null || !ImageIO.getImageWritersByFormatName(format).hasNext()) {
      format = "png";
      mimeType = "image/png";
    }
  }

  /** The width and height of the file's image, read from its header; -1 and -1 if it is no image ImageIO reads. */
  @NotNull
  public static Dimension countDimension(@NotNull Entity file) {
    InputStream content = file.getBlob("content");
    if (content == null) {
      return new Dimension(-1, -1);
    }
    try {
      ImageInputStream in = ImageIO.createImageInputStream(content);
      if (in == null) {
        return new Dimension(-1, -1);
      }
      try {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) {
          return new Dimension(-1, -1);
        }
        ImageReader reader = readers.next();
        try {
          reader.setInput(in, true, true);
          return new Dimension(reader.getWidth(0), reader.getHeight(0));
        } finally {
          reader.dispose();
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return new Dimension(-1, -1);
    } finally {
      try {
        content.close();
      } catch (IOException ignored) {
        // the dimension is known or not either way
      }
    }
  }

  @Override
  public String toString() {
    return name + " (" + mimeType + ", " + size + " bytes)";
  }
}
