/*
 * Describes the version bundle field type to the bundle framework: the key it is known by, the
 * parser tree keys it accepts, and how a new named version bundle is stored.
 */
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleTypeProvider
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.exodus.entitystore.Entity

interface VersionType : BundleTypeProvider {
    companion object {
        val CUSTOM_VERSION = "CUSTOM_VERSION"
        val CUSTOM_VERSION_GROUP = "CUSTOM_VERSION_GROUP"
        /**
         * Parser trees for version values: the empty-field tree, the open-range tree, single
         * versions and version groups, in that order.
         */
        val CUSTOM_VERSION_TREES: Iterable<String> = listOf(
                EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD,
                "OPEN_RANGE",
                CUSTOM_VERSION,
                CUSTOM_VERSION_GROUP
        )
    }

    override fun getTreeKeys(): Iterable<String> = CUSTOM_VERSION_TREES

    override fun getKey(): String = CUSTOM_VERSION

    /**
     * Creates a new persistent versions bundle with the given name and returns its underlying
     * entity.
     */
    override fun createBundle(name: String): Entity = XdProjectVersionsBundle.new {
        this.name = name
    }.entity
}
