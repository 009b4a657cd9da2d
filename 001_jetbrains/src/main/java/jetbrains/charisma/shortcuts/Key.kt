/*
 * Models a key combination as four modifier flags, an optional button (name, key code) pair and an
 * optional Mac display name. The plus operators send every added key through merge, so in a chain
 * like ctrl + shift + "2" the modifiers build up and the last button that was set wins.
 */
package jetbrains.charisma.shortcuts

class KeyKt(
        val shift: Boolean = false,
        val ctrl: Boolean = false,
        val alt: Boolean = false,
        val cmd: Boolean = false,
        val button: Pair<String?, Int>? = null,
        val macName: String? = null) {

    /**
     * A key made only from a code has a null name in its button pair.
     */
    constructor(keyCode: Int) : this(button = null to keyCode)

    /**
     * The upper-cased key is looked up, but the pair keeps the original text: "k" gives ("k", 75).
     * A key missing from KeyList.mapping, such as "F13", throws at !!.
     */
    constructor(key: String) : this(button = key to KeyList.mapping[key.toUpperCase()]!!)

    constructor(keyCode: Int, key: String, macName: String? = null) : this(button = key to keyCode, macName = macName)

    operator fun plus(another: KeyKt) = merge(another)

    operator fun plus(keyCode: Int) = merge(KeyKt(keyCode))

    operator fun plus(key: String) = merge(KeyKt(key))

    // Modifiers are combined; the added key's button and mac name take precedence when set
    private fun merge(another: KeyKt) = KeyKt(
            shift = shift || another.shift,
            ctrl = ctrl || another.ctrl,
            alt = alt || another.alt,
            cmd = cmd || another.cmd,
            button = another.button ?: button,
            macName = another.macName ?: macName)
}
