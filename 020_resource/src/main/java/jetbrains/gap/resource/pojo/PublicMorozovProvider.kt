package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter

/**
 * Two filter providers of one response in one: filters come from first, and from second where first
 * has none. It also opens up the filter stack of the entity-filtering provider in effect, so that a
 * FilteringPropertyFilter can keep itself on it while its property is written.
 */
class PublicMorozovProvider(val first: FilterProvider, val second: FilterProvider) : FilterProvider() {
    @Deprecated("Jackson asks for property filters")
    override fun findFilter(filterId: Any?): BeanPropertyFilter =
            throw UnsupportedOperationException("Only property filters are supported")

    override fun findPropertyFilter(filterId: Any?, valueToFilter: Any?): PropertyFilter? =
            first.findPropertyFilter(filterId, valueToFilter) ?: second.findPropertyFilter(filterId, valueToFilter)

    fun push(filter: FilteringPropertyFilter) {
        stackOwner()?.stack?.push(filter)
    }

    fun pop() {
        stackOwner()?.stack?.pop()
    }

    private fun stackOwner(): FilteringFilterProvider? = first.filteringProvider() ?: second.filteringProvider()

    private fun FilterProvider.filteringProvider(): FilteringFilterProvider? = when (this) {
        is FilteringFilterProvider -> this
        is RootFilterProvider -> current?.filteringProvider()
        is PublicMorozovProvider -> stackOwner()
        else -> null
    }
}
