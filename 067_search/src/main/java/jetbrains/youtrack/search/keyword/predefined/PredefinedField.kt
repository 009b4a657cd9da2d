/*
 * Defines a search field whose names come from localized aliases and whose query work is handed to
 * the value objects it receives. Aliases, presentation and unique id are read on each call from
 * the aliases holder bean, which keys its data by the field instance itself. Filtering, matching
 * and range methods act only when the value is a PredefinedFieldValue or
 * PredefinedFieldRangeValue, and otherwise return null, or false for acceptsFieldValue. Visibility
 * is one bit in the user's search request, and equality is identity, so each instance is its own
 * map key.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.service.customFieldEditorManager
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldRangeValue
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

open class PredefinedField(
  private val ordinal: Int,
  aliasKey: String,
  treeKey: Array<String>,
  private val multivalue: Boolean = false,
  visibilityBit: Int = -1,
  public var visualFilterPosition: Int = -1
) : BaseField() {

  // Tree keys contributed by custom field editors are appended once the application metadata is available
  @get:JvmName("get_tree_keys")
  var treeKeys: Iterable<String> = listOf()
    get() {
      // The custom field editor manager is consulted only once the applicationMetaData bean is
      // defined, and before that the stored keys come back alone. Each read builds a new
      // concatenation, so the stored list never grows.
      val customFieldEditorManager =
          if (ServiceLocator.beanDefined("applicationMetaData"))
            jetbrains.charisma.service.customFieldEditorManager
          else null
      val additional = customFieldEditorManager?.getAdditionalTreeKeys(this)
      if (additional != null) {
        return field + additional
      }
      return field
    }
    set(value) {
      field = value
    }

  // A negative mask means the field has no visibility bit
  private val visibilityMask: Int = (if (visibilityBit >= 0) 1 shl visibilityBit else -1)

  /**
   * For example, visibilityBit 3 gives a mask of 1 shl 3 = 8, while the default -1 gives -1.
   */
  override fun getOrdinal(): Int = ordinal

  override fun getVisibilityMask(): Int = visibilityMask

  /**
   * Holds the alias key, which the aliases holder uses as the message key for this field's alias
   * string. It is written only through setAliasKey.
   */
  internal var predefinedFieldId: String? = null
    private set

  /**
   * Runs after the property initializers, so visibilityMask is already set. Assigning treeKeys
   * goes through its setter and stores the constructor array as an Iterable.
   */
  init {
    setAliasKey(aliasKey)
    treeKeys = treeKey.asIterable()
  }

  /**
   * The bean is looked up on every call rather than cached in the field.
   */
  fun getPredefinedFieldAliasesHolder(): PredefinedFieldAliasesHolder {
    return ServiceLocator.getBean("predefinedFieldAliasesHolder") as PredefinedFieldAliasesHolder
  }

  open val valueType: String? get() = null

  public fun setAliasKey(aliasString: String) {
    predefinedFieldId = aliasString
  }

  override fun getTreeKeys(): Iterable<String> = treeKeys

  override fun getAliases(): Iterable<FieldAlias> = getPredefinedFieldAliasesHolder().getAliases(this)

  override fun getPresentation(): String = getPredefinedFieldAliasesHolder().getPresentation(this)

  /**
   * Uses the recorded default name rather than the current presentation, so the id does not change
   * when only the current locale's presentation does.
   */
  override fun getUniqueId(): String = getPredefinedFieldAliasesHolder().getDefaultPresentation(this)

  override fun isPredefined(): Boolean = true

  override fun isMultivalue(): Boolean = multivalue

  override fun acceptsFieldValue(
    context: IContext?,
    activity: IContext.Activity?,
    projects: Collection<Entity>?,
    value: IFieldValue<*>
  ): Boolean {
    // Any value that is not a PredefinedFieldValue is rejected, and otherwise the value decides
    // with this field as argument.
    return (value as? PredefinedFieldValue)?.run { acceptsPredefinedField(context, activity, projects, this@PredefinedField) } ?: return false
  }

  override fun filter(filterField: IFieldValue<*>, context: IContext?, me: Entity): Iterable<Entity>? {
    return (filterField as? PredefinedFieldValue)?.run { filter(this@PredefinedField, context, me) }
  }

  override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
    return (filterField as? PredefinedFieldValue)?.run { matchesIssue(issue, this@PredefinedField, context, me) }
  }

  override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
    // Only the left bound's type picks the path, and the right bound is passed through unchecked.
    return (leftBound as? PredefinedFieldRangeValue)?.run { getIssueRange(this@PredefinedField, rightBound, context, me) }
  }

  override fun matchesIssueRange(issue: Entity, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
    return (leftBound as? PredefinedFieldRangeValue)?.run { matchesIssueRange(issue, this@PredefinedField, rightBound, context, me) }
  }

  override fun isVisible(user: Entity): Boolean {
    // A field without a visibility bit is never visible, and setVisible below does nothing for it.
    if (visibilityMask < 0) return false
    return userProfileService.getSearchRequest(user).isVisible(visibilityMask)
  }

  override fun setVisible(user: Entity, value: Boolean) {
    if (visibilityMask < 0) return
    userProfileService.getSearchRequest(user).setVisible(visibilityMask, value)
  }

  override fun equals(other: Any?): Boolean {
    // Identity equality matters because the aliases holder keys its HashMaps by field, so two
    // fields with the same alias key stay separate entries.
    return this === other
  }

  override fun hashCode(): Int {
    return System.identityHashCode(this)
  }
}
