/*
 * Moves the per-project settings of one custom field onto another field for a chosen list of
 * projects. The job is filled in through delegated properties. apply() then checks the inputs and
 * copies the source settings into each project's matching field, flushing those changes. It picks
 * a value conversion function and queues a silent transactional job, run on behalf of the
 * logged-in user, that does the raw move.
 */
package jetbrains.charisma.customfields.plugin

import javax.ws.rs.NotFoundException

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.FieldConverter
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl

// Passes the values through unchanged when both fields have the same type
private val NOOP_CONVERT_FUN: _FunctionTypes._return_P1_E0<Iterable<Any>, Iterable<Any>> = _FunctionTypes._return_P1_E0 { it }

class MoveProjectFieldJob : DelegateProvider<MoveProjectFieldJob>() {
    /**
     * Joins the two field ids with a dash, so source id a and target id b give "a-b".
     */
    override val id: String
        get() = "${sourceField.id}-${targetField.id}"


    var sourceField: ProjectCustomField by delegate()
    var targetField: CustomField by delegate()
    var converter: FieldConverter by delegate()
    var projects: List<Project> by delegate()

    /**
     * sourceField and targetField must be set. converter is only read when the two field types
     * differ.
     */
    fun apply() {
        require(MoveProjectFieldJob::sourceField)
        require(MoveProjectFieldJob::targetField)

        val source = sourceField
        val target = targetField.findSecured() as CustomField
        val field = (source.find() as ProjectCustomField).field!!

        val updatedProjects = projects.map {
            // update project field
            val project = it.find()
            // If any project lacks the field, a bad request is thrown before the flush.
            val projectField = project.fields.find { f -> f.field == field }
                    ?: throw LocalizedBadRequestException("MoveProjectFieldJob.project_has_no_field", project.name.toString(), field.name.toString())
            // Update access is checked before copying the source settings, and delete access on
            // the same project field after.
            projectField.assertUpdateAccess()
            projectField.updateFrom(source)
            projectField.assertDeleteAccess()
            project.entity
        }

        // Persists the project field updates before the conversion is chosen and the move job is
        // queued.
        flush()

        val convertFun: _FunctionTypes._return_P1_E0<Iterable<Any>, Iterable<Any>>

        // Different types need a supplied converter id that resolves to a known converter. An
        // unknown id throws NotFoundException, and no converter at all throws a bad request.
        if (field.customFieldType != target.customFieldType) {
            if (provides(MoveProjectFieldJob::converter)) {
                converter.require(FieldConverter::id)

                val converter = customFieldConverters.findByName(converter.id)
                        ?: throw NotFoundException(Localization.noConverterForId(this.converter.id))

                convertFun = _FunctionTypes._return_P1_E0 { converter.getNewValues(it) }
            } else {
                throw LocalizedBadRequestException("MoveProjectFieldJob.field_types_should_be_equal")
            }
        } else {
            convertFun = NOOP_CONVERT_FUN
        }


        // The closure captures the updated project entities, the field entities and the chosen
        // conversion function for the deferred raw move.
        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(loggedInUser, Runnable {
             CustomFieldPrototypeImpl.moveProjectsRaw(updatedProjects, field.entity, target.entity, convertFun)
        }, "Move projects from ${field.name} to ${target.name}", field.entity, target.entity)
    }
}
