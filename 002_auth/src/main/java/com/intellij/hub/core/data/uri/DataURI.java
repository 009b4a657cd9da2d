package com.intellij.hub.core.data.uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A "data:" URI (RFC 2397): "data:[media type][;base64],data". The content is the Base64-decoded
 * data, or the percent-decoded data when the URI is not Base64.
 */
public final class DataURI {
  private static final String SCHEME = "data:";
  private static final String BASE64 = ";base64";

  private final byte[] content;
  private final String mimeType;

  public DataURI(String uri) {
    if (uri == null || !uri.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
      throw new IllegalArgumentException("Not a data URI");
    }
    int comma = uri.indexOf(',');
    if (comma < 0) {
      throw new IllegalArgumentException("Data URI has no data part");
    }
    String header = uri.substring(SCHEME.length(), comma);
    String data = uri.substring(comma + 1);
    // RFC 2397: the media type is the header up to its first parameter, "text/plain" when empty.
    int parameters = header.indexOf(';');
    String mediaType = (parameters < 0 ? header : header.substring(0, parameters)).trim();
    mimeType = mediaType.isEmpty() ? "text/plain" : mediaType;
    if (header.toLowerCase(java.util.Locale.ROOT).endsWith(BASE64)) {
      // MIME Base64 tolerates line breaks that long data URIs may carry.
      content = Base64.getMimeDecoder().decode(data);
    } else {
      content = percentDecode(data);
    }
  }

  /**
   * The data the URI carries.
   */
  public byte[] getContent() {
    return content.clone();
  }

  /**
   * The media type of the data, e.g. "image/png".
   */
  public String getMimeType() {
    return mimeType;
  }

  private static byte[] percentDecode(String data) {
    byte[] raw = data.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
    for (int i = 0; i < raw.length; i++) {
      if (raw[i] == '%' && i + 2 < raw.length) {
        int hi = Character.digit(raw[i + 1], 16);
        int lo = Character.digit(raw[i + 2], 16);
        if (hi < 0 || lo < 0) {
          throw new IllegalArgumentException("Invalid percent-encoding in data URI");
        }
        out.write((hi << 4) + lo);
        i += 2;
      } else if (raw[i] == '%') {
        throw new IllegalArgumentException("Invalid percent-encoding in data URI");
      } else {
        out.write(raw[i]);
      }
    }
    return out.toByteArray();
  }
}
