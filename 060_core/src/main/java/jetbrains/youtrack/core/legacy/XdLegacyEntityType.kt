/*
 * Binds a DNQ entity type to a legacy persistent class and takes its entity type name from that
 * class.
 */
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdLegacyClassHolder
import kotlinx.dnq.getEntityType
import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

abstract class XdLegacyEntityType<P : BasePersistentClassImpl, T : XdEntity>(
        legacyClass: Class<P>? = null
) : XdEntityType<T>(LegacyStoreContainer), XdLegacyClassHolder<P, T> {

    /**
     * Without an explicit class, P is inferred from the subclass's type arguments.
     */
    val legacyClass: Class<P> = legacyClass
            ?: inferTypeParameterClass(XdLegacyEntityType::class.java, "P", javaClass)
    /**
     * Computed once at construction from the resolved legacy class.
     */
    override val entityType: String = this.legacyClass.getEntityType()
}
