/*
 * Default behaviour for build bundle field types: a key, the prefix-tree keys it uses and how a
 * new named bundle is stored.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleTypeProvider
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.exodus.entitystore.Entity

interface BuildType : BundleTypeProvider {
    companion object {
        val CUSTOM_BUILD = "CUSTOM_BUILD"
        /**
         * The tree list holds three keys, and CUSTOM_BUILD is both this type's key and the last of
         * them.
         */
        val CUSTOM_BUILD_TREES: Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, "OPEN_RANGE", CUSTOM_BUILD)
    }

    override fun getTreeKeys(): Iterable<String> = CUSTOM_BUILD_TREES

    override fun getKey(): String = CUSTOM_BUILD

    /**
     * A new XdBuildsBundle is created with the given name, and its underlying store entity is
     * returned instead of the typed wrapper.
     */
    override fun createBundle(name: String): Entity {
        return XdBuildsBundle.new {
            this.name = name
        }.entity
    }
}
