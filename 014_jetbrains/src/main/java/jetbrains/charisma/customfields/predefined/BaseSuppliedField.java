/*
 * Base for predefined custom fields that are named by localization keys and created on demand as
 * persistent prototypes and per-project fields. The name used for store lookups is the name key's
 * message in the default locale, while display names, aliases and empty-field text go through the
 * localizer. getPrototype finds or creates the prototype, and getProjectField finds or creates a
 * project's field from that prototype. Subclasses provide the field type and the defaults entity.
 * The key setters must be called before any lookup, since every lookup reads those keys.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.smartui.keyword.CategorizedFieldService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.internationalization.runtime.MessagesContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.Nullable;

public abstract class BaseSuppliedField implements SuppliedField {
  private String myFieldNameLocalizationId;
  private String myAliasesLocalizationId;
  private String myEmptyFieldTextLocalizationId;
  /**
   * Written onto a newly created prototype as its ordinal.
   */
  private int myOrdinal;
  /**
   * Starts as true, set by the constructor.
   */
  private boolean myVisibleByDefault;

  public BaseSuppliedField() {
    setVisibleByDefault(true);
  }

  @Override
  public Entity getPrototype() {
    Entity prototype = getPrototypeNullable();
    // Creation happens only when no prototype with the field name exists; an existing prototype is
    // returned as is, without reapplying these settings.
    if (EntityOperations.equals(prototype, null)) {
      prototype = getCustomFieldType().syncCreatePrototype(getFieldName());
      // Set to true here and then overwritten from getVisibleByDefault at the end, so the stored
      // value ends up being the configured one.
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", true, Boolean.class);
      PrimitiveAssociationSemantics.set(prototype, "autoAttached", isAutoAttached(), Boolean.class);
      // Links freshly created defaults to the prototype as its one-to-one aggregate; subclasses
      // build them in createDefaults.
      AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", createDefaults());
      PrimitiveAssociationSemantics.set(prototype, "ordinal", getOrdinal(), Integer.class);
      // Aliases are stored only when an aliases key is set; otherwise the property is left
      // untouched.
      if (getAliases() != null) {
        PrimitiveAssociationSemantics.set(prototype, "aliases", getAliases(), String.class);
      }
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", getVisibleByDefault(), Boolean.class);
    }
    return prototype;
  }

  @Override
  public Entity getPrototypeNullable() {
    return CustomFieldPrototypeImpl.findPrototype(getFieldName());
  }

  @Nullable
  public Entity getProjectField(Entity project, boolean create) {
    // Searches only the project's own fields, for a project field whose prototype carries this
    // field's name.
    Entity pcf = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", getFieldName()), "CustomFieldPrototype")));
    if (EntityOperations.equals(pcf, null) && create) {
      // Prototype and project-field creation run under this instance's monitor, one thread at a
      // time.
      synchronized (this) {
        Entity prototype = getPrototype();
        pcf = createProjectFieldFromPrototype(project, prototype);
      }
    }
    return pcf;
  }

  @Override
  public Entity getProjectField(Entity project) {
    // Lookup only; the result is null when the project has no such field.
    return getProjectField(project, false);
  }

  @Override
  @Nullable
  public IField getParserField() {
    // Goes through getPrototype, which creates the prototype when it is missing, so this call can
    // write to the store.
    Entity prototype = getPrototype();
    IField parserField = null;
    if (!(EntityOperations.equals(prototype, null))) {
      parserField = ((CategorizedFieldService)ServiceLocator.getBean("categorizedFieldService")).findCategorizedField(prototype);
    }
    return parserField;
  }

  protected abstract Entity createDefaults();

  protected abstract CustomFieldType getCustomFieldType();

  public boolean hasChanges(Entity issue) {
    // Checks for the prototype first so that asking about changes never creates one; with no
    // prototype the answer is false.
    if (!(EntityOperations.equals(CustomFieldPrototypeImpl.findPrototype(getFieldName()), null))) {
      return CustomFieldType.hasChanges(issue, getPrototype());
    }
    return false;
  }

  public String getNewValueName(String oldValueName) {
    // Returns the old name unchanged by default; subclasses may map old value names to new ones.
    return oldValueName;
  }

  public final String getEmptyFieldText() {
    return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getEmptyFieldTextLocalizationId(), ApplicationMetaDataImpl.getLocale(), new Object[]{});
  }

  public final String getEmptyFieldTextInLocale(Locale locale) {
    return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getEmptyFieldTextLocalizationId(), locale, new Object[]{});
  }

  protected Entity createProjectFieldFromPrototype(Entity project, Entity prototype) {
    // Asks the prototype's field type for the project field, then stores the empty-field text in
    // the application locale on it.
    Entity pcf = ((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
    PrimitiveAssociationSemantics.set(pcf, "nullValueText", getEmptyFieldText(), String.class);
    return pcf;
  }

  public boolean isAutoAttached() {
    return true;
  }

  @Nullable
  public String getAliases(Locale locale) {
    // A null or zero-length key means no aliases, and null is returned without a localizer lookup.
    if (isEmpty(getAliasesLocalizationId())) {
      return null;
    }
    return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getAliasesLocalizationId(), locale, new Object[]{});
  }

  public String getNonLocalizedFieldName() {
    // Uses the localizer's default message for the name key, independent of any locale argument.
    return ((Localizer)ServiceLocator.getBean("localizer")).getDefaultMsg(getFieldNameLocalizationId(), new Object[]{});
  }

  @Override
  public String getFieldName(Locale locale) {
    return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getFieldNameLocalizationId(), locale, new Object[]{});
  }

  public String getFieldNameLocalizationId() {
    return myFieldNameLocalizationId;
  }

  public void setFieldNameLocalizationId(String value) {
    myFieldNameLocalizationId = value;
  }

  public String getAliasesLocalizationId() {
    return myAliasesLocalizationId;
  }

  public void setAliasesLocalizationId(String value) {
    myAliasesLocalizationId = value;
  }

  public String getEmptyFieldTextLocalizationId() {
    return myEmptyFieldTextLocalizationId;
  }

  public void setEmptyFieldTextLocalizationId(String value) {
    myEmptyFieldTextLocalizationId = value;
  }

  public String getFieldName() {
    // Resolves the name key in the default locale, so prototype and project-field lookups match
    // one locale-independent name.
    return (((MessagesContainer)ServiceLocator.getBean("messagesContainer")).getMessages(LocaleUtil.DEFAULT_LOCALE)).getMessage(getFieldNameLocalizationId(), new Object[]{});
  }

  public String getAliases() {
    if (isNotEmpty(getAliasesLocalizationId())) {
      return ((Localizer)ServiceLocator.getBean("localizer")).getMsgInLocale(getAliasesLocalizationId(), ApplicationMetaDataImpl.getLocale(), new Object[]{});
    }
    return null;
  }

  public int getOrdinal() {
    return myOrdinal;
  }

  public void setOrdinal(int value) {
    myOrdinal = value;
  }

  public boolean getVisibleByDefault() {
    return myVisibleByDefault;
  }

  public void setVisibleByDefault(boolean value) {
    myVisibleByDefault = value;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
