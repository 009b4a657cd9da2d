/*
 * Defines the Spring-managed single-value build field type. Beside the usual per-field installer,
 * it keeps a second keyword installer that offers every build's name as a query keyword under
 * BuildType.CUSTOM_BUILD. That installer is built by the property initializer and starts listening
 * to XdBuild changes in the init block. install then registers a prefix tree for CUSTOM_BUILD,
 * loads all existing builds into the extra installer and only then runs the base install. A
 * matched build yields a BundleCustomFieldValue tied to its bundle, and builds without a bundle
 * yield nothing.
 */
package jetbrains.charisma.customfields.complex.build

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.BundleCustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserSingleBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class SingleBuildFieldType : SingleBundleFieldType<Entity>(), BuildType {
    /**
     * Built once per instance through the companion factory and shared by the init block and
     * install.
     */
    private val additionalInstaller: XdEntityKeywordInstaller<XdBuild, BaseFieldValue<XdBuild>> = createAdditionalInstaller()

    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdBuild>(this)
    }

    @PostConstruct
    fun init() {
        name = "build[1]"
        namePresentation = "youtrack.customfieldtype.singlebuild"
        editor = "BuildFieldSelectorEditor"
        editorMobile = "BuildFieldSelectorEditorMobile"
    }

    override fun createInstaller(): CustomFieldInstaller {
        return (object : CustomFieldKeyWordInstaller<ParserSingleBundleField>(this@SingleBuildFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserSingleBundleField {
                return ParserSingleBundleField(entity, this@SingleBuildFieldType)
            }
        })
    }

    override fun getValueType(): String {
        return XdBuild.entityType
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so
     * additionalInstaller is already assigned when listen is called here.
     */
    init {
        additionalInstaller.listen()
    }

    override fun install() {
        // The CUSTOM_BUILD tree is registered before the builds are installed under that same key.
        prefixTrees.putTree(BuildType.CUSTOM_BUILD, WildcardPrefixCollection(PrefixTree()),
                TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, null)
        // Covers the builds that exist now, while later changes reach the installer through the
        // listener started in init.
        additionalInstaller.install(XdBuild.all().asIterable())
        super.install()
    }

    companion object {
        private fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdBuild, BaseFieldValue<XdBuild>> {
            return object : XdSpaceSeparatedInstaller<XdBuild>(BuildType.CUSTOM_BUILD) {
                override fun getOption(entity: XdBuild): String {
                    // The keyword text for a build is its name.
                    return entity.name
                }

                override fun requiresUpdate(old: XdBuild, current: XdBuild): Boolean {
                    // A change of bundle also counts as needing an update, because
                    // createFieldValue below builds its value from that bundle.
                    return super.requiresUpdate(old, current) || old.hasChanges(XdField::bundle)
                }

                override fun createFieldValue(entity: XdBuild, matchingStart: Int): BaseFieldValue<XdBuild>? {
                    // A build with no bundle produces no field value, so it offers no match.
                    val bundle = entity.bundle ?: return null
                    return BundleCustomFieldValue(entity, bundle, matchingStart, singleBuildFieldType)
                }

                override fun listen() {
                    // Registers this installer as a listener on XdBuild in the transient entity
                    // store.
                    XdBuild.addListener(transientEntityStore, this)
                }
            }
        }
    }
}
