/*
 * Property delegate for the jabber server host of JabberSettings. It substitutes a fixed default
 * host when nothing usable is stored, and leaves writes to the StringWrapper base unchanged.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.helpers.StringWrapper

import kotlin.reflect.KProperty

open class JabberServerDelegate(metaData: PropertyMetaData<JabberSettings, String> = PropertyMetaData("jabberServer", null)) : StringWrapper<JabberSettings>(metaData) {
    override fun getValue(thisRef: JabberSettings, property: KProperty<*>): String {
        val server = PrimitiveAssociationSemantics.get(thisRef.entity, "jabberServer", String::class.java, null) as String?
        if (server == null || server.trim().isEmpty()) {
            return "talk.google.com"
        }
        return server
    }

    /**
     * Clones as a JabberServerDelegate, so the default-host fallback survives copying with new
     * metadata.
     */
    override fun cloneWith(meta: PropertyMetaData<JabberSettings, String>): StringWrapper<JabberSettings> {
        return JabberServerDelegate(meta)
    }
}
