/*
 * Pairs a field converter with a custom field as one conversion job, both held as delegate-backed
 * properties.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.FieldConverter
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate

open class ConvertFieldJob : DelegateProvider<ConvertFieldJob>() {
  var converter: FieldConverter by delegate()
  var field: CustomField by delegate()

  /**
   * Joins the converter id and the field id with a hyphen.
   */
  override val id get() = "${converter.id}-${field.id}"
}
