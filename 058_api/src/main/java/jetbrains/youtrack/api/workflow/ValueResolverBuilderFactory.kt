/*
 * Supplies a value resolver builder typed to a given entity class.
 */
package jetbrains.youtrack.api.workflow

import kotlinx.dnq.XdEntity
import kotlin.reflect.KClass

interface ValueResolverBuilderFactory {

    fun <E : XdEntity> create(entityType: KClass<E>): ValueResolverBuilder<E>
}
