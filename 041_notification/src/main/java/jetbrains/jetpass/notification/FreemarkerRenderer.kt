package jetbrains.jetpass.notification

import freemarker.cache.ClassTemplateLoader
import freemarker.cache.MultiTemplateLoader
import freemarker.cache.TemplateLoader
import freemarker.template.Configuration
import freemarker.template.TemplateException
import java.io.IOException
import java.io.StringWriter

/**
 * Renders the notification templates (*.ftl) with FreeMarker. Templates are looked up on the
 * classpath under /templates/<locale> first and then under /templates/en, the default English
 * localization. The i18n directive is available to every template.
 */
open class FreemarkerRenderer @JvmOverloads constructor(locale: String = "en") {

    private val configuration = Configuration(Configuration.VERSION_2_3_23).apply {
        val loaders = arrayListOf<TemplateLoader>()
        if (locale != "en") {
            loaders.add(ClassTemplateLoader(FreemarkerRenderer::class.java, "/templates/$locale"))
        }
        loaders.add(FallbackTemplateLoader())
        templateLoader = MultiTemplateLoader(loaders.toTypedArray())
        defaultEncoding = "UTF-8"
        setSharedVariable(I18NTemplateDirectiveModel.NAME, I18NTemplateDirectiveModel())
    }

    @Throws(NotificationException::class)
    open fun render(templateName: String, root: Map<String, Any?>): String {
        try {
            val template = configuration.getTemplate(templateName)
            val out = StringWriter()
            template.process(root, out)
            return out.toString()
        } catch (e: IOException) {
            throw NotificationException.notificationRenderFailed(e)
        } catch (e: TemplateException) {
            throw NotificationException.notificationRenderFailed(e)
        }
    }
}
