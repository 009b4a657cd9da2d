/*
 * Base class for feature flags whose current value lives in the shared flag provider and is also
 * persisted under the flag's property name. Reads go straight to the provider, while every write
 * goes through setValue, whether it is a global switch or a group list. setValue validates the
 * change, updates the provider map, saves the group list and then calls the onChange hook with the
 * new and old values. The provider is looked up from the service locator on each access rather
 * than held in a field.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import javax.ws.rs.BadRequestException

import jetbrains.charisma.Localization
import jetbrains.charisma.maintenance.featureFlags.XdFeatureFlagState
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.toXd

abstract class AbstractFeatureFlag(private val propertyName: String, private val defaultValue: Boolean = false) : FeatureFlag {
    override fun isEnabled(): Boolean {
        return value.isEnabled
    }

    override fun getValue(): FeatureFlagValue {
        return featureFlagProvider.getValue(this)
    }

    override fun setEnabled(value: Boolean) {
        setValue(GlobalFlagValue.get(value))
    }

    protected fun setValue(value: FeatureFlagValue) {
        val oldValue = featureFlagProvider.getValue(this)
        val newGroups = value.userGroups.map { it.toXd<XdUserGroup>() }

        // For a flag that must stay on, a change is accepted only if the new groups include an
        // all-users group or still cover every previously enabled group; for example, going from
        // groups A and B to just A is rejected, while going to A, B and C is accepted.
        if (!canBeSwitchedOff()) {
            // check that feature flag isn't really switched off
            if (!newGroups.any { it.allUsersGroup } && !newGroups.containsAll(oldValue.userGroups.map { it.toXd<XdUserGroup>() })){
                throw BadRequestException(Localization.cantSwitchOffFeatureFlag())
            }
        }

        // The in-memory value is replaced before the group list is persisted, and onChange runs
        // last, so a subclass sees both steps already done.
        featureFlagProvider.setValue(this, value)
        XdFeatureFlagState.save(propertyName, newGroups.asSequence())

        onChange(value, oldValue)
    }

    /**
     * Hook for subclasses that does nothing by default.
     */
    open override fun onChange(newValue: FeatureFlagValue, oldValue: FeatureFlagValue) {}

    override fun getPropertyName(): String {
        return propertyName
    }

    override fun getDefaultValue(): FeatureFlagValue {
        return GlobalFlagValue.get(defaultValue)
    }

    override fun canBeSwitchedOff(): Boolean {
        return canBeSwitchedOff
    }

    override fun isInternal() = internal

    override fun getDescription(): String? {
        return description
    }

    fun setDescription(value: String) {
        this.description = value
    }

    override fun enableForGroups(groups: Iterable<Entity>) {
        val flagValue = getFlagValueForGroups(groups)
        setValue(flagValue)
    }

    /**
     * Unless a subclass changes these, a flag cannot be switched off and is marked internal.
     */
    var canBeSwitchedOff: Boolean = false

    var internal: Boolean = true

    private var description: String? = null

    private val featureFlagProvider: FeatureFlagProvider
        get() {
            return ServiceLocator.getBean("featureFlagProvider") as FeatureFlagProvider
        }
}
