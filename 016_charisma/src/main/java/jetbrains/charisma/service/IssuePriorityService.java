/*
 * Resolves an issue's priority through the priority custom field in three ways: as display text,
 * as a CSS class name and by parsing a string into a field value. Each method first checks the
 * field declaration for null and then returns a fixed default: "Normal", an empty string or null.
 * Parsing first tries the field's own string conversion, and only if that is refused reads the
 * string as an integer id to look up in the field's bundle.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssuePriorityService {
  public static String getPriority(final Entity _this, final Entity priorityFieldDecl) {
    // This default stays when there is no priority field; otherwise it is replaced by the field's
    // value presentation for this issue.
    String result = "Normal";
    if (!(EntityOperations.equals(priorityFieldDecl, null))) {
      result = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).getValuePresentation(_this, priorityFieldDecl);
    }
    return result;
  }

  public static String getPriorityCssClassName(final Entity _this, final Entity priorityFieldDecl) {
    if (EntityOperations.equals(priorityFieldDecl, null)) {
      return "";
    }
    // The class comes from the field's value renderer, applied to the first value that the field's
    // prototype holds for this issue.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).getValueRenderer(priorityFieldDecl).getCssClass(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(priorityFieldDecl, "prototype"), "AbstractCustomFieldPrototype")).getValues(_this, AssociationSemantics.getToOne(priorityFieldDecl, "prototype"))).first());
  }

  public static Object parsePriorityValue(final Entity issue, String value) {
    // The priority field is resolved from the issue through the "issuePriority" bean rather than
    // passed in, unlike the two methods above.
    Entity priorityFieldDecl = ((SuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(issue);
    if (EntityOperations.equals(priorityFieldDecl, null)) {
      return null;
    }
    Object result = null;
    if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).canCreateValueFromString(value, priorityFieldDecl)) {
      result = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).createValueFromString(value, priorityFieldDecl);
    } else {
      try {
        // Fallback path: a numeric string such as "3" becomes 3 and is looked up as an element id
        // in the field's bundle, while a non-numeric string throws NumberFormatException and
        // yields null.
        Integer orderingNumber = Integer.valueOf(value);
        Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).getBundle(priorityFieldDecl);
        result = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).findElementById(orderingNumber, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(priorityFieldDecl, "ProjectCustomField")).getBundle(priorityFieldDecl));
      } catch (NumberFormatException e) {
        result = null;
      }
    }
    return result;
  }
}
