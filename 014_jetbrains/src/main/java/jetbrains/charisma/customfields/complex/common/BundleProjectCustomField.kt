/*
 * Holds a project-level custom field whose values come from a bundle, with default values chosen
 * from that bundle's elements. updateFrom first applies the base field properties and then handles
 * the bundle. For a new entity the bundle link is set directly. For an existing entity a provided
 * bundle goes to the subclass's updateBundle. Last, the default values are replaced with the
 * stored entities that match the incoming ones.
 */
package jetbrains.charisma.customfields.complex.common

import kotlin.reflect.KProperty1
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd

public abstract class BundleProjectCustomField<BundleType: Bundle<*>, BundleElementType : DatabaseEntity> : ProjectCustomField() {
    override val xdEntity: XdProjectCustomField get() = entity.toXd()

    public abstract var bundle: BundleType?

    public abstract var defaultValues: Collection<BundleElementType>

    override fun updateFrom(that: Entity) {
        super<ProjectCustomField>.updateFrom(that)

        // A new entity gets its bundle link applied as is. An existing entity changes its bundle
        // only when the incoming entity provides one, and the subclass decides how.
        if (EntityOperations.isNew(entity)) {
            applyLink(that, BundleProjectCustomField<*, *>::bundle)
        } else if (that.provides(BundleProjectCustomField<*, *>::bundle)) {
            // A bundle that is provided but null fails here with a NullPointerException.
            updateBundle((that as BundleProjectCustomField<*, *>).bundle!!)
        }

        // The cast widens the property type so applyCollection accepts plain DatabaseEntity
        // values. Each incoming default is resolved with find() before it is applied.
        applyCollection(that, BundleProjectCustomField<*, *>::defaultValues as KProperty1<BundleProjectCustomField<*, *>, MutableCollection<DatabaseEntity>>, { it.defaultValues.map { value -> value.find() } })
    }

    public abstract fun updateBundle(bundle: Bundle<*>)

    protected fun <ProjectCustomFieldType : BundleProjectCustomField<BundleType, *>, BundleType : Bundle<*>> getProjectFieldBundleSubResource(): ChildLinkResourceFactory<ProjectCustomFieldType, BundleType> {
        // Each call returns a new anonymous subclass, and the cast to the caller's type parameters
        // is unchecked.
        return object : ChildLinkResourceFactory<ProjectCustomFieldType, BundleType>() {} as ChildLinkResourceFactory<ProjectCustomFieldType, BundleType>
    }
}
