/*
 * Represents a parsed value of a bundle-typed custom field and keeps the bundle the value was
 * resolved from. Both project queries match on that bundle: a project uses the value only when its
 * project field for the given prototype points at this same bundle. Names come from the field
 * element, suggestions are built from the bundle entity, and keyword lookup goes through
 * FieldValueUtil.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.parser.XdBaseCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

open class BundleCustomFieldValue<T : XdField> : XdBaseCustomFieldValue<T> {

    /**
     * Set once by either constructor. It restricts the project queries to fields bound to this
     * bundle and is passed into the suggestion.
     */
    private val bundle: XdFieldBundle<*>

    constructor(
            field: T,
            bundle: XdFieldBundle<*>,
            matchingStart: Int,
            customFieldType: BundleCustomFieldType<*>
    ) : super(field, matchingStart, customFieldType) {
        this.bundle = bundle
    }

    /**
     * Same as the public constructor, but it also passes the shouldSuggest flag on to the base
     * class.
     */
    protected constructor(
            field: T,
            bundle: XdFieldBundle<*>,
            matchingStart: Int,
            customFieldType: BundleCustomFieldType<*>,
            shouldSuggest: Boolean
    ) : super(field, matchingStart, customFieldType, shouldSuggest) {
        this.bundle = bundle
    }

    /**
     * The query is cast to the base project-field type so mapDistinct can take
     * XdProjectCustomField::project, and mapDistinct drops repeated projects.
     */
    override fun getProjectsUsingValue(customFieldPrototype: XdCustomFieldPrototype): XdQuery<XdProject> {
        return (XdBundleProjectCustomField.query(
                (XdBundleProjectCustomField::prototype eq customFieldPrototype) and
                (XdBundleProjectCustomField::bundle eq bundle)
        ) as XdQuery<XdProjectCustomField>).mapDistinct(XdProjectCustomField::project)
    }

    /**
     * Single-project form of the query above: a project whose field for this prototype uses a
     * different bundle gives false.
     */
    fun isProjectUsingValue(project: XdProject, customFieldPrototype: XdCustomFieldPrototype): Boolean {
        return XdBundleProjectCustomField.query(
                (XdProjectCustomField::project eq project) and
                (XdProjectCustomField::prototype eq customFieldPrototype) and
                (XdBundleProjectCustomField::bundle eq bundle)
        ).isNotEmpty()
    }

    override fun getName(value: T): String? {
        return value.name
    }

    override fun getMultiValueDescription(): String? {
        return Localization.multiValueDescription()
    }

    override fun createFieldValueSuggestion(context: LocalContext): Suggestion {
        // The suggestion carries the bundle entity, so values with the same name in different
        // bundles stay apart.
        return BundleCustomFieldValueSuggestion(getName(), bundle.entity, context)
    }

    companion object {

        /**
         * Delegates to FieldValueUtil with this class, the element's name, the key and the element
         * itself; the result may be null.
         */
        fun findKeyWord(keyWordBundle: IPrefixTrees, value: XdField, key: String): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord(keyWordBundle, BundleCustomFieldValue::class.java, value.name, key, value)
        }
    }

}
