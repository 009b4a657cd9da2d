package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.InputStream

/** A key store (e.g. PKCS #12) the service keeps, with the password it opens with. */
class XdKeyStore(entity: Entity) : XdUUIDObject(entity) {
    var name: String by xdRequiredStringProp(trimmed = true)

    /** The key store type, e.g. "PKCS12" or "JKS". */
    var type: String? by xdStringProp()

    var password: String? by xdStringProp()

    var content: InputStream? by xdBlobProp()

    override val presentation: String get() = name

    /** Loads the key store. */
    fun load(): java.security.KeyStore {
        val store = java.security.KeyStore.getInstance(type ?: java.security.KeyStore.getDefaultType())
        val data = content
        try {
            store.load(data, password?.toCharArray())
        } finally {
            data?.close()
        }
        return store
    }

    companion object : XdUUIDObjectNaturalEntityType<XdKeyStore>("JPKeyStore")
}
