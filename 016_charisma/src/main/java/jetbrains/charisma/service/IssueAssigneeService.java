/*
 * Builds a label prefix for a user custom field declaration: the field's first alias followed by
 * one space, or its name presentation followed by one space when it has no alias, and an empty
 * builder when the declaration is null.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;

public class IssueAssigneeService {
  public static StringBuilder getFirstAlias(final Entity userFieldDecl) {
    if (EntityOperations.equals(userFieldDecl, null)) {
      // A null declaration gives an empty builder rather than null, so callers can append to the
      // result without a null check and simply get no prefix.
      return new StringBuilder();
    }
    FieldAlias alias = (FieldAlias) Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(userFieldDecl, "CustomFieldPrototype")).getAliases(1, userFieldDecl)).first();
    if (alias != null) {
      return new StringBuilder(alias.getAlias()).append(" ");
    } else {
      return new StringBuilder(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(userFieldDecl, "AbstractCustomFieldPrototype")).getNamePresentation(userFieldDecl)).append(" ");
    }
  }
}
