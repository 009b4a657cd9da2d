/*
 * Defines the text custom field type. Each value is stored as a blob string on the issue, keyed by
 * the prototype's id, and setValue, getValue and filterIssues all address that same key. When a
 * prototype is installed, a text extractor is registered so the issue text index reads the field
 * through getValue, and the field is exposed to the search parser as a ParserTextField.
 * registerAssociation declares the same id as a TEXT property of issues in the model metadata. The
 * type reports itself hidden while the textFieldsFeatureFlag bean is disabled.
 */
package jetbrains.charisma.customfields.simple.text

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.metadata.EntityMetaDataImpl
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.exodus.textindex.FieldTextExtractor
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.search.keyword.fields.ParserTextField
import jetbrains.youtrack.textindex.textIndexMetaData
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component("textFieldType")
class TextFieldType : SimpleCustomFieldType<Entity, String>() {

    @PostConstruct
    fun init() {
        name = "text"
        namePresentation = "youtrack.customfieldtype.text"
        editor = "TextEditor"
        editorMobile = "TextEditorMobile"
    }

    override fun createInstaller() = object: CustomFieldKeyWordInstaller<ParserTextField>(this@TextFieldType) {

        // The extractor is registered under the prototype id, so the index and the stored blob
        // share one key.
        override fun add(entity: XdCustomFieldPrototype) {
            // make the field's value searchable through the issue text index
            (textIndexMetaData.getEntityMetaData(XdIssue.entityType) as TextIndexEntityMetaDataImpl).addTextExtractor(
                entity.id,
                object : FieldTextExtractor {
                    // Calls back into the text field type for each indexed issue, so the index
                    // sees whatever setValue last stored, or null when unset.
                    override fun getText(issue: Entity) = textFieldType.getValue(issue, entity.entity) as String?
                })
            super.add(entity)
        }

        override fun toField(entity: XdCustomFieldPrototype) = ParserTextField(entity)
    }

    override fun createProjectCustomField(project: Entity, prototype: Entity): Entity {
        // The new project field gets size 3 from XdTextProjectCustomField.new, since no init block
        // is passed.
        return XdTextProjectCustomField.new(prototype.toXd(), project.toXd()).entity
    }

    override fun createValueFromString(value: String?) = value

    override fun getValueRenderer(nullValueText: String?) = FieldValueRenderer<String>(nullValueText)

    override fun getFieldWrapper(issueContainer: IssueContainer?, field: Entity?) = null

    /**
     * The blob key is the prototype id, which is the same key that getValue reads and filterIssues
     * matches.
     */
    override fun setValue(issue: Entity, prototype: Entity, value: String?) {
        val blobKey = (prototype.toXd() as XdAbstractCustomFieldPrototype).id
        when (value) {
            // Null deletes the blob instead of storing an empty string, so the field reads back as
            // unset.
            null -> issue.deleteBlob(blobKey)
            else -> issue.setBlobString(blobKey, value)
        }
    }

    override fun getValue(issue: Entity, prototype: Entity): String? {
        return issue.getBlobString((prototype.toXd() as XdAbstractCustomFieldPrototype).id)
    }

    /**
     * Wraps the given issues as an XdIssue query and keeps only those whose property named by the
     * prototype id equals the value exactly.
     */
    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: String?): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(PropertyEqual((prototype.toXd() as XdAbstractCustomFieldPrototype).id, value)).entityIterable
    }

    override fun getProjectFieldType(): String = XdTextProjectCustomField.entityType

    /**
     * The flag bean is fetched from the service locator on every call, so the result follows the
     * flag's current state.
     */
    override fun isHidden(): Boolean = !(ServiceLocator.getBean("textFieldsFeatureFlag") as FeatureFlag).isEnabled

    /**
     * Declares the prototype id as a TEXT property of the issue entity type, so the model metadata
     * knows the property used by filterIssues.
     */
    override fun registerAssociation(prototype: Entity) {
        ((DnqUtils.getModelMetaData() as ModelMetaDataImpl).getEntityMetaData(XdIssue.entityType) as EntityMetaDataImpl)
            .setPropertiesMetaData(
                listOf(
                    PropertyMetaDataImpl(
                        (prototype.toXd() as XdAbstractCustomFieldPrototype).id,
                        PropertyType.TEXT
                    )
                )
            )
    }

    override fun unregisterAssocation(prototype: Entity) {}
}
