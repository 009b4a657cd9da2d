package jetbrains.charisma.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity

/**
 * The last build a mapping processed: its id and number on the server and when it started.
 */
open class TeamcityBuild(@field:JsonIgnore val teamcity: Teamcity? = null) : Entity() {
    override val id: String
        get() = prop<Long>("teamcityLastBuildId")?.toString() ?: ""

    open val number: String?
        get() = prop<String>("teamcityLastBuildNumber")

    open val assembled: Long?
        get() = prop<Long>("teamcityLastBuildAssembled")

    private inline fun <reified Type : Comparable<*>> prop(name: String): Type? {
        val processor = teamcity?.parent ?: return null
        return PrimitiveAssociationSemantics.get(processor.entity, name, Type::class.java, null) as Type?
    }
}
