/*
 * Builds and serves the alias list and presentation name for each injected predefined field,
 * reading a localized message per field and parsing it into FieldAlias objects. init loads the
 * application locale after injection, and updateAllFieldsToLocale reloads every field. For a
 * non-default locale, the default-locale aliases are appended as non-suggested entries and their
 * presentation becomes the field's default name. Lookups for a field never loaded throw a
 * RuntimeException.
 */
package jetbrains.youtrack.search.keyword.predefined

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.keyword.IPredefinedFieldAliasesHolder
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldAliasesHolder")
@LocalScoped
open class PredefinedFieldAliasesHolder : IPredefinedFieldAliasesHolder {

  @Autowired
  lateinit var predefinedFields: List<PredefinedField>

  /**
   * Maps each field to its parsed aliases and the chosen presentation text.
   */
  private val data = HashMap<IField, Pair<Iterable<FieldAlias>, String>>()
  /**
   * Default-locale presentation per field, used for stable unique ids.
   */
  private val defaultNames = HashMap<IField, String>()

  @PostConstruct
  fun init() {
    val locale = ApplicationMetaDataImpl.getLocale()
    updateAllFieldsToLocale(locale)
  }

  open fun updateAllFieldsToLocale(to: Locale) {
    predefinedFields.forEach { updateToLocale(it, to) }
  }

  protected fun setFieldAliases(field: IField, fieldAliases: Iterable<FieldAlias>) {
    // Picks the first alias flagged as presentation, else the first alias. An empty list makes
    // first() throw NoSuchElementException.
    val presentationAlias = fieldAliases.find { it.isPresentation } ?: fieldAliases.first()
    val presentation = presentationAlias.alias
    // Only the first name seen is stored here, but updateToLocale may already have written the
    // default-locale name.
    if (!defaultNames.containsKey(field)) {
      defaultNames[field] = presentation
    }
    data[field] = fieldAliases to presentation
  }

  private fun updateToLocale(field: PredefinedField, locale: Locale) {
    var fieldAliases = getFieldAliasesInLocale(field, locale)

    // With a non-default locale, for example, the result lists the localized aliases first, then
    // the default-locale ones with shouldSuggest false. Their indices restart at 0 because each
    // list is parsed separately.
    if (!localizationService.isDefaultLocale(locale)) {
      val fieldAliasesInDefaultLocale = getFieldAliasesInLocale(field, LocaleUtil.DEFAULT_LOCALE, false)
      fieldAliases += fieldAliasesInDefaultLocale
      fieldAliasesInDefaultLocale.find { it.isPresentation }?.alias?.let { defaultNames[field] = it }
    }
    setFieldAliases(field, fieldAliases)
  }

  override fun getFieldAliasesInLocale(field: IField, locale: Locale): Iterable<FieldAlias> {
    return getFieldAliasesInLocale(field, locale, true)
  }

  private fun getFieldAliasesInLocale(field: IField, locale: Locale, shouldSuggest: Boolean): Iterable<FieldAlias> {
    val localizer = getLocalizer()
    // The field must be a PredefinedField, or the cast throws ClassCastException.
    val aliasesString = localizer.getMsgInLocale((field as PredefinedField).predefinedFieldId, locale)
    return parse(aliasesString, shouldSuggest)
  }

  internal fun getAliases(field: BaseField): Iterable<FieldAlias> {
    return retrieveFieldData(field).first
  }

  internal fun getPresentation(field: BaseField): String {
    return retrieveFieldData(field).second
  }

  internal fun getDefaultPresentation(field: BaseField): String {
    // Falls back to the current presentation when no default name was recorded.
    return defaultNames[field] ?: getPresentation(field)
  }

  private fun retrieveFieldData(field: BaseField): Pair<Iterable<FieldAlias>, String> {
    return data[field] ?: run {
      throw RuntimeException("Could not find alias information for the field ${(field as PredefinedField).predefinedFieldId}")
    }
  }

  override fun parse(aliasesString: String): Iterable<FieldAlias> = parse(aliasesString, true)

  // Entries are separated by '|', each one has the form "alias:flags"
  private fun parse(aliasesString: String, shouldSuggest: Boolean): Iterable<FieldAlias> {
    // Trailing empty entries are dropped, so "x:f|" yields one alias. Because the colon search
    // uses lastIndexOf, "a:b:f" yields alias "a:b" with flags from "f". An entry with no colon
    // gives sep -1, and substring then throws.
    val parts = aliasesString.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
    return parts.indices.map { i ->
      val sep = parts[i].lastIndexOf(':')
      val alias = parts[i].substring(0, sep)
      val flags = AliasFlag.decodeFromString(parts[i].substring(sep + 1))
      // For "name:f|other:g", the result is FieldAlias(0, "name", …) and FieldAlias(1, "other",
      // …), with each index taken from the entry's position.
      FieldAlias(i, alias, shouldSuggest, *flags)
    }
  }
}
