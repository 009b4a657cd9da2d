/*
 * Checks that a generated avatar is SVG text holding the name's initials and a gradient chosen
 * from the color table by the name's hash, and how initials are taken from a name.
 */
package jetbrains.jetpass.avatar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AvatarGeneratorTest {
    @Test
    fun avatarIsTheSvgTemplateWithInitialsAndGradient() {
        // An approximate size of 30 resolves to the size drawn 32 wide.
        val svg = String(AvatarGenerator.generateAvatar("Jane Roe", AvatarGenerator.Size.approximate(30), 1.0))
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("width=\"32\"") && svg.contains(">JR</text>"))
        // The color pair is indexed by the lower-cased name's hash modulo the table size, made
        // non-negative.
        val (from, to) = AvatarGenerator.colors[Math.abs("jane roe".hashCode() % AvatarGenerator.colors.size)]
        assertTrue(svg, svg.contains("#%06X".format(from.rgb and 0xFFFFFF)) && svg.contains("#%06X".format(to.rgb and 0xFFFFFF)))
        assertFalse(svg, svg.contains("\${"))
        // the smallest avatar has room for one letter only
        assertTrue(String(AvatarGenerator.generateAvatar("Jane Roe", AvatarGenerator.Size.S18, 1.0)).contains(">J</text>"))
    }

    @Test
    fun initialsFromWordsOrTheOnlyWord() {
        assertEquals(listOf("SN", "E2", "AX", "XX"),
                listOf("such name._wow", "e2e", "a", " ._ ").map(AvatarGenerator::extractLetters))
    }
}
