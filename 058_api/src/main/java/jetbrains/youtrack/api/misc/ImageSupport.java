/*
 * Reports an attachment's image size, its URL and whether it can be resized; Dimension gives
 * width, height and a string form.
 */
package jetbrains.youtrack.api.misc;

import jetbrains.exodus.entitystore.Entity;

public interface ImageSupport {
  Dimension getDimension(Entity attachmentEntity);

  String getAttachmentUrl(Entity attachmentEntity);

  boolean canResize(Entity attachmentEntity);

  public interface Dimension {
    int getWidth();

    int getHeight();

    String getStringValue();
  }
}
