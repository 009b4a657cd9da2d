// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class of the "PersistentFile" entity type: a file kept in the store, its bytes in the blob
 * "content", with the properties name, extension, size, charset and mimeType.
 */
public class PersistentFileImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "PersistentFile";
  private static final String CONTENT = "content";

  public PersistentFileImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  // ---- constructors (each creates through create(), so that a subclass's override of one runs once)

  protected Entity _constructor(InputStream content, String name, String charset, String mimeType, String _entityType_) {
    return create(content, name, charset, mimeType, _entityType_);
  }

  /** A file with the name's mime type (as far as the name tells), or with no content and name at all. */
  protected Entity _constructor(InputStream content, String name, String _entityType_) {
    return create(content, name, null, null, _entityType_);
  }

  /** A file from an upload: its base name, content type and charset. */
  protected Entity _constructor(DiskFileItem diskFileItem, String _entityType_) {
    try {
      return create(diskFileItem.getInputStream(), baseName(diskFileItem.getName()), diskFileItem.getCharSet(), diskFileItem.getContentType(), _entityType_);
    } catch (IOException e) {
      throw new IllegalStateException("Can't read the uploaded file " + diskFileItem.getName(), e);
    }
  }

  protected Entity _constructor(File file, String name, String _entityType_) {
    String mimeType = null;
    try {
      mimeType = Files.probeContentType(file.toPath());
    } catch (IOException ignored) {
      // the name tells the type then
    }
    try {
      return create(Files.newInputStream(file.toPath()), name, null, mimeType, _entityType_);
    } catch (IOException e) {
      throw new IllegalStateException("Can't read " + file, e);
    }
  }

  private Entity create(@Nullable InputStream content, @Nullable String name, @Nullable String charset, @Nullable String mimeType, String entityType) {
    // not the overridable _constructor(String): a subclass may build that one on this method
    Entity entity = super._constructor(entityType);
    if (name != null) {
      setName(name, entity);
    }
    if (mimeType == null && name != null) {
      mimeType = URLConnection.guessContentTypeFromName(name);
    }
    if (mimeType != null) {
      entity.setProperty("mimeType", mimeType);
    }
    if (charset != null) {
      entity.setProperty("charset", charset);
    }
    if (content != null) {
      writeContent(content, entity);
    }
    return entity;
  }

  private static String baseName(String path) {
    if (path == null) {
      return null;
    }
    int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(slash + 1);
  }

  /** Stores the bytes as the file's content and their count as its size. */
  private static void writeContent(InputStream content, Entity entity) {
    byte[] bytes;
    try {
      bytes = readAll(content);
    } catch (IOException e) {
      throw new IllegalStateException("Can't read the content of " + entity, e);
    }
    entity.setBlob(CONTENT, new ByteArrayInputStream(bytes));
    entity.setProperty("size", (long) bytes.length);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  // ---- properties

  public String getName(Entity entity) {
    return (String) entity.getProperty("name");
  }

  /** Sets the name and the extension it ends with (none if it has no dot). */
  public void setName(String name, Entity entity) {
    entity.setProperty("name", name);
    int dot = name.lastIndexOf('.');
    if (dot >= 0 && dot < name.length() - 1) {
      entity.setProperty("extension", name.substring(dot + 1));
    } else {
      entity.deleteProperty("extension");
    }
  }

  public String getMimeType(Entity entity) {
    return (String) entity.getProperty("mimeType");
  }

  public boolean isImage(Entity entity) {
    String mimeType = getMimeType(entity);
    return mimeType != null && mimeType.startsWith("image/");
  }

  public void setContent(InputStream value, Entity entity) {
    if (value == null) {
      entity.deleteBlob(CONTENT);
      entity.deleteProperty("size");
    } else {
      writeContent(value, entity);
    }
  }

  // ---- images

  /**
   * The file's image scaled down to fit the bounds (cropped: to cover them, then cut to them at the
   * top left corner), in the meta's format; meta then tells the thumbnail's size (and type). The
   * stored content as it is if the image already fits or is no image ImageIO reads; null if the
   * file has no content.
   */
  @Nullable
  public InputStream getThumbnail(int maxWidth, int maxHeight, boolean cropped, @NotNull FileMeta meta, Entity entity) {
    InputStream content = entity.getBlob(CONTENT);
    if (content == null) {
      return null;
    }
    BufferedImage image;
    try {
      image = ImageIO.read(content);
    } catch (IOException e) {
      image = null;
    }
    if (image == null || image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
      return entity.getBlob(CONTENT);
    }
    meta.usePngAsDefault();
    BufferedImage thumb = scale(image, maxWidth, maxHeight, cropped, !"png".equalsIgnoreCase(meta.getFormat()) && !"gif".equalsIgnoreCase(meta.getFormat()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (!ImageIO.write(thumb, meta.getFormat(), out)) {
        return entity.getBlob(CONTENT);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Can't write the thumbnail of " + entity, e);
    }
    byte[] bytes = out.toByteArray();
    meta.setSize(bytes.length);
    return new ByteArrayInputStream(bytes);
  }

  private static BufferedImage scale(BufferedImage image, int maxWidth, int maxHeight, boolean cropped, boolean opaque) {
    int width = image.getWidth();
    int height = image.getHeight();
    double xRatio = (double) maxWidth / width;
    double yRatio = (double) maxHeight / height;
    double ratio = Math.min(1.0, cropped ? Math.max(xRatio, yRatio) : Math.min(xRatio, yRatio));
    int thumbWidth = Math.max(1, (int) (width * ratio));
    int thumbHeight = Math.max(1, (int) (height * ratio));
    int targetWidth = cropped ? Math.min(thumbWidth, maxWidth) : thumbWidth;
    int targetHeight = cropped ? Math.min(thumbHeight, maxHeight) : thumbHeight;
    BufferedImage result = new BufferedImage(targetWidth, targetHeight, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = result.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      if (opaque) {
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, targetWidth, targetHeight);
      }
      if (ratio < FileMeta.MAX_RESAMPLING_RATIO) {
        // a strong reduction: one pass that averages the pixels each target pixel covers
        g.drawImage(image.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_AREA_AVERAGING), 0, 0, null);
      } else {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);
      }
    } finally {
      g.dispose();
    }
    return result;
  }

  /** Replaces the content with its image scaled down to the bounds (see getThumbnail). */
  public void resize(int maxWidth, int maxHeight, boolean cropped, Entity entity) {
    FileMeta meta = new FileMeta(entity);
    InputStream thumbnail = getThumbnail(maxWidth, maxHeight, cropped, meta, entity);
    if (thumbnail == null) {
      return;
    }
    writeContent(thumbnail, entity);
    entity.setProperty("mimeType", meta.getMimeType());
  }

  // ---- functional API

  public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
    return DnqUtils.<PersistentFileImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
  }

  public static Entity constructor(DiskFileItem diskFileItem) {
    return DnqUtils.<PersistentFileImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(diskFileItem, __ENTITY_TYPE__);
  }

  public static Entity constructor(File file, String name) {
    return DnqUtils.<PersistentFileImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(file, name, __ENTITY_TYPE__);
  }
}
