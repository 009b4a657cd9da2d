/*
 * Defines the Spring bean named multiBuildFieldType, the build field type that allows several
 * values per issue. After construction, init fills in its name and editor identifiers. Query
 * parsing uses createAloneCustomField and createInstaller. That installer turns each
 * XdCustomFieldPrototype into a ParserMultiBundleField bound to this type.
 */
package jetbrains.charisma.customfields.complex.build

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserMultiBundleField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

import org.springframework.stereotype.Component

@Component(value = "multiBuildFieldType")
class MultiBuildFieldType : MultiBundleFieldType<Entity>(), BuildType {
    override fun createAloneCustomField(): IField {
        return ParserAloneBundleField<XdBuild>(this)
    }

    @PostConstruct
    fun init() {
        // build[*] is the multi-valued counterpart of the build[1] name used by
        // SingleBuildFieldType.
        name = "build[*]"
        namePresentation = "youtrack.customfieldtype.multiplebuild"
        editor = "MultiBuildFieldSelectorEditor"
        editorMobile = "MultiBuildFieldSelectorEditorMobile"
    }

    /**
     * Values are XdBuild entities, reported by their entity type name.
     */
    override fun getValueType(): String = XdBuild.entityType

    override fun createInstaller(): CustomFieldInstaller {
        return (object : CustomFieldKeyWordInstaller<ParserMultiBundleField>(this@MultiBuildFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserMultiBundleField {
                return ParserMultiBundleField(entity, this@MultiBuildFieldType)
            }
        })
    }

}
