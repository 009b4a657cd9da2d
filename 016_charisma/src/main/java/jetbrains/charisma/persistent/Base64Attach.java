/*
 * Holds an attachment's bytes with a name and MIME type, and converts them to and from a
 * "data:<mime>;base64,<payload>" string. Instances come only from the static factories: from such
 * a string, from a stored attachment entity, or from any stream. Each factory returns null when
 * the input cannot be read or parsed. The content is buffered whole in memory, and getContent
 * returns a new stream over it on every call.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class Base64Attach {
  protected static Log log = LogFactory.getLog(Base64Attach.class);
  private final byte[] content;
  private final String name;
  private final String mimeType;

  private Base64Attach(byte[] content, String name, String mimeType) {
    this.content = content;
    this.name = name;
    this.mimeType = mimeType;
  }

  public long getSize() {
    return content.length;
  }

  public String getMimeType() {
    return mimeType;
  }

  public InputStream getContent() {
    return new ByteArrayInputStream(content);
  }

  public String getName() {
    return name;
  }

  public String toBase64String() {
    String value = new String(Base64.encodeBase64(content));
    if (value == null) {
      return null;
    }
    // For MIME type "image/png" the result is "data:image/png;base64,<payload>", which is the form
    // createFromString reads back.
    String prefix = "data:";
    String separator = ";base64,";
    final StringBuilder builder = new StringBuilder(prefix);
    builder.append(mimeType);
    builder.append(separator);
    builder.append(value);
    return builder.toString();
  }

  @Nullable
  public static Base64Attach createFromString(@Nullable String base64String) {
    if (base64String == null) {
      return null;
    }
    Tuples._2<String, byte[]> data = splitToMimeTypeAndContent(base64String);
    if (data == null) {
      return null;
    }
    // With no real file name in a data string, the name comes from the MIME type, so "image/png"
    // becomes "image.png".
    String name = data._0().replaceAll("/", ".");
    return new Base64Attach(data._1(), name, data._0());
  }

  public static Base64Attach createFromIssueAttachment(final Entity attachment) {
    InputStream stream = PrimitiveAssociationSemantics.getBlob(attachment, "content");
    try {
      return createFromStream(stream, (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null));
    } finally {
      // The blob stream is closed even when createFromStream logs a read failure and returns null.
      IOUtils.closeQuietly(stream);
    }
  }

  public static Base64Attach createFromStream(InputStream stream, String name, String mimetype) {
    try {
      return new Base64Attach(IOUtils.toByteArray(stream), name, mimetype);
    } catch (IOException exception) {
      if (log.isErrorEnabled()) {
        log.error("Can not read attachment content", exception);
      }
      // Read failures give null rather than an exception, so callers must check the result.
      return null;
    }
  }

  @Nullable
  private static Tuples._2<String, byte[]> splitToMimeTypeAndContent(String base64) {
    // Without a comma there is no payload and the input is rejected. With several commas, only the
    // first part is taken as the header and the last as the payload.
    String[] splittedData = base64.split(",");
    if (splittedData.length < 2) {
      if (log.isErrorEnabled()) {
        log.error("Incorrect format of base64 string");
      }
      return null;
    }
    final String prefix = "data:";
    // The "data:" prefix is optional, and everything from the last ';' is dropped, so
    // "data:image/png;base64" yields "image/png".
    String mimeType = splittedData[0].startsWith(prefix) ? splittedData[0].substring(prefix.length()) : splittedData[0];
    int cutIndex = mimeType.lastIndexOf(';');
    if(cutIndex > -1) {
      mimeType = mimeType.substring(0, cutIndex);
    }
    try {
      return MultiTuple.<String,byte[]>from(mimeType, Base64.decodeBase64(splittedData[splittedData.length - 1]));
    } catch(IllegalArgumentException ex) {
      if (log.isErrorEnabled()) {
        log.error("Can not decode base64 to blob", ex);
      }
      return null;
    }
  }
}
