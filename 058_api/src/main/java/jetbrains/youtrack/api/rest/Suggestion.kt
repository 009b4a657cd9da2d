/*
 * Wraps a parser suggestion item as a REST resource whose fields are exposed through
 * readOnlyDelegate. Each property reads the matching field of the wrapped item and gives null when
 * no item is set, while the item itself stays out of JSON output.
 */
package jetbrains.youtrack.api.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.parser.runtime.base.SuggestItem

open class Suggestion(@field:JsonIgnore val suggest: SuggestItem? = null) : DelegateProvider<Suggestion>() {

  /**
   * Unlike the other properties, id needs suggest to be set and throws when it is null.
   */
  override val id: String
    get() = suggest!!.option

  open val completionStart: Int? by readOnlyDelegate { suggest?.completionStart }
  open val completionEnd: Int? by readOnlyDelegate { suggest?.completionEnd }
  open val matchingStart: Int? by readOnlyDelegate { suggest?.matchingStart }
  open val matchingEnd: Int? by readOnlyDelegate { suggest?.matchingEnd }
  open val caret: Int? by readOnlyDelegate { suggest?.caretPosition }
  open val description: String? by readOnlyDelegate { suggest?.description }
  open val option: String? by readOnlyDelegate { suggest?.option }
  open val prefix: String? by readOnlyDelegate { suggest?.prefix }
  open val suffix: String? by readOnlyDelegate { suggest?.suffix }
  open val group: String? by readOnlyDelegate { suggest?.group }
  open val icon: String? by readOnlyDelegate { suggest?.icon }
  /**
   * Only a parser Suggestion item supplies a CSS class; any other item gives null.
   */
  open val className: String? by readOnlyDelegate { (suggest as? jetbrains.youtrack.api.parser.Suggestion)?.optionCssClass }
}
