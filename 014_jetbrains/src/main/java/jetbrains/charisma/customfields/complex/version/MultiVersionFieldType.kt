/*
 * Defines the Spring bean for a version custom field that holds several values, built on the
 * generic multi-bundle field type. After construction, init sets its type name, presentation key
 * and desktop and mobile editor names. The query parser reaches the field through the installer,
 * which turns prototypes into ParserMultiVersionField objects. Access from an issue goes through
 * MultiVersionFieldWrapper. The stored values are project version entities.
 */
package jetbrains.charisma.customfields.complex.version

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.common.parser.ParserAloneBundleField
import jetbrains.charisma.customfields.complex.common.parser.ParserMultiBundleField
import jetbrains.charisma.customfields.complex.version.parser.ParserMultiVersionField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import org.springframework.stereotype.Component

@Component("multiVersionFieldType")
class MultiVersionFieldType() : MultiBundleFieldType<Entity>(), VersionType {
    /**
     * Runs once after Spring builds the bean, so these properties are set on the shared instance
     * that the Beans.kt getter returns.
     */
    @PostConstruct
    fun init() {
        name = "version[*]"
        namePresentation = "youtrack.customfieldtype.multipleversion"
        editor = "MultiBundleSelectorEditor"
        editorMobile = "MultiBundleSelectorEditorMobile"
    }

    override fun createInstaller(): CustomFieldInstaller {
        // Each custom field prototype the installer handles becomes a ParserMultiVersionField for
        // the query parser.
        return object : CustomFieldKeyWordInstaller<ParserMultiBundleField>(this@MultiVersionFieldType) {
            override fun toField(entity: XdCustomFieldPrototype): ParserMultiBundleField = ParserMultiVersionField(entity)
        }
    }

    /**
     * A new wrapper is made on every call, binding the given issue container and field entity to
     * this type.
     */
    override fun getFieldWrapper(i: IssueContainer, field: Entity): MultiBundleFieldWrapper<Entity> = MultiVersionFieldWrapper(i, field, this)

    override fun getValueType(): String = XdProjectVersion.entityType

    /**
     * The standalone parser field is typed to XdProjectVersion, the same entity type that
     * getValueType reports.
     */
    override fun createAloneCustomField(): IField = ParserAloneBundleField<XdProjectVersion>(this)
}
