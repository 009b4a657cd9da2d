/*
 * Wraps a keyboard key and exposes its modifier flags, display name and numeric key code as
 * read-only properties. Every property reads the wrapped key, so it must be set before any of them
 * are accessed.
 */
package jetbrains.youtrack.config

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.shortcuts.KeyList
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.webr.htmlComponent.runtime.IKey
import jetbrains.mps.webr.htmlComponent.runtime.IKeyStrokeMapping
import jetbrains.mps.webr.htmlComponent.runtime.KeyType
import jetbrains.mps.webr.runtime.util.UserBrowser
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class KeyStroke(@JsonIgnore private var key: IKey? = null, mappings: List<IKeyStrokeMapping>? = null) : SingletonEntity() {

    /**
     * IGNORE becomes null, so each modifier flag is true, false or unset.
     */
    val alt: Boolean? by readOnlyDelegate { key!!.alt.toBoolean() }
    val ctrl: Boolean? by readOnlyDelegate { key!!.ctrl.toBoolean() }
    val meta: Boolean? by readOnlyDelegate { key!!.meta.toBoolean() }
    val shift: Boolean? by readOnlyDelegate { key!!.shift.toBoolean() }

    // Falls back to the Internet Explorer mapping's key name, then to the reverse key-code mapping
    val name by readOnlyDelegate {
        var result = key!!.keyCode.name
        if (result == null) {
            // Used only when the key's own code has no name; with null mappings this step yields
            // null.
            result = mappings?.firstApplicable(UserBrowser.INTERNET_EXPLORER)?.key?.keyCode?.name
        }
        if (result == null) {
            // Looks up by the numeric code; if that finds nothing too, the name stays null.
            result = KeyList.reverseMapping.get(key!!.keyCode.code)
        }
        result
    }

    val code: Int by readOnlyDelegate {
        key!!.keyCode.code
    }

    /**
     * Maps the three-state KeyType onto a nullable Boolean.
     */
    private fun KeyType.toBoolean() = when (this) {
        KeyType.TRUE -> true
        KeyType.FALSE -> false
        KeyType.IGNORE -> null
    }
}
