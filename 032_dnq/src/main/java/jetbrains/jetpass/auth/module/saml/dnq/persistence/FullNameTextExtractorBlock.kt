/*
 * Registers the fullName property of XdSamlUserDetails with the given TextExtractorBuilder, so
 * text extraction for these details reads the full name.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

/**
 * TextExtractor for [XdSamlUserDetails.fullName].
 */
internal object FullNameTextExtractorBlock : Function1<TextExtractorBuilder<XdSamlUserDetails>, Unit> {
    override fun invoke(builder: TextExtractorBuilder<XdSamlUserDetails>) {
        builder.prop(XdSamlUserDetails::fullName)
    }
}
