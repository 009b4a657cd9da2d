/*
 * Exposes a RuleType's name, description and notify flag as a resource, using the type's name as
 * its id. Every getter throws when type is null.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.core.watchFolder.RuleType

open class WatchRuleType(val type: RuleType? = null) : DelegateProvider<WatchRuleType>() {

    override val id: String
        get() = type!!.name

    val name: String
        get() = type!!.getName()

    val description: String
        get() = type!!.description

    val notify : Boolean
        get() = type!!.isNotify
}
