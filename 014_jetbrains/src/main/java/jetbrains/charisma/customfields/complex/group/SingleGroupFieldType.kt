/*
 * Defines, as a Spring component, a custom field type that stores at most one user group per issue
 * as a link named by the field prototype's id. Reads follow that link through getValue, and writes
 * go through setValue, which replaces it. A second keyword installer is built in the companion and
 * subscribed to group changes at construction. It feeds group names into the "GROUP" prefix tree,
 * which install creates before it loads every existing group.
 */
package jetbrains.charisma.customfields.complex.group

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.common.SingleValueTypeUtil
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.group.parser.ParserSingleGroupField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.XdSpaceSeparatedInstaller
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.charisma.service.userFields
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component("singleGroupFieldType")
class SingleGroupFieldType : GroupFieldType<Entity>() {

    /**
     * Kotlin runs property initializers and init blocks in source order, so this property must be
     * declared above the init block that calls listen() on it.
     */
    private val additionalInstaller: XdEntityKeywordInstaller<XdUserGroup, *> = createAdditionalInstaller()

    init {
        additionalInstaller.listen()
    }

    /**
     * Runs after Spring has finished constructing the bean, which is later than the Kotlin init
     * block above.
     */
    @PostConstruct
    fun init() {
        setName("group[1]")
        setNamePresentation("youtrack.customfieldtype.singlegroup")
        setEditor("SingleGroupSelectorEditor")
        setEditorMobile("SingleGroupSelectorEditorMobile")
    }

    override fun createInstaller(): CustomFieldInstaller {
        return object : CustomFieldKeyWordInstaller<ParserSingleGroupField>(this@SingleGroupFieldType) {
            override fun toField(entity: XdCustomFieldPrototype) = ParserSingleGroupField(entity)
        }
    }

    override fun getValueRenderer(nullValueText: String) = GroupFieldValueRenderer(nullValueText)

    override fun install() {
        // The "GROUP" tree is created before the additional installer, which is keyed by the same
        // name, adds the existing groups to it.
        prefixTrees.putTree("GROUP", WildcardPrefixCollection(PrefixTree()), TreeKeyLocation.MAJOR, TreeKeyLocation.MAJOR, null)
        additionalInstaller.install(XdUserGroup.all().asIterable())
        super.install()
    }

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Entity?): Iterable<Entity> {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        // Keeps only the issues whose link, named by the prototype id, points at value.
        return issues.asQuery(XdIssue).query(LinkEqual(id, value)).entityIterable
    }

    override fun getValues(issue: Entity, prototype: Entity): Iterable<Any> {
        val value = getValue(issue, prototype)
        // An unset field yields an empty list, not a list holding null.
        return if (value == null) emptyList() else listOf(value)
    }

    override fun getValue(issue: Entity, prototype: Entity): Entity? {
        return issue.getLink(prototype.toXd<XdCustomFieldPrototype>().id)
    }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>?) {
        // Only the first element counts. A null or empty input clears the field, and a first
        // element that is not an Entity throws ClassCastException.
        setValue(issue, prototype, values?.firstOrNull() as Entity?)
    }

    override fun setValue(issue: Entity, prototype: Entity, value: Entity?) {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        // The prototype id is passed as both link names.
        UndirectedAssociationSemantics.setManyToOne(value, id, id, issue)
    }

    override fun isMultiValue(): Boolean {
        return false
    }

    override fun getFieldWrapper(i: IssueContainer, field: Entity): CustomFieldWrapper<Entity, Entity> {
        return SingleGroupFieldWrapper(i, field, this)
    }

    override fun selectValues(issues: Iterable<Entity>, prototype: Entity): Iterable<Entity> {
        // Returns each distinct group linked by this field across the given issues.
        return issues.asQuery(XdIssue).mapDistinct(prototype.toXd<XdCustomFieldPrototype>().id, XdUserGroup).entityIterable
    }

    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        // Once the base check passes, any group is accepted and its accessibility is not checked.
        // A non-null value that is not a group is refused. Null is accepted only when the field is
        // attached to the issue's project with canBeEmpty set, and a missing project field means
        // false.
        if (super.canSetValue(issue, prototype, value)) {
            if (value?.toXdEntity() is XdUserGroup) return true //do not check if group is accessible
            if (value != null) return false
            val projectCustomField = prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.toXd<XdIssue>().project)
            return projectCustomField?.canBeEmpty ?: false
        }
        return false
    }

    override fun addValue(issue: Entity, prototype: Entity, value: Any) {
        SingleValueTypeUtil.addValue(issue, prototype, value)
    }

    override fun removeValue(issue: Entity, prototype: Entity, value: Any) {
        SingleValueTypeUtil.removeValue(issue, prototype, value)
    }

    companion object {
        fun createAdditionalInstaller(): XdEntityKeywordInstaller<XdUserGroup, *> {
            // Each group offers its name as the keyword option and is turned into a
            // GroupFieldValue that records where the match starts.
            return object : XdSpaceSeparatedInstaller<XdUserGroup>("GROUP") {

                override fun getOption(entity: XdUserGroup): String {
                    return entity.name
                }

                override fun createFieldValue(entity: XdUserGroup, matchingStart: Int): BaseFieldValue<XdUserGroup> {
                    return GroupFieldValue(entity, matchingStart)
                }

                override fun listen() {
                    // Subscribes this installer to XdUserGroup changes in the legacy store. It is
                    // called once, from the outer class's init block.
                    XdUserGroup.addListener(LegacyStoreContainer.getStore(), this)
                }

                override fun isTabooWord(key: String?): Boolean {
                    // Names that the user fields treat as taboo, compared in lower case, are
                    // refused as group keywords too. Null or empty keys skip this check and fall
                    // through to the base rule.
                    if (!key.isNullOrEmpty() && userFields.isUserTabooName(key!!.toLowerCase())) {
                        return true
                    }
                    return super.isTabooWord(key)
                }
            }
        }
    }
}
