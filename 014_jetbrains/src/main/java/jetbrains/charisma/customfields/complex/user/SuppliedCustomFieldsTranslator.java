/*
 * Applies a locale switch to the built-in supplied custom fields by writing each field's name and
 * aliases for that locale onto its prototype entity, or clearing the localized name when the
 * target is the default locale. Translated names that clash with an existing prototype are
 * gathered during the loop, and once every field has been visited a LogicException listing them is
 * thrown. The field list must be set through setBaseSuppliedFields before toLocale runs.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;

public class SuppliedCustomFieldsTranslator implements ITranslator {
  private List<BaseSuppliedField> myBaseSuppliedFields;
  public SuppliedCustomFieldsTranslator() {
  }

  public void toLocale(Locale from, Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing custom fields.");
    // In the default locale the clash check is skipped and localized names are cleared instead of
    // set.
    boolean defaultLocale = ((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale(locale);
    // Holds the translated names already taken by some prototype; as a HashSet it drops duplicates
    // and keeps no order, so the error text may list them in any order.
    Set<String> existingNames = SetSequence.fromSet(new HashSet<String>());
    for (BaseSuppliedField baseSuppliedField : ListSequence.fromList(this.getBaseSuppliedFields())) {
      String fieldName = baseSuppliedField.getFieldName(locale);
      String defaultFieldName = baseSuppliedField.getFieldName(LocaleUtil.DEFAULT_LOCALE);
      // A name clashes only when it differs from the default-locale name and a
      // CustomFieldPrototype with exactly that name exists, e.g. a field named X by default and Y
      // in the target locale clashes if some prototype is already named Y, and that field's
      // prototype is then left untouched.
      if (!(defaultLocale) && !(fieldName.equals(defaultFieldName)) && !(QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", fieldName))))) {
        SetSequence.fromSet(existingNames).addElement(fieldName);
        continue;
      }
      String aliases = baseSuppliedField.getAliases(locale);
      Entity prototype = baseSuppliedField.getPrototype();
      // Fields without a prototype entity are skipped before anything is written.
      if (EntityOperations.equals(prototype, null)) {
        continue;
      }
      // Null or empty aliases keep the prototype's current aliases instead of wiping them.
      if (aliases != null && aliases.length() > 0) {
        PrimitiveAssociationSemantics.set(prototype, "aliases", aliases, String.class);
      }
      if (defaultLocale) {
        PrimitiveAssociationSemantics.set(prototype, "localizedName", null, String.class);
        continue;
      }
      PrimitiveAssociationSemantics.set(prototype, "localizedName", fieldName, String.class);
    }
    // The exception comes only after the loop, so prototypes of the fields that did not clash have
    // already been written when it is thrown.
    if (SetSequence.fromSet(existingNames).isNotEmpty()) {
      // Message is the localized text followed directly by the quoted names joined with spaces,
      // e.g. clashes Y and Z append 'Y' 'Z'.
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuppliedCustomFieldsTranslator.Cannot_translate_custom_fields_because_you_already_have_custom_fields_with_names", new Object[0]) + IterableUtils.join(SetSequence.fromSet(existingNames).<String>select(new ISelector<String, String>() {
        public String select(String name) {
          return "'" + name + "'";
        }
      }), " "));
    }
  }

  public int getOrdinal() {
    return 50;
  }

  public List<BaseSuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  public void setBaseSuppliedFields(List<BaseSuppliedField> value) {
    myBaseSuppliedFields = value;
  }

}
