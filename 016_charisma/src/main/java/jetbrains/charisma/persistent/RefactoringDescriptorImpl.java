/*
 * Creates RefactoringDescriptor entities that carry a uid: run() registers this instance under the
 * entity type, and the static constructor() looks that instance up to build each entity, so run()
 * must be called first.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The record that a data migration ("refactoring") was applied to the database, found by its uid.
 */
public class RefactoringDescriptorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RefactoringDescriptor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String uid, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The uid is set as soon as the base constructor makes the entity, so the record carries it
    // from creation.
    PrimitiveAssociationSemantics.set(entity, "uid", uid, String.class);
    return entity;
  }

  public static Entity constructor(String uid) {
    return ((RefactoringDescriptorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(uid, __ENTITY_TYPE__);
  }
}
