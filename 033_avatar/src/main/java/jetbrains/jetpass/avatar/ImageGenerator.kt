package jetbrains.jetpass.avatar

import java.io.FileNotFoundException
import java.io.InputStreamReader

/**
 * Base of the generators that render SVG images from a template kept as a resource next to the
 * generator class.
 */
abstract class ImageGenerator {

    /**
     * Name of the template resource; by default the generator's simple class name with ".svg".
     */
    protected open val templateName: String
        get() = javaClass.simpleName + ".svg"

    /**
     * Reads the whole template as UTF-8 text.
     */
    protected fun loadTemplateImage(): String {
        val stream = javaClass.getResourceAsStream(templateName)
                ?: throw FileNotFoundException("Template $templateName not found next to ${javaClass.name}")
        return InputStreamReader(stream, Charsets.UTF_8).use { it.readText() }
    }
}
