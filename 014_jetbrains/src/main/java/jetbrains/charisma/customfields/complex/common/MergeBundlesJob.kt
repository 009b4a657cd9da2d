/*
 * Holds an optional source bundle and a required target bundle. The id joins the source id and the
 * target id, so without a source it is just the target id.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.persistence.customfields.Bundle
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate

open class MergeBundlesJob : DelegateProvider<MergeBundlesJob>() {

    override val id: String
        get() = StringBuilder().append(source?.id ?: "").append(target.id).toString()

    var source: Bundle<*>? by nullableDelegate()
    var target: Bundle<*> by delegate()
}
