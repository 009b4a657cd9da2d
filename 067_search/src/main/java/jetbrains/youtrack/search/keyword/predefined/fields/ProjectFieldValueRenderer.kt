/*
 * Renders a project entity as its short name for display.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.toXd

class ProjectFieldValueRenderer : FieldValueRenderer<Entity>("no project") {
    override fun renderValue(value: Entity?, level: DetalizationLevel): String? =
        if (value == null) {
            // A null value goes to the base renderer, which was given the text "no project" in the
            // constructor.
            super.renderValue(value, level)
        } else {
            value.toXd<XdProject>().shortName
        }
}
