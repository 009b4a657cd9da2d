/*
 * Persistent entity holding outgoing notification settings: a base URL, SMTP mail delivery and
 * Jabber messaging, each channel switched on by its own boolean flag. Fields declared with
 * requireIf become mandatory only while the matching flag is true, so a disabled channel may leave
 * them empty.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.ssl.XdStorageEntry
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdLink0_1

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<NotificationsConfigImpl, XdNotificationsConfig>()

    var baseUrl by xdStringProp()

    var enableSmtp by xdBooleanProp()
    /**
     * While enableSmtp is false, port, host and sender may stay unset; envelope sender, display
     * name and credentials stay optional even when it is true.
     */
    var smtpPort by xdIntProp { requireIf { enableSmtp } }
    var smtpHost by xdStringProp { requireIf { enableSmtp } }
    var smtpFrom by xdStringProp { requireIf { enableSmtp } }
    var smtpEnvelopeFrom by xdStringProp()
    var smtpFromPersonal by xdStringProp()
    var smtpLogin by xdStringProp()
    var smtpPassword by xdStringProp()
    var mailProtocol by xdLink0_1(XdMailSendProtocol)
    /**
     * CLEAR empties this link when the referenced storage entry is deleted, rather than blocking
     * that deletion.
     */
    var sslKey by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)

    var enableJabber by xdBooleanProp()
    /**
     * Unlike SMTP, login and password are required here too: port, server, service name, login and
     * password must all be set once enableJabber is true.
     */
    var jabberPort by xdIntProp { requireIf { enableJabber } }
    var jabberServer by xdStringProp { requireIf { enableJabber } }
    var jabberServiceName by xdStringProp { requireIf { enableJabber } }
    var jabberLogin by xdStringProp { requireIf { enableJabber } }
    var jabberPassword by xdStringProp { requireIf { enableJabber } }
    var jabberSslKey by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)
    var jabberLegacySSL by xdBooleanProp()

    var enableJabberBot by xdBooleanProp()
    var enablePersistentNotifications by xdBooleanProp()
}
