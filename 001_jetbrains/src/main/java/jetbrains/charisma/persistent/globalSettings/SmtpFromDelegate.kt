/*
 * Backs a single string property, a sender address that may carry a display name, with two
 * separate entity properties whose names are given at construction. Reading combines the stored
 * address and personal name through SingleSmtpAdressWrapper. Writing parses the string with the
 * same wrapper and stores the two parts.
 */
package jetbrains.charisma.persistent.globalSettings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.charisma.main.SingleSmtpAdressWrapper
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KProperty

class SmtpFromDelegate<T : DatabaseEntity>(val smtpFromField: String,
                                           val smtpPersonalField: String,
                                           val canBeEmpty: Boolean = false,
                                           meta: PropertyMetaData<T, String> =
                                           PropertyMetaData(null, null, null)) : PropertyDelegate<T, String>(meta) {

    override fun getValue(thisRef: T, property: KProperty<*>): String {
        val wrapper = SingleSmtpAdressWrapper()
        // Either field may be absent, in which case null is passed to the wrapper.
        wrapper.update(PrimitiveAssociationSemantics.get(thisRef.entity, smtpFromField, String::class.java, null) as String?,
                PrimitiveAssociationSemantics.get(thisRef.entity, smtpPersonalField, String::class.java, null) as String?)
        return wrapper.raw
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: String) {
        // An empty string clears both fields only when canBeEmpty is set; otherwise it is parsed
        // like any other value.
        if (value.length == 0 && canBeEmpty) {
            PrimitiveAssociationSemantics.set(thisRef.entity, smtpFromField, null, String::class.java)
            PrimitiveAssociationSemantics.set(thisRef.entity, smtpPersonalField, null, String::class.java)
            return
        }

        val wrapper = SingleSmtpAdressWrapper()
        wrapper.parse(value)
        PrimitiveAssociationSemantics.set(thisRef.entity, smtpFromField, wrapper.address, String::class.java)
        PrimitiveAssociationSemantics.set(thisRef.entity, smtpPersonalField, wrapper.personal, String::class.java)
    }

    /**
     * Keeps both field names and the empty flag, replacing only the metadata.
     */
    override fun cloneWith(meta: PropertyMetaData<T, String>): PropertyDelegate<T, String>
            = SmtpFromDelegate(smtpFromField, smtpPersonalField, canBeEmpty, meta)
}
