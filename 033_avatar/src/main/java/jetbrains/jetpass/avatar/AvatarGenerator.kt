package jetbrains.jetpass.avatar

import java.awt.Color
import java.io.InputStreamReader

/**
 * Generator of color letter-initials. It receives the user name and
 * the requested size as the inputs and returns the rendered SVG image. This
 * implementation includes a hard-coded list of 21 dual-color gradients and
 * picks one of them by the hash of the name.
 *
 * @see Size
 */
object AvatarGenerator : ImageGenerator() {

    /**
     * Avatar size specification. Each size has its own SVG template and
     * the number of letter-initials that fit into it.
     */
    enum class Size(
        /** The avatars are square and this is the length of the side. */
        val boxSize: Int,
        /** The number of letter-initials to fit the avatar in this space. */
        val letters: Int,
        /** The name of the template resource in this package. */
        val templateName: String
    ) {
        S18( 18, 1, "avatar-18.svg"),
        S24( 24, 2, "avatar-24.svg"),
        S32( 32, 2, "avatar-32.svg"),
        S40( 40, 2, "avatar-40.svg");

        // Each template is read only once, on first use, with thread-safe
        // initialization.
        val templateImage by lazy {
            InputStreamReader(AvatarGenerator::class.java.getResourceAsStream(templateName), Charsets.UTF_8).use { it.readText() }
        }

        companion object {
            /** Returns the smallest size not less than [size], or the largest one. */
            fun approximate(size: Int): Size {
                for (item in Size.values())
                    if (item.boxSize >= size) return item
                // Return largest if none is found.
                return Size.values().last()
            }
        }

    }

    /**
     * List of 21 hard-coded color pairs.
     *
     * The `first` and the `second` color form the gradient of the rendering.
     */
    val colors = listOf(

        Color(0x60A800) to Color(0xD5CA00),

        Color(0x21D370) to Color(0x03E9E1),

        Color(0x3BA1FF) to Color(0x36E97D),

        Color(0x00C243) to Color(0x00FFFF),

        Color(0x4BE098) to Color(0x627FFF),

        Color(0x168BFA) to Color(0x26F7C7),

        Color(0x9D4CFF) to Color(0x39D3C3),

        Color(0x0A81F6) to Color(0x0ACFF6),

        Color(0x765AF8) to Color(0x5A91F8),

        Color(0x9E54FF) to Color(0x0ACFF6),

        Color(0xB345F1) to Color(0x669DFF),

        Color(0x765AF8) to Color(0xC059EE),

        Color(0x9039D0) to Color(0xC239D0),

        Color(0x9F2AFF) to Color(0xFD56FD),

        Color(0xAB3AF2) to Color(0xE40568),

        Color(0x9F2AFF) to Color(0xE9A80B),

        Color(0xD50F6B) to Color(0xE73AE8),

        Color(0xED5502) to Color(0xE73AE8),

        Color(0xED358C) to Color(0xDBED18),

        Color(0xED358C) to Color(0xF9902E),

        Color(0xFF7500) to Color(0xFFCA00)

    )

    /**
     * Generates a [size] avatar with the letter-initials of the [name].
     */
    fun generateAvatar(
        name: String,
        size: AvatarGenerator.Size,
        devicePixelRatio: Double
    ): ByteArray {
        // Get the letters from the words in the name.
        val letters = extractLetters(name)
        // Truncate by the allowed length.
        val truncatedLetters = letters.substring(0, size.letters)
        // Pick a color pair by the hash of the lower-cased name.
        val color = colors[Math.abs(name.toLowerCase().hashCode() % colors.size)]
        // Render the image based on the constructed inputs.
        return renderImage(truncatedLetters, size, color)
    }

    /**
     * Renders the [letters] in the [size] template with the gradient of the
     * given [color] pair. The rendering replaces the placeholders `${'$'}{text}`,
     * `${'$'}{fromColor}` and `${'$'}{toColor}` of the template.
     */
    fun renderImage(
        letters: String,
        size: Size,
        color: Pair<Color, Color>
    ): ByteArray {
        // Clip the letter-initials if more than allowed.
        val text = letters.substring(0, size.letters)
        // Fill in the text and the gradient colors as `#RRGGBB`.
        var renderedImage = size.templateImage
            // Replace the template placeholders with dynamic values.
            .replace("\${text}", text.replace("&", "&amp;").replace("<", "&lt;"))
            .replace("\${fromColor}", "#%06X".format(color.first.rgb and 0x00FFFFFF))
            .replace("\${toColor}", "#%06X".format(color.second.rgb and 0x00FFFFFF))
        // Return the rendered image as byte-buffer.
        return renderedImage.toByteArray()
    }

    /**
     * Extracts two uppercase letters from the given [name] using
     * a straightforward heuristics. For example:
     *
     * ```
     * extractLetters("Jane Roe")              // gives "JR"
     * extractLetters("JB")                    // gives "JB"
     * extractLetters("e2e")                   // gives "E2"
     * extractLetters("")                      // gives "XX"
     * ```
     *
     * To determine which letters cover the avatar, the name is tokenized
     * on whitespace, '.' and '_'. For example, the
     * `"Wow.such name._wow"` consists of tokens `"Wow"`, `"such"`, `"name"`
     * and `"wow"`. The first letter of the first and the second word give the
     * initials. But if there is only one word, the first two letters of that
     * word give the initials. If after all this the initials are still missing
     * the final result is padded with 'X'. The returned letters are always
     * **uppercase**.
     */
    fun extractLetters(name: String): String {
        // Split the name on pre-defined separator list.
        val words = name.split(Regex("[\\s._]+")).filter { it.isNotEmpty() }
        // Determine the size of the generated initials.
        return when {
            // Use the first characters of the first two words of the name.
            words.size >= 2 ->
                "" + words[0].first().toUpperCase() + words[1].first().toUpperCase()
            // Use the first two characters of the only word.
            words.size == 1 -> {
                // Make sure we have two or more characters.
                if (words[0].length >= 2) {
                    words[0].toUpperCase().substring(0, 2)
                } else {
                    // X-pad after the only character of the word.
                    "" + words[0].first().toUpperCase() + 'X'
                }
            }
            // Return the default letter-initials.
            else -> "XX"
        }
    }

}
