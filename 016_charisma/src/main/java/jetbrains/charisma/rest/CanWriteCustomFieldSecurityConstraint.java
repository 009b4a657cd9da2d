/*
 * Checks write access to a named custom field of an issue's project. It throws ForbiddenException
 * only when the field exists and is not writable for this issue.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanWriteCustomFieldSecurityConstraint {
  public static void check(final Entity issue, String fieldName) {
    // With a null issue there is no project to look in, so the check passes.
    if (EntityOperations.equals(issue, null)) {
      return;
    }
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // Finds the first ProjectCustomField in the project whose prototype's "name" equals fieldName.
    Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
    // An unknown field name gives a null field, and then no error is thrown.
    if (!(EntityOperations.equals(field, null)) && !(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(issue, field))) {
      throw new ForbiddenException("You have no access to write custom field.");
    }
  }
}
