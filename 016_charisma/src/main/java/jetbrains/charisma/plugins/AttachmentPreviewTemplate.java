/*
 * Abstract base for attachment preview templates. Subclasses supply the thumbnail. Each template
 * also carries a template name and a MIME type, set through setters. hasPreview reports false
 * unless overridden.
 */
package jetbrains.charisma.plugins;

import eu.medsea.mimeutil.MimeType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

public abstract class AttachmentPreviewTemplate {
  private String myTemplateName;
  private MimeType myType;

  protected AttachmentPreviewTemplate() {
  }

  public boolean hasPreview() {
    return false;
  }

  public abstract String getThumbnail(final Entity attachment);

  public String getAttachmentUrl(final Entity attachment) {
    // Builds the attachment's persistent file URL, passing true as the final flag and no other
    // options.
    return UrlUtil.getPersistentFileUrl(attachment, null, null, Boolean.valueOf(true));
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public MimeType getType() {
    return myType;
  }

  public void setType(MimeType value) {
    myType = value;
  }
}
