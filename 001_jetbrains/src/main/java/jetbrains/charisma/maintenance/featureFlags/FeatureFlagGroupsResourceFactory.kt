/*
 * Builds the REST sub-resource for a feature flag's user-group collection: a child-link sequence
 * resource over the parent flag, property and metadata, whose lookup goes through
 * UserGroup.findSecured.
 */
package jetbrains.charisma.maintenance.featureFlags

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

object FeatureFlagGroupsResourceFactory :
    ResourceFactory<FeatureFlag, Collection<UserGroup>> {
    override fun getSubResourceForEntity(
        parent: FeatureFlag,
        property: KMutableProperty1<FeatureFlag, Collection<UserGroup>>,
        meta: MetaData<FeatureFlag, Collection<UserGroup>>
    ): Any =
        object : ChildLinkSequenceResource<FeatureFlag, UserGroup>(parent, property, meta) {
            // Returns whatever UserGroup.findSecured yields for the given group, not the passed
            // value itself.
            override fun doFind(value: UserGroup): UserGroup {
                return UserGroup.findSecured(value)
            }
        }
}
