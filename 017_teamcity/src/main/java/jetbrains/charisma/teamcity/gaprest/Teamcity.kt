/*
 * Presents TeamCity settings as a REST entity with the fixed id "teamcity". The values are stored
 * as primitive properties on the parent changes processor's entity. Getters read those properties
 * on each call. updateFrom writes back the project and build type ids and names, each one only
 * when the incoming entity provides it. Most accessors need a non-null parent and throw
 * NullPointerException without one.
 */
package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity

@Suppress("PropertyName", "Unused")
open class Teamcity(@field:JsonIgnore val parent: TeamcityChangesProcessor? = null) : Entity() {
    override val id: String
        get() = "teamcity"

    open val lastChangeId: Long?
        get() = prop<Long>("teamcityLastChangeId")

    open val buildType: TeamcityBuildConfig
        get() = TeamcityBuildConfig(prop<String>("teamcityBuildTypeId"), prop<String>("teamcityBuildTypeName"))

    /**
     * Creates a new TeamcityBuild around this view on each access.
     */
    open val lastBuild: TeamcityBuild?
        get() = TeamcityBuild(this)

    open val project: TeamcityProject
        get() = TeamcityProject(prop<String>("teamcityProjectId"), prop<String>("teamcityProjectName"), null, parent!!)

    // Reads a primitive property stored on the parent processor's entity
    private inline fun <reified Type : Comparable<*>> prop(name: String): Type? {
        val parent = parent!!
        // Type is reified so its Java class can be passed to the lookup, and the nullable cast
        // lets unset properties come back as null.
        return PrimitiveAssociationSemantics.get(parent.entity, name, Type::class.java, null) as Type?
    }

    /**
     * Writes happen only when that is a Teamcity: if it provides project.id but not project.name,
     * teamcityProjectId changes and teamcityProjectName keeps its stored value; lastChangeId is
     * never written here.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is Teamcity) {
            if (that.provides(Teamcity::project)) {
                if (that.project.provides(TeamcityProject::id)) PrimitiveAssociationSemantics.set(parent!!.entity, "teamcityProjectId", that.project.id, String::class.java)
                if (that.project.provides(TeamcityProject::name)) PrimitiveAssociationSemantics.set(parent!!.entity, "teamcityProjectName", that.project.name, String::class.java)
            }
            if (that.provides(Teamcity::buildType)) {
                if (that.buildType.provides(TeamcityBuildConfig::id)) PrimitiveAssociationSemantics.set(parent!!.entity, "teamcityBuildTypeId", that.buildType.id, String::class.java)
                if (that.buildType.provides(TeamcityBuildConfig::name)) PrimitiveAssociationSemantics.set(parent!!.entity, "teamcityBuildTypeName", that.buildType.name, String::class.java)
            }
        }
    }
}
