/*
 * Ties each mail send protocol constant to its persistent enum entity, and maps an entity back to
 * the constant that owns it.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.MailSendProtocolImpl

enum class MailSendProtocol {
    SMTP {
        // The getter runs on every access, so the entity is fetched again each time instead of
        // being held in the constant.
        override val enumConst: Entity get() = MailSendProtocolImpl.SMTP.get()
    },
    SMTPS {
        override val enumConst: Entity get() = MailSendProtocolImpl.SMTPS.get()
    },
    SMTP_TLS {
        override val enumConst: Entity get() = MailSendProtocolImpl.SMTP_TLS.get()
    };

    abstract val enumConst: Entity

    companion object {
        fun fromEntity(entity: Entity): MailSendProtocol {
            // Checks the three constants in declaration order using equals; an unmatched entity
            // makes first throw NoSuchElementException.
            return values().first { it.enumConst == entity }
        }
    }
}
