/*
 * Replaces the empty-value text of supplied fields with its target-locale form. For each injected
 * BaseSuppliedField it reads the default empty text and the target-locale text. It then rewrites
 * nullValueText on the prototype's defaults and on each project instance, but only where the
 * stored text equals the default text, ignoring case. Any other text, and a null text, is left as
 * it is. The field list must be set through setBaseSuppliedFields before toLocale runs.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Locale;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyCustomFieldValuesTranslator implements ITranslator {

  protected static Log log = LogFactory.getLog(EmptyCustomFieldValuesTranslator.class);

  public void toLocale(Locale fromLocale, final Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing empty field values");
    for (BaseSuppliedField suppliedField : ListSequence.fromList(this.getBaseSuppliedFields())) {
      final Entity prototype = suppliedField.getPrototype();
      final String defaultEmptyValue = suppliedField.getEmptyFieldText();
      final String emptyValue = suppliedField.getEmptyFieldTextInLocale(locale);

      if (log.isInfoEnabled()) {
        log.info("Translating empty value for suppliedField " + suppliedField.getFieldName() + " from '" + defaultEmptyValue + "' to '" + emptyValue + "'");
      }

      // The null check comes first because equalsIgnoreCase is called on the stored value. The
      // comparison is against the default text, not the fromLocale text, so only values still in
      // their default form are replaced.
      if (PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", String.class, null) != null && PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", String.class, null).equalsIgnoreCase(defaultEmptyValue)) {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(prototype, "defaults"), "nullValueText", emptyValue, String.class);
      }


      if (log.isInfoEnabled()) {
        log.info("Translating project custom fields for supplied field " + suppliedField.getFieldName() + "...");
      }

      // A mutable counter so the anonymous visitor can increment it; it counts every instance
      // visited, not only those rewritten.
      final Wrappers._int count = new Wrappers._int(0);
      Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
        if (PrimitiveAssociationSemantics.<String>get(it, "nullValueText", String.class, null) != null && PrimitiveAssociationSemantics.<String>get(it, "nullValueText", String.class, null).equalsIgnoreCase(defaultEmptyValue)) {
          PrimitiveAssociationSemantics.set(it, "nullValueText", emptyValue, String.class);
        }
        count.value++;
      }});

      if (log.isInfoEnabled()) {
        log.info("Successfully processed " + count.value + " PCF of " + suppliedField.getFieldName());
      }
    }
  }

  /**
   * Fixed value 50, the same value BundlesTranslator returns.
   */
  public int getOrdinal() {
      return 50;
  }

  /**
   * Injected through the setter and iterated by toLocale.
   */
  private List<BaseSuppliedField> myBaseSuppliedFields;

  private List<BaseSuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  public void setBaseSuppliedFields(List<BaseSuppliedField> value) {
    myBaseSuppliedFields = value;
  }
}
