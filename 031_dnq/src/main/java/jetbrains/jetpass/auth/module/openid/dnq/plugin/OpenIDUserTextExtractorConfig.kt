/*
 * Supplies a TextExtractorBuilder configuration that registers the fullName property of
 * XdOpenIDUserDetails as those records' extracted text.
 */
package jetbrains.jetpass.auth.module.openid.dnq.plugin

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

class OpenIDUserTextExtractorConfig {
    val openIDUserTextExtractor: TextExtractorBuilder<XdOpenIDUserDetails>.() -> Unit = {
        prop(XdOpenIDUserDetails::fullName)
    }
}
