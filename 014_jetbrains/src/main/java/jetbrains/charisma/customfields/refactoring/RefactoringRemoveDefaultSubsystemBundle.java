/*
 * Removes the default bundle from the issue subsystem field's prototype when that bundle holds no
 * real subsystems. The apply method reads the prototype's defaults and clears them only if they
 * are bundle defaults with a nonzero attach policy and a bundle set. The bundle must also be
 * empty, or hold exactly one child named "No subsystem" (any letter case) that is an owned field
 * with no owner. In every case the session is flushed and the refactoring is recorded as applied,
 * so it is marked done even when nothing was cleared.
 */
package jetbrains.charisma.customfields.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveDefaultSubsystemBundle extends Refactoring {

  public void apply(Entity applicationMetaData){
    SuppliedField subsystemField = (SuppliedField) ServiceLocator.getBean("issueSubsystem");
    Entity prototype = subsystemField.getPrototype();
    Entity defaults = AssociationSemantics.getToOne(prototype, "defaults");
    if (DnqUtils._instanceOf(defaults, "BundleCustomFieldDefaults")) {
      final Entity bundleDefaults = DnqUtils.cast(defaults, "BundleCustomFieldDefaults");
      // An unset attachBundlePolicy reads as 0, which skips clearing the same way an explicit 0
      // does.
      if (((Number) PrimitiveAssociationSemantics.get(bundleDefaults, "attachBundlePolicy", Byte.class, Byte.valueOf((byte) 0))).byteValue() != 0 && !EntityOperations.equals(AssociationSemantics.getToOne(bundleDefaults, "bundle"), null)) {
        Entity bundle = AssociationSemantics.getToOne(bundleDefaults, "bundle");
        FieldBundleImpl bundleInstance = (FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle");
        if (bundleInstance.isEmpty(bundle)) {
          this.clearDefaults(bundleDefaults);
        } else if (AssociationSemantics.getToManySize(bundle, "children") == 1) {
          Entity element = QueryOperations.getFirst(AssociationSemantics.getToMany(bundle, "children"));
          if (((String) PrimitiveAssociationSemantics.get(element, "name", String.class, null)).equalsIgnoreCase("No subsystem") && DnqUtils._instanceOf(element, "OwnedField") && EntityOperations.equals(AssociationSemantics.getToOne(DnqUtils.cast(element, "OwnedField"), "owner"), null)) {
            this.clearDefaults(bundleDefaults);
          }
        }
      }
    }
    // Pending changes from clearDefaults are written before the refactoring is saved as applied.
    DnqUtils.getCurrentTransientSession().flush();
    ApplicationMetaDataImpl ams = (ApplicationMetaDataImpl) (Object) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData");
    ams.saveAsAppliedRefactoring(getName(), applicationMetaData);

  }

  /**
   * Detaches the bundle, allows a null value and empties defaultValues. The defaultValues order
   * counter is set back to 0 together with clearing that list.
   */
  private void clearDefaults(final Entity defaults) {
    DirectedAssociationSemantics.setToOne(defaults, "bundle", null);
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", Boolean.valueOf(true), Boolean.class);
    (new _FunctionTypes._return_P0_E0<Comparable<?>>() {
      public Comparable<?> invoke() {
        DirectedAssociationSemantics.clearToMany(defaults, "defaultValues");
        return PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }).invoke();
  }
}
