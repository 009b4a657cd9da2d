/*
 * Persists resized copies of image files as AttachmentThumbnail entities, each linked to its
 * source through imageFile, with width, height, content, name, size, mimeType and charset filled
 * at construction. getThumbnail is the lookup entry point. It returns a stored thumbnail of the
 * exact requested size, or it returns the source image itself and queues creation of that size as
 * a user UI action, pruning older thumbnails first. The static constructor reaches the instance
 * that run registered under the entity type name.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.UserUIActionsContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.misc.ImageSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentThumbnailImpl extends PersistentFileImpl {
  private static String __ENTITY_TYPE__ = "AttachmentThumbnail";
  private static int MAX_THUMBNAILS_FOR_ATTACHMENT = 2;
  protected static Log log = LogFactory.getLog(AttachmentThumbnailImpl.class);

  public AttachmentThumbnailImpl() {
  }

  /**
   * This registers the instance as the persistent class for AttachmentThumbnail, and the static
   * constructor relies on this registration when it looks the instance up through DnqUtils.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Width and height are stored before createThumbnail runs, because it reads them back from the
   * new entity to size the generated content.
   */
  protected Entity _constructor(Entity imageFile, int width, int height, String entityType) {
    Entity thisEntity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(thisEntity, "imageFile", imageFile);
    {
      PrimitiveAssociationSemantics.set(thisEntity, "width", width, Integer.class);
    }
    {
      PrimitiveAssociationSemantics.set(thisEntity, "height", height, Integer.class);
    }

    createThumbnail(imageFile, thisEntity);
    return thisEntity;
  }

  public void executeBeforeFlushTrigger(Entity thisEntity) {
    super.executeBeforeFlushTrigger(thisEntity);
    // A thumbnail that reaches flush with a null or empty name is named thumbnail, and a warning
    // with its id is logged.
    if ((boolean) isEmpty_k4b9ec_a0b0c((String) PrimitiveAssociationSemantics.get(thisEntity, "name", String.class, null))) {
      {
        PrimitiveAssociationSemantics.set(thisEntity, "name", "thumbnail", String.class);
      }
      if (log.isWarnEnabled()) {
        log.warn("Empty name for thumbnail " + thisEntity.toIdString());
      }
    }
  }

  private void createThumbnail(final Entity imageFile, final Entity thumbFile) {
    final FileMeta meta = new FileMeta(imageFile);
    {
      // The content blob comes from the source image's PersistentFileImpl.getThumbnail. It uses
      // the width and height already stored on thumbFile and the FileMeta built from imageFile,
      // which also supplies the size below.
      PrimitiveAssociationSemantics.setBlob(thumbFile, "content", ((PersistentFileImpl) (PersistentFileImpl) DnqUtils.getPersistentClassInstance(imageFile, "PersistentFile")).getThumbnail((int) PrimitiveAssociationSemantics.get(thumbFile, "width", Integer.class, null), (int) PrimitiveAssociationSemantics.get(thumbFile, "height", Integer.class, null), true, meta, imageFile));
    }
    {
      PrimitiveAssociationSemantics.set(thumbFile, "name", ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(imageFile, "PersistentFile")).getName(imageFile), String.class);
    }
    {
      PrimitiveAssociationSemantics.set(thumbFile, "size", meta.getSize(), Long.class);
    }
    {
      PrimitiveAssociationSemantics.set(thumbFile, "mimeType", (Comparable) PrimitiveAssociationSemantics.get(imageFile, "mimeType", String.class, null), String.class);
    }
    {
      PrimitiveAssociationSemantics.set(thumbFile, "charset", (Comparable) PrimitiveAssociationSemantics.get(imageFile, "charset", String.class, null), String.class);
    }
  }

  /**
   * The new bounds are recorded on the entity before delegating, so the stored width and height
   * match the bounds given to super.resize.
   */
  public void resize(int maxWidth, int maxHeight, Entity thisEntity) {
    {
      PrimitiveAssociationSemantics.set(thisEntity, "width", maxWidth, Integer.class);
    }
    {
      PrimitiveAssociationSemantics.set(thisEntity, "height", maxHeight, Integer.class);
    }

    super.resize(maxWidth, maxHeight, true, thisEntity);
  }

  public static Entity constructor(Entity imageFile, int width, int height) {
    return (Entity) ((AttachmentThumbnailImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(imageFile, width, height, __ENTITY_TYPE__);
  }

  public static Entity getThumbnail(final Entity imageFile, int width, int height) {
    Iterable<Entity> thumbs = QueryOperations.query(null, "AttachmentThumbnail", new LinkEqual("imageFile", imageFile));
    Entity thumb = null;
    // The first thumbnail whose stored height and width both equal the request is used; thumbnails
    // of other sizes are ignored.
    for (Entity it : Sequence.fromIterable(thumbs)) {
      if (((int) PrimitiveAssociationSemantics.get(it, "height", Integer.class, null) == height) && ((int) PrimitiveAssociationSemantics.get(it, "width", Integer.class, null) == width)) {
        thumb = it;
        break;
      }
    }

    // On a miss, the caller gets the source image now. A thumbnail is queued only when
    // imageSupport reports that the image can be resized.
    if ((boolean) EntityOperations.equals(thumb, null)) {
      final ImageSupport imageSupport = (ImageSupport) ServiceLocator.getBean("imageSupport");
      if ((boolean) imageSupport.canResize(imageFile)) {
        ((UserUIActionsContainer) ServiceLocator.getBean("userUIActionsContainer")).addAction(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            final Iterable<Entity> allThumbs = QueryOperations.query(null, "AttachmentThumbnail", new LinkEqual("imageFile", imageFile));
            // With MAX_THUMBNAILS_FOR_ATTACHMENT at 2, a count of 1 or more triggers pruning.
            // skip(1) keeps the first thumbnail in query order and removes the rest, so 3 existing
            // thumbnails become 1, and the new one makes 2.
            if (QueryOperations.getSize(allThumbs) >= MAX_THUMBNAILS_FOR_ATTACHMENT - 1) {
              Iterable<Entity> tooMuchThumbs = Sequence.fromIterable(QueryOperations.skip(allThumbs, MAX_THUMBNAILS_FOR_ATTACHMENT - 1));
              Sequence.fromIterable(tooMuchThumbs).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                  EntityOperations.remove(it);
                }
              });
            }

            constructor(imageFile, width, height);
          }
        });
      }
      return imageFile;
    } else {
      return thumb;
    }
  }

  public static boolean isEmpty_k4b9ec_a0b0c(String s) {
    return s == null || s.length() == 0;
  }
}
