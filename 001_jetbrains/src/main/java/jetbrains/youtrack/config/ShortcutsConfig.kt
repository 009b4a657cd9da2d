/*
 * Exposes the title and shortcuts of a wrapped Shortcuts object as read-only properties of a
 * singleton entity.
 */
package jetbrains.youtrack.config

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.smartui.shortcuts.Shortcuts
import jetbrains.charisma.ssl.keystore.keyContainer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.youtrack.gaprest.util.SingletonEntity

/**
 * The instance defaults to null and is left out of JSON; reading either property while it is null
 * throws NullPointerException.
 */
class ShortcutsConfig(@JsonIgnore private var instance: Shortcuts? = null) : SingletonEntity() {

    val title by readOnlyDelegate { instance!!.title }
    /**
     * Each shortcut's name is looked up in keyContainer, and a result that is not a
     * LocalizedKeyStroke throws ClassCastException.
     */
    val shortcuts by readOnlyDelegate { instance!!.shortcuts.map { Shortcut(keyContainer.getKeyStroke(it.name) as LocalizedKeyStroke) } }

}
