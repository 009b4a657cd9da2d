/*
 * Maps the to-one link of an EmailSettings entity onto the MailSendProtocol enum, for use as a
 * Kotlin property delegate. getValue follows the link named after the property and turns the
 * linked entity back into a constant through MailSendProtocol.fromEntity. setValue stores the
 * constant's backing entity. cloneWith rebuilds the delegate around new link metadata.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData

import kotlin.reflect.KProperty

open class MailProtocolDelegate(meta: LinkMetaData<EmailSettings,
        MailSendProtocol?>
= LinkMetaData()
) : LinkDelegate<EmailSettings, MailSendProtocol?>(meta), Delegate<EmailSettings, MailSendProtocol?> {
    // Falls back to SMTP when no protocol is linked
    override fun getValue(thisRef: EmailSettings, property: KProperty<*>): MailSendProtocol? {
        // If a linked entity matches no protocol constant, fromEntity throws instead of falling
        // back.
        return AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
            MailSendProtocol.fromEntity(it)
        } ?: MailSendProtocol.SMTP
    }

    override fun setValue(thisRef: EmailSettings, property: KProperty<*>, value: MailSendProtocol?) {
        // The target written is the constant's enumConst entity, the same entity fromEntity
        // compares against on read.
        DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.enumConst)
    }

    /**
     * Returns this subclass rather than a plain LinkDelegate, so the custom read and write survive
     * a change of metadata.
     */
    override fun cloneWith(meta: LinkMetaData<EmailSettings, MailSendProtocol?>): LinkDelegate<EmailSettings, MailSendProtocol?> {
        return MailProtocolDelegate(meta)
    }
}
