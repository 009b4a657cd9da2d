/*
 * Helpers for declaring localized keyboard shortcuts. newKeyStroke creates a LocalizedKeyStroke
 * with a localization id and runs a configuration block on it, in which bind calls add one
 * KeyStrokeMapping per call for an optional OS and browser. The string overload of bind looks up
 * the key name and delegates to the factory overload, which copies the KeyKt modifier flags and
 * button into the runtime Key and KeyCode objects.
 */
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.Key
import jetbrains.mps.webr.htmlComponent.runtime.KeyCode
import jetbrains.mps.webr.htmlComponent.runtime.KeyStrokeMapping
import jetbrains.mps.webr.htmlComponent.runtime.KeyType
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserBrowser
import jetbrains.mps.webr.runtime.util.UserOS

val SHIFT =KeyKt(shift = true)
val CTRL = KeyKt(ctrl = true)
val CMD =KeyKt(cmd = true)
val ALT =KeyKt(alt = true)

fun newKeyStroke(id: String, fn: LocalizedKeyStroke.() -> Unit): LocalizedKeyStroke {
    return LocalizedKeyStroke().apply {
        localizationId = id
        fn()
    }
}

fun LocalizedKeyStroke.bind(os: UserOS? = null, browser: UserBrowser? = null, key: String) {
    this.bind(os, browser) {
        // A key name missing from KeyList.mapping throws IllegalStateException before any mapping
        // is added.
        val keyCode = KeyList.mapping[key] ?: throw IllegalStateException()
        KeyKt(keyCode, key)
    }
}
fun LocalizedKeyStroke.bind(os: UserOS? = null, browser: UserBrowser? = null, keyFactory: () -> KeyKt) {
    // The list is created lazily, so repeated bind calls on one stroke add to the mappings instead
    // of replacing them.
    if (this.mappings == null) {
        this.mappings = arrayListOf()
    }
    val mappings = this.mappings
    val mapping = KeyStrokeMapping().apply {
        // A null browser or os becomes a one-element list that holds null, not an empty list.
        this.browsers = listOf(browser)
        this.oses = listOf(os)
        val bindingKey = keyFactory()
        this.key = Key().apply {
            ctrl = bindingKey.ctrl.asKeyType()
            // The cmd flag is stored as the meta modifier.
            meta = bindingKey.cmd.asKeyType()
            shift = bindingKey.shift.asKeyType()
            alt = bindingKey.alt.asKeyType()
            this.keyCode = KeyCode().apply {
                // The button is a name and code pair, and a KeyKt without a button throws here.
                this.code = bindingKey.button!!.second.toInt()
                this.name = bindingKey.button.first
                this.macName = bindingKey.macName
            }
        }
    }
    mappings.add(mapping)
}

fun Boolean.asKeyType(): KeyType = if (this) KeyType.TRUE else KeyType.FALSE
