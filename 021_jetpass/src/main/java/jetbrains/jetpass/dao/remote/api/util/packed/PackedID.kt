package jetbrains.jetpass.dao.remote.api.util.packed

import java.util.UUID

/**
 * An item id as the key of a remote DAO's data store. Ids in the UUID form (the service's usual
 * ids) are kept as their two 64-bit halves instead of a 36-character string; other ids are kept as
 * given. Two keys are equal when their ids are.
 */
class PackedID(id: String) {
    private val most: Long
    private val least: Long
    private val text: String?

    init {
        val uuid = parseUUID(id)
        if (uuid != null) {
            most = uuid.mostSignificantBits
            least = uuid.leastSignificantBits
            text = null
        } else {
            most = 0
            least = 0
            text = id
        }
    }

    /**
     * The id this key was made from.
     */
    val id: String get() = text ?: UUID(most, least).toString()

    override fun equals(other: Any?): Boolean =
            other is PackedID && other.most == most && other.least == least && other.text == text

    override fun hashCode(): Int = text?.hashCode() ?: (most xor least).let { (it xor (it ushr 32)).toInt() }

    override fun toString(): String = id

    private companion object {
        /**
         * The UUID the id spells in its canonical lower-case form, or null; other spellings of a
         * UUID stay text so that the id is given back exactly as it came.
         */
        fun parseUUID(id: String): UUID? {
            if (id.length != 36) return null
            return try {
                UUID.fromString(id).takeIf { it.toString() == id }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
