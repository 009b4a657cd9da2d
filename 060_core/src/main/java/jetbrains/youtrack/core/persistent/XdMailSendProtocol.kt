/*
 * Wraps the mail send protocol enum entities, where the SMTP, SMTPS and SMTP_TLS getters and
 * fromString each resolve through MailSendProtocolImpl before wrapping.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.xdRequiredStringProp

class XdMailSendProtocol(entity: Entity) : XdEnumEntity(entity) {
    val displayName by xdRequiredStringProp(dbName = "name", default = "")

    companion object : XdLegacyEntityType<MailSendProtocolImpl, XdMailSendProtocol>() {
        val SMTP
            get() = wrap(MailSendProtocolImpl.SMTP.get())

        val SMTPS
            get() = wrap(MailSendProtocolImpl.SMTPS.get())

        val SMTP_TLS
            get() = wrap(MailSendProtocolImpl.SMTP_TLS.get())

        // Parsing, including of a null value, is left to MailSendProtocolImpl.fromString, and this
        // only wraps its result.
        fun fromString(value: String?) = wrap(MailSendProtocolImpl.fromString(value))
    }
}
