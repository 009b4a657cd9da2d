/*
 * Picks the AttachmentPreviewTemplate for a file from its MIME type and remembers the choice per
 * MIME string in a shared concurrent map. The attachmentPreviews bean is therefore usually scanned
 * once per type, and unmatched types get a shared DefaultFilePreviewTemplate.
 */
package jetbrains.charisma.smartui.panel.attachment;

import eu.medsea.mimeutil.MimeType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.charisma.plugins.AttachmentPreviewTemplates;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FilePreviewFactory {
  private static Map<String, AttachmentPreviewTemplate> CACHED_TEMPLATES = new ConcurrentHashMap<String, AttachmentPreviewTemplate>();
  private static DefaultFilePreviewTemplate DEFAULT_TEMPLATE = new DefaultFilePreviewTemplate();

  static {
    // Runs once when the class loads and passes each of these MIME types to
    // ResponseFactory.setMimeForContentDispositionAttachment.
    ResponseFactory.setMimeForContentDispositionAttachment("application/xml");
    ResponseFactory.setMimeForContentDispositionAttachment("application/xhtml\\+xml");
    ResponseFactory.setMimeForContentDispositionAttachment("application/x-shockwave-flash");
    ResponseFactory.setMimeForContentDispositionAttachment("application/vnd.adobe.flash.movie");
    ResponseFactory.setMimeForContentDispositionAttachment("image/svg\\+xml");
  }

  public FilePreviewFactory() {
  }

  public static AttachmentPreviewTemplate getPreviewForFile(final Entity entity) {
    String mimeType = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(entity, "PersistentFile")).getMimeType(entity);
    AttachmentPreviewTemplate template = CACHED_TEMPLATES.get(mimeType);

    if (template == null) {
      AttachmentPreviewTemplates previews = (AttachmentPreviewTemplates) ServiceLocator.getBean("attachmentPreviews");
      template = DEFAULT_TEMPLATE;
      final MimeType type = new MimeType(mimeType);

      for (AttachmentPreviewTemplate preview : ListSequence.fromList(previews.getPreviews())) {
        if (!(preview.getType().getMediaType().equals(type.getMediaType()))) {
          continue;
        }
        if (preview.getType().getSubType().equals(type.getSubType())) {
          template = preview;
          break;
        }
        if (preview.getType().getSubType().equals("*")) {
          template = preview;
        }
      }

      // The default is cached too, so an unmatched type also skips the scan on later calls.
      CACHED_TEMPLATES.put(mimeType, template);
    }
    return template;
  }
}
