/*
 * Holds the table from key names to key codes that KeyKt(String) reads, its reverse, and
 * ready-made KeyKt constants for keys that are not in the table. Each constant carries a code, a
 * name and, for all but one of them, a Mac display string.
 */
package jetbrains.charisma.shortcuts

object KeyList {
    /**
     * Letters are listed in upper case, which suits the upper-casing lookup in KeyKt. Only the
     * digits 0 to 2 appear, so any other digit string fails that lookup. "+" and "=" are separate
     * entries with different codes.
     */
    val mapping: Map<String, Int> = mapOf(
            "=" to 187,
            "," to 188,
            "-" to 189,
            "." to 190,
            "/" to 191,
            "A" to 65,
            "B" to 66,
            "C" to 67,
            "D" to 68,
            "E" to 69,
            "F" to 70,
            "G" to 71,
            "H" to 72,
            "I" to 73,
            "J" to 74,
            "K" to 75,
            "L" to 76,
            "+" to 107,
            "M" to 77,
            "N" to 78,
            "O" to 79,
            "P" to 80,
            "Q" to 81,
            "R" to 82,
            "S" to 83,
            "T" to 84,
            "U" to 85,
            "V" to 86,
            "W" to 87,
            "X" to 88,
            "Y" to 89,
            "Z" to 90,
            "F1" to 112,
            "F2" to 113,
            "F3" to 114,
            "F4" to 115,
            "F5" to 116,
            "F6" to 117,
            "F7" to 118,
            "F8" to 119,
            "F9" to 120,
            "F10" to 121,
            "F11" to 122,
            "F12" to 123,
            "0" to 48,
            "1" to 49,
            "2" to 50,
            ";" to 186,
            "`" to 192,
            "~" to 192,
            "[" to 219,
            "\\" to 220,
            "]" to 221,
            "'" to 222
    )

    /**
     * Both "`" and "~" map to 192. associate keeps the last entry for a repeated key, so 192 maps
     * back to "~".
     */
    val reverseMapping: Map<Int, String> = mapping.entries.associate { it.value to it.key }

    /**
     * These keys are built with the three-argument constructor, so they never pass through the
     * mapping lookup.
     */
    val SPACE = KeyKt(32, "SPACE", "\u2423")
    val ESC = KeyKt(27, "ESC", "\u238b")
    val DELETE = KeyKt(46, "DELETE", "\u2326")
    val BACKSPACE = KeyKt(8, "BACKSPACE", "\u232b")
    val ENTER = KeyKt(13, "ENTER", "\u23ce")
    val PAGEUP = KeyKt(33, "PAGEUP", "\u21de")
    val PAGEDOWN = KeyKt(34, "PAGEDOWN", "\u21df")
    val END = KeyKt(35, "END", "\u21f2")
    val HOME = KeyKt(36, "HOME", "\u21f1")
    val UP = KeyKt(38, "UP", "\u2191")
    val LEFT = KeyKt(37, "LEFT", "\u2190")
    val RIGHT = KeyKt(39, "RIGHT", "\u2192")
    val DOWN = KeyKt(40, "DOWN", "\u2193")
    val TAB = KeyKt(9, "TAB", "\u21e5")
    /**
     * No Mac name is given here, so macName is null.
     */
    val INSERT = KeyKt(45, "INSERT")
    val MAC_HELP = KeyKt(156, "MAC_HELP", "?\u20dd")
}
