/*
 * Flat holder for an entity's descriptive fields, converted to and from named Property lists.
 * fromProperties folds properties into one fresh Info by name, fromEntityProperties feeds it
 * stored conflict properties, and toProperties goes back, dropping null fields and never emitting
 * the id.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.jetpass.hub2hub.Property

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

import kotlin.jvm.JvmStatic

class Info {
    var id: String? = null
    var key: String? = null
    var name: String? = null
    var login: String? = null
    var url: String? = null
    var email: String? = null
    var jabber: String? = null
    var banned: Boolean? = null

    companion object {
        /**
         * The name under which id is read; toProperties never writes it, so only fromProperties
         * uses it.
         */
        val UUID = "uuid"
        val KEY = "key"
        val NAME = "name"
        val LOGIN = "login"
        val URL = "url"
        val EMAIL = "email"
        val JABBER = "jabber"
        val BANNED = "banned"

        @JvmStatic
        fun fromEntityProperties(entityProps: XdQuery<XdConflictProperty>): Info = fromProperties(entityProps.asSequence().map { Property(it.propertyName, it.value) }.asIterable())

        @JvmStatic
        fun toProperties(info: Info): Iterable<Property> = listOf(
                KEY to info.key,
                NAME to info.name,
                LOGIN to info.login,
                URL to info.url,
                EMAIL to info.email,
                JABBER to info.jabber,
                BANNED to info.banned).mapNotNull { (key, value) -> if (value != null) Property(key, value) else null }

        @JvmStatic
        fun fromProperties(properties: Iterable<Property>): Info = properties.fold(Info()) { result, prop ->
            when (prop.name) {
                Info.UUID -> result.apply { id = prop.valueString }
                Info.KEY -> result.apply { key = prop.valueString }
                Info.NAME -> result.apply { name = prop.valueString }
                Info.LOGIN -> result.apply { login = prop.valueString }
                Info.URL -> result.apply { url = prop.valueString }
                Info.EMAIL -> result.apply { email = prop.valueString }
                Info.JABBER -> result.apply { jabber = prop.valueString }
                // banned is read from the raw value rather than valueString, so both Boolean and
                // text forms convert.
                Info.BANNED -> result.apply { banned = toBoolean(prop.value) }
                else -> result
            }
        }

        @JvmStatic
        fun toBoolean(value: Comparable<*>?): Boolean? = when (value) {
            null -> null
            is Boolean -> value
            is String -> when (value.toLowerCase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }

        @JvmStatic
        fun fixBanned(property: Property): Property = if (property.name == BANNED) Property(property.name, toBoolean(property.value)) else property
    }
}
