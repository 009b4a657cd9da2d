/*
 * Lets a listener subclass find the entity type it handles from its own generic superclass
 * argument. The type is computed lazily on first access and then kept for that instance.
 */
package jetbrains.youtrack.persistent.listeners

import java.lang.reflect.ParameterizedType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.getEntityType

abstract class SelfRegisteredXdListener<XD : XdEntity> : XdEntityListener<XD> {

    // Resolved from the subclass's generic type argument
    val entityType: XdEntityType<XD> by lazy {
        @Suppress("UNCHECKED_CAST")
        val type = javaClass.genericSuperclass as ParameterizedType
        @Suppress("UNCHECKED_CAST")
        getEntityType(type.actualTypeArguments[0] as Class<XdEntity>) as XdEntityType<XD>
    }
}
