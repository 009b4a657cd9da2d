package jetbrains.charisma.maintenance.featureFlags.base

/**
 * A flag that can be switched on for selected user groups, shown to administrators under its
 * displayed name.
 */
abstract class PerGroupFeatureFlag(propertyName: String, private val displayedName: String, defaultValue: Boolean = false) :
        PerGroupAbstractFeatureFlag(propertyName, defaultValue) {

    override fun getDisplayedName(): String = displayedName
}
