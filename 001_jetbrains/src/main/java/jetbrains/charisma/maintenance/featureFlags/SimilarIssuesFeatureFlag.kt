/*
 * Global, not per-group, flag for suggesting similar issues. It is built on
 * GlobalAbstractFeatureFlag with false as its second argument. Being internal,
 * FeatureFlagsResource hides it unless the dangerous-features property is set, and it can be
 * switched off.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import org.springframework.stereotype.Service

@Service
class SimilarIssuesFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.similarIssues", false) {
    override fun isInternal(): Boolean {
        return true
    }

    override fun canBeSwitchedOff(): Boolean {
        return true
    }

    override fun getDisplayedName(): String {
        return "Similar Issues"
    }

    override fun getDescription(): String {
        return "Suggest similar issues when reporting a new one"
    }

}
