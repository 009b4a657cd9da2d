/*
 * Delegate for the SMTP port of email settings that reads the stored smtpPort value and falls back
 * to the standard SMTP port 25.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.helpers.IntWrapper

import kotlin.reflect.KProperty

open class SmtpPortDelegate(
        metaData: PropertyMetaData<EmailSettings, Int> = PropertyMetaData("smtpPort", null, null)) : IntWrapper<EmailSettings>(metaData) {
    override fun getValue(thisRef: EmailSettings, property: KProperty<*>): Int {
        // A missing, zero or negative value yields 25, so a stored 0 or -1 reads as port 25.
        var port = PrimitiveAssociationSemantics.get(thisRef.entity, "smtpPort", Int::class.java, 0) as Int?
        if (port == null || port <= 0) {
            port = 25
        }
        return port
    }

    override fun cloneWith(meta: PropertyMetaData<EmailSettings, Int>): IntWrapper<EmailSettings> = SmtpPortDelegate(meta)
}
