/*
 * Base wrapper for user-valued custom fields. The values it offers come from the users bundle
 * linked to the field. Eager loading of values is allowed only when the parent class allows it and
 * the field's bundle does not ask for its elements to be loaded lazily in drafts.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.ComplexCustomFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class UserFieldWrapper<T> extends ComplexCustomFieldWrapper<Entity, T> {
  public UserFieldWrapper(IssueContainer container, Entity field, CustomFieldType type) {
    super(container, field, type);
  }

  public Iterable<Entity> getPossibleValues() {
    // The bundle's users go through UserImpl.filterBanned with false, the same call
    // UsersBundleImpl.getSortedUsers makes when includeBanned is false.
    return UserImpl.filterBanned(
      ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(field, "bundle")), false);
  }

  @Override
  public boolean eagerLoadValues() {
    return super.eagerLoadValues() && canBeLocal();
  }

  public boolean canBeLocal() {
    // Finds the field's bundle through UserProjectCustomFieldImpl and negates its
    // isLazyLoadElementsForDraft. For a users bundle, that check is a rough user count above 0xef.
    return !((BundleImpl) DnqUtils.getPersistentClassInstance(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "UserProjectCustomField")).getBundle(field), "Bundle")).isLazyLoadElementsForDraft(((UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "UserProjectCustomField")).getBundle(field));
  }

}
