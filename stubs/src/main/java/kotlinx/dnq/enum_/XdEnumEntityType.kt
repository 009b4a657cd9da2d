// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.enum_

import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.store.container.StoreContainer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KProperty

/**
 * The type of an enum entity class: its constants are entities marked with the constant's name,
 * declared in the companion with `val NAME by enumField { ... }` and created when the model
 * metadata is initialised (or when first read).
 */
abstract class XdEnumEntityType<T : XdEnumEntity>(
        entityType: String? = null,
        storeContainer: StoreContainer
) : XdNaturalEntityType<T>(entityType, storeContainer) {

    private val constants = CopyOnWriteArrayList<EnumField<T>>()

    /** A constant: [init] fills its entity when it is created. */
    fun enumField(init: T.() -> Unit): EnumFieldProvider<T> = EnumFieldProvider(this, init)

    /** The constant's entity of the given name, created (and filled) if missing. */
    internal fun findOrCreate(field: EnumField<T>): T {
        return query(PropertyEqual(EnumConst.ENUM_CONST_NAME_PROPERTY, field.name)).firstOrNull()
                ?: new {
                    entity.setProperty(EnumConst.ENUM_CONST_NAME_PROPERTY, field.name)
                    field.init(this)
                }
    }

    /** All constants, in declaration order. */
    val values: List<T> get() = constants.map { findOrCreate(it) }

    internal fun createConstants() {
        constants.forEach { findOrCreate(it) }
    }

    class EnumFieldProvider<T : XdEnumEntity> internal constructor(private val type: XdEnumEntityType<T>, private val init: T.() -> Unit) {
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): EnumField<T> =
                EnumField(type, property.name, init).also { type.constants.add(it) }
    }

    class EnumField<T : XdEnumEntity> internal constructor(private val type: XdEnumEntityType<T>, val name: String, val init: T.() -> Unit) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = type.findOrCreate(this)
    }
}
