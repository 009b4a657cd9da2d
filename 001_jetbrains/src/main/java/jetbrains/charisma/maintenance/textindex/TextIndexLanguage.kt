/*
 * Describes a text index language for the REST metadata layer: a required string id plus disabled
 * and active flags.
 */
package jetbrains.charisma.maintenance.textindex

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string_required

open class TextIndexLanguage : DelegateProvider<TextIndexLanguage>() {
  override var id by string_required()
  var disabled by boolean()
  var active by boolean()
}
