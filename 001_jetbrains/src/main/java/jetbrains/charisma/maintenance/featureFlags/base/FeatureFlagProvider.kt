/*
 * Holds the current value of every injected feature flag in a concurrent map keyed by property
 * name, and fills that map once at construction. On reads, an optional fallback bean takes
 * precedence over the map whenever it returns a value, while writes only touch the map. Initial
 * values come, in priority order, from a system property that enables everything, then a
 * configuration parameter naming true, false or a group list, and otherwise the persisted flag
 * state.
 */
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.exodus.database.transactional
import java.util.concurrent.ConcurrentHashMap

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.featureFlags.XdFeatureFlagState
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

@Service("featureFlagProvider")
@LocalScoped
class FeatureFlagProvider(@Autowired(required = true) val flags: Collection<FeatureFlag>, @Autowired(required = false) val fallback: FeatureFlagFallback?) {
    private val flagsMap: ConcurrentHashMap<String, FeatureFlagValue> = ConcurrentHashMap()
    private val enableAllByDefault: Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.feature.enableAll")

    init {
        flags.forEach { this.setInitialValue(it) }
    }

    /**
     * Fails rather than inventing a value when neither the fallback nor the map knows the flag.
     */
    internal fun getValue(flag: FeatureFlag): FeatureFlagValue {
        return fallback?.getValue(flag) ?:
                flagsMap[flag.propertyName] ?:
                error("Flag value not found for ${flag.propertyName} ")
    }

    internal fun setValue(flag: FeatureFlag, value: FeatureFlagValue) {
        setValue(flag.propertyName, value)
    }

    fun setValue(propertyName: String, value: FeatureFlagValue) {
        flagsMap[propertyName] = value
    }

    private fun setInitialValue(flag: FeatureFlag) {
        if (enableAllByDefault) {
            setValue(flag, GlobalFlagValue.ENABLED)
        } else {
            val propertyValue = ConfigurationParameter.getParameter(flag.propertyName)
            // With no configuration parameter, the stored state is loaded inside a transient-store
            // transaction, and the flag's default decides what counts as enabled when nothing is
            // stored.
            if (propertyValue.isNullOrBlank()) {
                DnqUtils.getTransientStore().transactional {
                    setValue(flag, XdFeatureFlagState.getValue(flag.propertyName, flag.defaultValue === GlobalFlagValue.ENABLED))
                }
            } else {
                val globalValue = propertyValue.toBoolean()
                // toBoolean accepts only "true", ignoring case, so any text other than true or
                // false is read as a list of groups.
                if (!globalValue && !propertyValue.equals("false", ignoreCase = true)) {
                    // neither a boolean: the value is a comma-separated list of group names
                    val groupNames = propertyValue.split(",").asSequence().map { it.trim() }.filter { it.isNotBlank() }

                    DnqUtils.getTransientStore().transactional {
                        val entityGroups: List<Entity> = groupNames.mapNotNull { groupName ->
                            XdUserGroup.filter { it.name eq groupName }.firstOrNull()?.entity
                        }.toList()
                        val flagValue = flag.getFlagValueForGroups(entityGroups)

                        setValue(flag, flagValue)
                    }
                } else {
                    setValue(flag, GlobalFlagValue.get(globalValue))
                }
            }
        }
    }
}
