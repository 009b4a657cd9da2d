/*
 * Forbids renaming or removing the user whose login was "guest" by throwing a constraint
 * validation exception with a localized message before constraints are checked. Both hooks build
 * the message from the old login, falling back to "<no user>", and pass it to one shared check.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PredefindedUserChangesListener extends EntityAdapter<Entity> {
  @Override
  public void updatedSyncBeforeConstraints(final Entity oldEntity, Entity newEntity) {
    // Only a change of the login property triggers the check, so other edits to the guest user go
    // through.
    if (EntityOperations.hasChanges((TransientEntity) oldEntity, "login")) {
      String userNameString = PrimitiveAssociationSemantics.<String>getOldValue((TransientEntity) oldEntity, "login", String.class, "<no user>");
      checkCanUpdateUser(oldEntity, (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("User.Renaming_{user_name}_is_prohibited", new Object[]{userNameString}));
    }
  }

  @Override
  public void removedSyncBeforeConstraints(final Entity removedEntity) {
    String userNameString = PrimitiveAssociationSemantics.<String>getOldValue((TransientEntity) removedEntity, "login", String.class, "<no user>");
    checkCanUpdateUser(removedEntity, (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("User.Removing_{user_name}_is_prohibited", new Object[]{userNameString}));
  }

  private void checkCanUpdateUser(final Entity user, String constraintMessage) {
    // The old login is tested, so renaming guest to another name is caught, while renaming another
    // user to "guest" is not.
    String login = PrimitiveAssociationSemantics.<String>getOldValue((TransientEntity) user, "login", String.class, "<no user>");
    if (isEqual(login, "guest")) {
      // For a removed entity the inner exception carries only the message; for an updated one it
      // also carries the entity.
      throw (EntityOperations.isRemoved(user) ? new ConstraintsValidationException(new UserConstraintValidationException(constraintMessage)) : new ConstraintsValidationException(new UserConstraintValidationException(constraintMessage, (TransientEntity) user)));
    }
  }

  private static boolean isEqual(Object x1, Object x2) {
    return x1 != null ? x1.equals(x2) : x1 == x2;
  }
}
