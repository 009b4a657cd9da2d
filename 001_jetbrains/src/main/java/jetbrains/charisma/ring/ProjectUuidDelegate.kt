/*
 * Backs a Project's string property with a delegate whose read and write paths use different
 * stores. Reads return the project's ring id from ringDataStore. Writes with a non-null value
 * create an XdProjectExportSpec for the project's entity, so a written value is not necessarily
 * what the next read returns.
 */
package jetbrains.charisma.ring

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdProjectExportSpec
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

class ProjectUuidDelegate : PropertyDelegate<Project, String?>(simple()) {

    override fun setValue(thisRef: Project, property: KProperty<*>, value: String?) {
        // A null assignment is ignored, so this delegate never clears a stored value.
        if (value != null) {
            XdProjectExportSpec.new(thisRef.entity.toXd<XdProject>(), value)
        }
    }

    override fun getValue(thisRef: Project, property: KProperty<*>): String? {
        return ringDataStore.getProjectRingId(thisRef.entity)
    }

}
