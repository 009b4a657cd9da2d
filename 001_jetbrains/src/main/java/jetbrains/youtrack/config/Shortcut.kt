/*
 * Wraps a localized key stroke, hidden from JSON, as readable name, description and key stroke
 * properties.
 */
package jetbrains.youtrack.config

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class Shortcut(@field:JsonIgnore private var item: LocalizedKeyStroke? = null) : SingletonEntity() {
  /**
   * Every property uses item!!, so reading one when no item was given throws.
   */
  val name by readOnlyDelegate {item!!.name}
  val description by readOnlyDelegate {item!!.description}
  val keyStrokes: List<KeyStroke> by readOnlyDelegate {item!!.keyStrokes.map { KeyStroke(it) }}
}
