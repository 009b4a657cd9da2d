package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider

/** 
 * @property id Singleton entity identifier, unique among other singleton entities
 * */
abstract class SingletonEntity : DelegateProvider<Entity>() {
    /**
     * Defaults to the runtime class name, so each subclass gets a distinct id unless it overrides
     * this.
     */
    override val id: String
        get() = javaClass.name
}
