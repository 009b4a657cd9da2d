/*
 * Turns a dotted build string into five integer sections, with missing ones as 0 and non-numeric
 * ones as Int.MAX_VALUE, and orders builds section by section.
 */
package jetbrains.jetpass.update

import kotlin.text.split

class Build(val value: String = "") {
    val components: Sequence<Int> = parseBuild(value, 5)

    fun isOlder(that: Build): Boolean {
        // Example: "1.2" against "1.10" pairs 1,2,0,0,0 with 1,10,0,0,0, and the first unequal
        // pair, 2 and 10, makes it older; identical sections give false.
        val firstDifferentPair = components.zip(that.components)
                .dropWhile { it.first == it.second }

        return firstDifferentPair.firstOrNull()?.let {
            (thisSection, thatSection) -> thisSection < thatSection
        } ?: false
    }

    override fun equals(other: Any?): Boolean = other is Build && value == other.value
    override fun hashCode(): Int = value.hashCode()

    private fun parseBuild(text: String, sections: Int): Sequence<Int> {
        val parts = text.split(".")

        return (0..(sections - 1)).asSequence().map {
            if(it < parts.size) parseInt(parts[it]) else 0
        }
    }

    private fun parseInt(text: String, fallback: Int = Int.MAX_VALUE): Int = try {
        text.toInt()
    } catch(e: NumberFormatException){
        fallback
    }
}
