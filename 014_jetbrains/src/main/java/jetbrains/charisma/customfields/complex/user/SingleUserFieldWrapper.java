/*
 * Typed view of a custom field whose value is one user entity, read and written through
 * getFieldValue and setFieldValue of the UserFieldWrapper base.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SingleUserFieldWrapper extends UserFieldWrapper<Entity> {
  public SingleUserFieldWrapper(final IssueContainer i, final Entity field, final CustomFieldType type) {
    super(i, field, type);
  }

  public boolean containsLoggedUser() {
    // Looks up the currentUser bean on every call and compares the stored user with it through
    // EntityOperations.equals instead of Java reference equality.
    return EntityOperations.equals((Entity) getFieldValue(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  public Entity getValue() {
    return (Entity) getFieldValue();
  }

  @Override
  public void setValue(final Entity value) {
    setFieldValue(value);
  }
}
