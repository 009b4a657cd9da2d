/*
 * Holds the built-in exception mappers plus any added later. Mappers that declare an
 * interceptedClass are indexed so that callers such as JsonMappingExceptionMapper can find a
 * mapper by exception class. Construction indexes the built-in list, and assigning mappers appends
 * to it.
 */
package jetbrains.youtrack.gaprest.mappers

import jetbrains.youtrack.gaprest.exception.LocalizedClientExceptionMapper
import jetbrains.youtrack.gaprest.exception.LocalizedFieldExceptionMapper

open class MappersContainer {
    private val hardcodedMappers: MutableCollection<YouTrackGapExceptionMapper> =
            mutableListOf(
                    DefaultExceptionMapper(),
                    LocalizedClientExceptionMapper(),
                    WebAppExceptionMapper(),
                    LogicExceptionMapper(),
                    RuntimeExceptionMapper(),
                    IllegalArgumentExceptionMapper(),
                    ReadOnlyEntityStoreExceptionMapper(),
                    JsonProcessingExceptionMapper(),
                    JsonMappingExceptionMapper(),
                    ConstraintsValidationExceptionMapper(),
                    RequiredPropertyUndefinedExceptionMapper(),
                    LocalizedFieldExceptionMapper(),
                    FieldExceptionMapper(),
                    GapNullPropertyExceptionMapper(),
                    SimplePropertyValidationExceptionMapper(),
                    QueryStringParsingExceptionMapper()
            )

    /**
     * Keyed by exact exception class. A later mapper with the same interceptedClass replaces the
     * earlier entry.
     */
    val interceptedMappers: MutableMap<Class<*>, YouTrackGapExceptionMapper> = hashMapOf()

    /**
     * Reading returns the live built-in list. Setting does not replace that list; it appends each
     * given mapper and indexes it.
     */
    var mappers: Collection<YouTrackGapExceptionMapper>
    get() = hardcodedMappers
    set(mappers) {
        mappers.forEach {
            hardcodedMappers.add(it)
            addIntercepted(it)
        }
    }

    private fun addIntercepted(it: YouTrackGapExceptionMapper) {
        val clazz = it.interceptedClass
        // A mapper without an interceptedClass stays in the list but cannot be found by class.
        if (clazz != null) {
            interceptedMappers[clazz] = it
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below
     * interceptedMappers for the map to exist when it runs.
     */
    init {
        hardcodedMappers.forEach {
            addIntercepted(it)
        }
    }
}
