/*
 * Loads templates from the classpath folder /templates/en and logs each successful lookup as a
 * fallback to English.
 */
package jetbrains.jetpass.notification

import freemarker.cache.ClassTemplateLoader
import mu.KLogging

class FallbackTemplateLoader : ClassTemplateLoader(FallbackTemplateLoader::class.java, "/templates/en") {
    companion object : KLogging()


    override fun findTemplateSource(name: String): Any? {
        /**
         * Returns null when the template is absent, with nothing logged.
         */
        val template = super.findTemplateSource(name)
        if (template != null) {
            logger.info { "Template fell back to default english localization: " + name }
        }
        return template
    }
}
