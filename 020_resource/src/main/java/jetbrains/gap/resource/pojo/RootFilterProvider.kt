package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

/**
 * Filters a response list: each root element is filtered by the entity-filtering graph of its own
 * class (asked of objectProvider with the resource method's annotations), and everything written
 * inside it by that element's provider. An element class without a graph is written by its
 * explicit properties only.
 */
class RootFilterProvider(private val annotations: Array<Annotation>,
                         private val objectProvider: ObjectProvider<FilterProvider>) : FilterProvider() {
    private val providers = HashMap<Class<*>, FilterProvider>()

    /**
     * The provider of the element being written.
     */
    var current: FilterProvider? = null
        private set

    @Deprecated("Jackson asks for property filters")
    override fun findFilter(filterId: Any?): BeanPropertyFilter =
            throw UnsupportedOperationException("Only property filters are supported")

    override fun findPropertyFilter(filterId: Any?, valueToFilter: Any?): PropertyFilter {
        val active = current
        val atRoot = active == null || (active is FilteringFilterProvider && active.stack.isEmpty())
        val provider = if (atRoot && valueToFilter != null) {
            providers.getOrPut(valueToFilter.javaClass) {
                objectProvider.getFilteringObject(valueToFilter.javaClass, true, *annotations)
                        ?: GapFilteringJsonProvider.doNothingFilterProvider
            }.also { current = it }
        } else {
            active ?: GapFilteringJsonProvider.doNothingFilterProvider
        }
        return provider.findPropertyFilter(filterId, valueToFilter)
    }
}
