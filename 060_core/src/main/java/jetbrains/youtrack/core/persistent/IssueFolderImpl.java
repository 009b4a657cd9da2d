/*
 * Default persistent behaviour for "IssueFolder" entities: registration through run, creation
 * through the static constructor, and a stored custom ordering made of a blob plus a count. Most
 * title, URL, access and pinning methods reject a null entity with a NullPointerException and
 * otherwise throw UnsupportedOperationException, so they produce a result only where a subclass
 * overrides them. The remaining methods return fixed defaults or read the ordering count that
 * resetOrder clears.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class IssueFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueFolder";
  
  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  
  protected Entity _constructor(final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }
  /**
   * Clears both halves of the ordering together, so getNumberOfOrdered reports 0 afterwards rather
   * than a count for a blob that no longer exists.
   */
  public void resetOrder(final Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "customOrder", ((InputStream)null));
    PrimitiveAssociationSemantics.set(entity, "numberOfOrdered", 0, Integer.class);
  }
  /**
   * Callers get one of two exceptions: NullPointerException with the support message for a null
   * entity, UnsupportedOperationException for any other entity.
   */
  public String getUrlUnsafe(final String query, final Integer pageNum, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public boolean isFolderAccessible(final Operation permission, final Entity currentUser, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  /**
   * Default of false for folders that do not override it.
   */
  public boolean isExplicit(final Entity entity) {
    return false;
  }
  public Iterable<Entity> getQueryProjects(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public boolean isNotUnpinned(final Entity currentUser, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public void setPinned(final Entity currentUser, final Boolean pinned, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  /**
   * An empty string means no extra CSS class.
   */
  public String getCssClass(final Entity entity) {
    return "";
  }
  /**
   * Reads the Integer that resetOrder writes and unboxes it to int.
   */
  public int getNumberOfOrdered(final Entity entity) {
    return PrimitiveAssociationSemantics.<Integer>get(entity, "numberOfOrdered", Integer.class, null);
  }
  public String getTitle(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  /**
   * Wraps the localized "IssueFolder.noname" text from the "localizer" bean in angle brackets, so
   * a message of "no name" yields "<no name>".
   */
  public static String getNullName() {
    return "<" + ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueFolder.noname") + ">";
  }
  
  /**
   * Depends on run having registered the instance for "IssueFolder".
   */
  public static Entity constructor() {
    return ((IssueFolderImpl)DnqUtils.getPersistentClassInstance(((Entity)null), __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
