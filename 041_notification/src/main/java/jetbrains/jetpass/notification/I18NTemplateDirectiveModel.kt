/*
 * Implements a FreeMarker directive that takes no parameters and no loop variables and renders its
 * nested body unchanged, so marked text passes through as written. Any other use raises a
 * TemplateModelException.
 */
package jetbrains.jetpass.notification

import freemarker.core.Environment
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateException
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import java.io.IOException

/**
 * The i18n template directive to be used during email creation for localization.
 */
class I18NTemplateDirectiveModel : TemplateDirectiveModel {
    @Throws(TemplateException::class, IOException::class)
    override fun execute(env: Environment, params: MutableMap<Any?, Any?>, loopVars: Array<TemplateModel>, body: TemplateDirectiveBody?) {
        // Validation comes before rendering, so a misused directive writes no output.
        if (!params.isEmpty()) {
            throw TemplateModelException("This directive doesn't allow parameters.")
        }

        if (loopVars.size != 0) {
            throw TemplateModelException("This directive doesn't allow loop variables.")
        }

        // A call without a body fails here instead of producing empty output.
        if (body != null) {
            body.render(env.out)
        } else {
            throw TemplateModelException("missing body")
        }
    }

    companion object {
        val NAME: String = "i18n"
    }
}
