/*
 * Property delegate for the jabber port of JabberSettings. Reads fall back to a default when
 * nothing usable is stored, and writes go through the IntWrapper base only for ports in the valid
 * TCP range.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.helpers.IntWrapper
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

import kotlin.reflect.KProperty

open class JabberPortDelegate(metaData: PropertyMetaData<JabberSettings, Int> = PropertyMetaData("jabberPort", null)) : IntWrapper<JabberSettings>(metaData) {
    override fun getValue(thisRef: JabberSettings, property: KProperty<*>): Int {
        // Read as a nullable Int, so a null result and a stored zero or negative value all fall
        // through to the default below.
        val port = PrimitiveAssociationSemantics.get(thisRef.entity, "jabberPort", Int::class.java, 0) as Int?
        if (port != null && port > 0) {
            return port
        }
        // Unset or non-positive port falls back to the default XMPP client port
        return 5222
    }

    override fun setValue(thisRef: JabberSettings, property: KProperty<*>, value: Int) {
        // Accepts 1 to 65535 inclusive; for example, 0 or 70000 throws before anything is stored.
        if (value > 0 && value <= 65535) {
            super.setValue(thisRef, property, value)
        } else {
            throw LocalizedBadRequestException("JabberSettingsResource.invalid_port_value")
        }
    }

    /**
     * Returns a JabberPortDelegate rather than a plain IntWrapper, so a copy made with other
     * metadata keeps the range check and the fallback.
     */
    override fun cloneWith(meta: PropertyMetaData<JabberSettings, Int>): IntWrapper<JabberSettings> {
        return JabberPortDelegate(meta)
    }
}
