/*
 * Spring service that combines every injected FilterFieldAware. Each method queries them in the
 * collection's iteration order.
 */
package jetbrains.charisma.keyword

import jetbrains.charisma.main.mapLazy
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("filterFieldAwareCollection")
class FilterFieldAwareCollection {
    @Autowired lateinit var data: Collection<FilterFieldAware>

    /**
     * Returns the first non-null result, or null if no aware knows the id.
     */
    fun find(id: String) = data.mapLazy { it.find(id) }.firstOrNull { it != null }

    /**
     * The first aware whose matches accepts the field does the wrapping. If none accepts it, the
     * result is null.
     */
    fun wrap(field: IField) = data.firstOrNull { it.matches(field) }?.wrap(field)

    fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<FilterField> {
        // Each aware's fields are wrapped by that same aware, and the per-aware lists are
        // concatenated in collection order.
        return data.map { it.getAccessibleFilterFields(user, types, includeNonFilterFields).map { field -> it.wrap(field) } }.reduce { acc, p -> acc + p }
    }
}
