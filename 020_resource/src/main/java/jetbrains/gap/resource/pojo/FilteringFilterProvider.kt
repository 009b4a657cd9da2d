package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import java.util.ArrayDeque

/**
 * Filters one response by the entity-filtering graph built for it, root being the filter of the
 * response entity. Beans are tagged with filter ids (class name for a bean, property name for the
 * value of a property); while a property is written its bean's filter is on stack, so the filter of
 * a nested bean is the subfilter of that property.
 */
class FilteringFilterProvider(val root: FilteringPropertyFilter) : FilterProvider() {
    val stack = ArrayDeque<FilteringPropertyFilter>()

    @Deprecated("Jackson asks for property filters")
    override fun findFilter(filterId: Any?): BeanPropertyFilter =
            throw UnsupportedOperationException("Only property filters are supported")

    override fun findPropertyFilter(filterId: Any?, valueToFilter: Any?): PropertyFilter {
        // A bean outside any property is a root bean (the response, or an element of a response list).
        if (stack.isEmpty() || filterId == root.entityClass?.name) {
            stack.clear()
            return root
        }
        val subfilter = (filterId as? String)?.let { stack.peek().findSubFilter(it) }
        return when {
            // Keys of a map are its properties, and all of them are written.
            subfilter != null && valueToFilter is Map<*, *> ->
                FilteringPropertyFilter(Map::class.java, valueToFilter.keys.mapTo(HashSet()) { it.toString() })
            subfilter != null -> subfilter
            // A nested bean that was not asked for in detail is written by its id (and type) only.
            else -> FilteringPropertyFilter(valueToFilter?.javaClass, setOf("id"))
        }
    }
}
