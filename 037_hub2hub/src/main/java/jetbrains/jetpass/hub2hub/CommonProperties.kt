package jetbrains.jetpass.hub2hub

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.dnq.Info

/** The stored properties a conflict shows of any entity, by their names in the store. */
private val COMMON_PROPERTY_NAMES = listOf(Info.UUID, Info.KEY, Info.NAME, Info.LOGIN, Info.URL, Info.BANNED)

/**
 * The properties of the entity that describe it in a conflict whatever its type (uuid, key, name,
 * login, url, banned), those it has a value for.
 */
fun Entity.getCommonProperties(): List<Property> =
        COMMON_PROPERTY_NAMES.mapNotNull { name -> getProperty(name)?.let { Property(name, it) } }
