/*
 * Works with the version bundles behind the affected-versions and fix-versions project fields.
 * getProjectVersions lists the value names of both bundles, fix bundle first, reads a shared
 * bundle once and skips a missing field. cloneVersionsBundleForProject gives the sender its own
 * copy of an empty versions bundle, under a unique name built from the sender's name and the
 * bundle's name, and swaps that copy in.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class IssueVersionsService {
  public static Iterable<String> getProjectVersions(final Entity issue) {
    Entity affectedField = ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(issue);
    Entity fixField = ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(issue);
    // A missing field gives a null bundle, so the branches below test only bundles.
    Entity affectedBundle = (EntityOperations.equals(affectedField, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affectedField, "ProjectCustomField")).getBundle(affectedField));
    Entity fixBundle = (EntityOperations.equals(fixField, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fixField, "ProjectCustomField")).getBundle(fixField));
    if (!(EntityOperations.equals(fixBundle, null))) {
      // Both lists are joined only when both bundles exist and differ, so a shared bundle is
      // listed once, not twice.
      if (!(EntityOperations.equals(affectedBundle, fixBundle)) && !(EntityOperations.equals(affectedBundle, null))) {
        return Sequence.fromIterable(((Iterable<String>) ((BundleImpl) DnqUtils.getPersistentClassInstance(fixBundle, "Bundle")).getValuePresentations(fixBundle))).concat(Sequence.fromIterable(((Iterable<String>) ((BundleImpl) DnqUtils.getPersistentClassInstance(affectedBundle, "Bundle")).getValuePresentations(affectedBundle))));
      } else {
        return ((Iterable<String>) ((BundleImpl) DnqUtils.getPersistentClassInstance(fixBundle, "Bundle")).getValuePresentations(fixBundle));
      }
    } else if (!(EntityOperations.equals(affectedBundle, null))) {
      return ((Iterable<String>) ((BundleImpl) DnqUtils.getPersistentClassInstance(affectedBundle, "Bundle")).getValuePresentations(affectedBundle));
    } else {
      // Neither field has a bundle, so the result is an empty sequence rather than null.
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
  }

  /**
   * sender is used both to resolve the two fields and as the entity whose name and bundle the copy
   * is made for.
   */
  public static void cloneVersionsBundleForProject(final Entity sender) {
    Entity affectedField = ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(sender);
    Entity fixField = ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(sender);
    // Without an affected field only the fix bundle is considered, and with no fix field either
    // there is nothing to clone.
    if (EntityOperations.equals(affectedField, null)) {
      // check fix bundles 
      if (EntityOperations.equals(fixField, null)) {
        return;
      }
      Entity fixBundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fixField, "ProjectCustomField")).getBundle(fixField);
      processBundle(sender, fixBundle);
      return;
    }

    // check fix and affected bundles for equality 
    if (EntityOperations.equals(fixField, null) || EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(fixField, "ProjectCustomField")).getBundle(fixField), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affectedField, "ProjectCustomField")).getBundle(affectedField))) {
      Entity affectedBundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(affectedField, "ProjectCustomField")).getBundle(affectedField);
      processBundle(sender, affectedBundle);
    }
  }

  private static void processBundle(final Entity sender, Entity bundle) {
    // clone bundle for the project 
    if (!(EntityOperations.equals(bundle, null)) && ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElementsCount(bundle) == 0) {
      // no versions - new bundle 
      String senderShortName = ((String) PrimitiveAssociationSemantics.get(sender, "name", String.class, IssueFolderImpl.getNullName()));
      String bundleName = ((String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null));
      // Example: sender name "Demo" and bundle "Versions" give "Demo: Versions"; if a bundle with
      // that name exists, no suffixes are passed, so the next try is "Demo: Versions_0".
      final String newBundleName = UniqueNameUtil.generateUniqueName(senderShortName + ": " + bundleName, new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String name) {
          // A name counts as free when no Bundle entity has it as its name property.
          return QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", name)));
        }
      });
      Entity newBundle = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).createCopy(newBundleName, bundle);
      ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).replaceWithCopy(sender, newBundle, bundle);
    }
  }
}
