/*
 * Base for a record of something that uses a project; subclasses define how the usage is removed.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

public abstract class ProjectUsage(open val project: Project? = null) : Entity(), Secured {
    /**
     * The id is always an empty string and is left out of JSON.
     */
    @get:JsonIgnore
    override val id: String get() {
        return ""
    }

    public abstract fun remove()

    override fun canAccess(): Boolean {
        // Access follows the project's own check; with no project, access is granted.
        return project?.canAccess() ?: true
    }
}
