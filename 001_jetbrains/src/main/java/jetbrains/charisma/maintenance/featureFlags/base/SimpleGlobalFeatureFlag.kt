package jetbrains.charisma.maintenance.featureFlags.base

/**
 * A global flag an administrator sees in the list of flags and may switch on and off at will;
 * subclasses that must stay hidden or stay on say so by overriding isInternal or canBeSwitchedOff.
 */
abstract class SimpleGlobalFeatureFlag(propertyName: String, defaultValue: Boolean = false) :
        GlobalAbstractFeatureFlag(propertyName, defaultValue) {
    init {
        canBeSwitchedOff = true
        internal = false
    }
}
