/*
 * Contract for a Bundles sub-resource mounted under path.
 */
package jetbrains.charisma.persistence.customfields

interface BundlesResourcePlugin {
    val path: String

    fun doGetResource(): Any
}
