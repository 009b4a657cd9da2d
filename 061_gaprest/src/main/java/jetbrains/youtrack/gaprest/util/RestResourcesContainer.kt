/*
 * Holds the registered resource array and converts a map of class names into a class-to-class
 * mapping.
 */
package jetbrains.youtrack.gaprest.util

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class RestResourcesContainer {
    lateinit var resources: Array<Resource<out Entity>>

    companion object {
        // linkedMapOf keeps the entry order of the input map.
        fun interpretMapping(map: Map<String, String>): Map<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> =
                linkedMapOf(*interpretMappingAsPairs(map))

        fun interpretMappingAsPairs(map: Map<String, String>) = map.map {
            // Class.forName throws ClassNotFoundException for an unknown name. The generic casts
            // are unchecked, so a class of the wrong kind is not rejected here.
            Class.forName(it.key) as Class<out BasePersistentClassImpl> to Class.forName(it.value) as Class<out DatabaseEntity>
        }.toTypedArray()
    }
}
