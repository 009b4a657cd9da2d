package jetbrains.jetpass.avatar

object ProjectIconGenerator : ImageGenerator() {

    enum class Size(
            /** The icons are square and this is the length of the side. */
            val boxSize: Int
    ) {
        S32( 32),
        S48( 48),
        S128(128);

        companion object {
            /** Returns the size that's a round **up**. For example,
             * `Size.approximate(48) -> Size.S48`. */
            fun approximate(size: Int): Size {
                for (item in Size.values())
                    if (item.boxSize >= size) return item
                // Return largest if none is found.
                return Size.values().last()
            }
        }
    }

    val colors = listOf(
            "#00d4db",
            "#0ed5eb",
            "#00c4f5",
            "#18b1f2",
            "#3ce6ad",
            "#d175ff",
            "#e875ff",
            "#ff8aff",
            "#ff8ac8",
            "#ff70a0",
            "#ffb47a"
    )

    val templateImage by lazy { loadTemplateImage() }

    fun generateIcon(
            projectKey: String,
            projectName: String,
            size: Size = Size.S128,
            devicePixelRatio: Double = 2.0
    ): ByteArray {
        // The letters are always uppercase.
        val letters = projectKey.toUpperCase()
        // Pick a color by the hash of the lower-cased project name.
        val color = colors[Math.abs(projectName.toLowerCase().hashCode() % colors.size)]
        // Render the image based on the constructed inputs.
        return renderImage(letters, color)
    }

    fun renderImage(
            letters: String,
            color: String
    ): ByteArray {
        // Clip the letters if more than allowed.
        val text = letters.take(3)
        // Fill in the key and the color.
        var renderedImage = templateImage
                // Replace the template placeholders with dynamic values.
                .replace("\${key}", text.replace("&", "&amp;").replace("<", "&lt;"))
                .replace("\${color}", color)
        // Return the rendered image as byte-buffer.
        return renderedImage.toByteArray()
    }

}
