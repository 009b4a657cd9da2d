/*
 * Serves the "mergeJobs" bundle resource, whose edit component merges a source bundle into a
 * target bundle. doApply checks that both bundles are given with ids, loads them, checks update
 * access on each and refuses bundles whose stored entity types differ. It then merges the source
 * into the target and returns a new job whose target wraps the merged entity.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.charisma.persistence.customfields.BundlesResourcePlugin
import jetbrains.gap.resource.components.EditComponent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.require

import org.springframework.stereotype.Service

@Service
class MergeBundlesResourcePlugin : BundlesResourcePlugin {
    override val path get() = "mergeJobs"

    override fun doGetResource(): Any = object : EditComponent<MergeBundlesJob> {
        override fun doApply(entity: MergeBundlesJob): MergeBundlesJob {
            entity.require(MergeBundlesJob::source)
            entity.require(MergeBundlesJob::target)
            // The earlier require calls make the non-null assertions here hold.
            entity.source!!.require(Bundle<*>::id)
            entity.target.require(Bundle<*>::id)

            val source = entity.source!!.find() as Bundle<*>
            val target = entity.target.find() as Bundle<*>

            source.assertUpdateAccess()
            target.assertUpdateAccess()

            // Merging is allowed only between bundles with the same entity type; any two different
            // types raise a localized bad-request error.
            if (source.entity.type != target.entity.type) {
                throw LocalizedBadRequestException("MergeBundles.cant_merge_with", source.entity.type, target.entity.type)
            }

            // The merged bundle is wrapped with the target's runtime class, so the result keeps
            // the target's Bundle subtype.
            val mergedBundle = (source.xdEntity as XdBundle<*>).mergeTo(target.xdEntity as XdBundle<*>)
            return MergeBundlesJob().apply {
                this.source = null
                this.target = XodusDatabase.wrap(target.javaClass, mergedBundle.entity) as Bundle<*>
            }
        }

        override val baseType get() = MergeBundlesJob::class

        // Left empty because update access is checked on both bundles inside doApply.
        override fun assertUpdateAccess() {
        }
    }
}
