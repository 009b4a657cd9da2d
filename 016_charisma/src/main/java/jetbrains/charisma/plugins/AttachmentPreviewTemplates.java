package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "attachmentPreviews" bean: the templates that preview attachments, each for a MIME type
 * (see FilePreviewFactory).
 */
public class AttachmentPreviewTemplates {
  private List<AttachmentPreviewTemplate> previews = new ArrayList<AttachmentPreviewTemplate>();

  public List<AttachmentPreviewTemplate> getPreviews() {
    return previews;
  }

  public void setPreviews(List<AttachmentPreviewTemplate> previews) {
    this.previews = previews;
  }
}
