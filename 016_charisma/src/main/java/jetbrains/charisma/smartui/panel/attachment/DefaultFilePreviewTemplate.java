package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.exodus.entitystore.Entity;

/**
 * The preview of files no other template previews: none. Such a file is shown as a link to it,
 * without a thumbnail.
 */
public class DefaultFilePreviewTemplate extends AttachmentPreviewTemplate {
  /**
   * No thumbnail: null.
   */
  public String getThumbnail(Entity attachment) {
    return null;
  }
}
