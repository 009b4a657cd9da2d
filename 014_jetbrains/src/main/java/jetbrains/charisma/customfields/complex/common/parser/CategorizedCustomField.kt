/*
 * Binds a parser field to one custom field prototype, so that queries and commands can read,
 * filter, set and show that field's values on issues. The constructor takes the name, aliases and
 * ordinal from the prototype. Subclasses supply the field type and turn each raw value into a
 * keyword through findKeyWord. getValues walks the type's raw values lazily. acceptsFieldValue
 * checks a candidate value against the context projects and the current user's read permission on
 * the prototype.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.parser.BaseCustomField
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.service.customFieldEditorManager
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.toXd

abstract class CategorizedCustomField : BaseCustomField {

    /**
     * Offset added to the base ordinal, which starts as the prototype's ordinal and can be
     * replaced through setOrdinal.
     */
    private var ordinal = 0
    val prototype: XdCustomFieldPrototype

    protected abstract val customFieldType: CustomFieldType<*, *>

    override fun getCustomFieldPrototype(): Entity = prototype.entity

    override fun getOrdinal(): Int {
        return super.getOrdinal() + ordinal
    }

    fun setOrdinal(ordinal: Int) {
        this.ordinal = ordinal
    }

    private constructor(prototype: XdCustomFieldPrototype, mask: Int) : super(prototype.presentation, mask) {
        this.prototype = prototype
        // Prototype aliases are appended after the base aliases rather than replacing them.
        this.setAliases(this.getAliases() + prototype.getAliases(1))
        // Under a non-default locale, the plain prototype name is also added as an alias when a
        // different non-empty localized name exists, so the prototype name still matches.
        if (!localizationService.isDefaultLocale) {
            val localizedName = prototype.localizedName
            if (!localizedName.isNullOrEmpty() && localizedName != prototype.name) {
                aliases = aliases + FieldAlias(ordinal, prototype.name, false, *AliasFlag.decodeFromMask(mask))
            }
        }
        this.ordinal = prototype.ordinal
    }

    constructor(field: XdCustomFieldPrototype, vararg flags: AliasFlag) : this(field, AliasFlag.toMask(*flags))

    constructor(field: XdCustomFieldPrototype) : this(field, FieldAlias.ALL)

    open override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? {
        // Issues that have the field are found as a complement: every issue minus those where the
        // field is empty for this prototype.
        return XdIssue.all().exclude(filterEmptyField(XdIssue.all(), prototype)).entityIterable
    }

    open override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? {
        return !matchesEmptyField(issue.toXd<XdIssue>(), prototype)
    }

    open override fun isVisible(user: Entity): Boolean {
        return userProfileService.getSearchRequest(user).isVisible(prototype.entity)
    }

    open override fun setVisible(user: Entity, value: Boolean) {
        userProfileService.getSearchRequest(user).setVisible(prototype.entity, value)
    }

    internal open fun supportVisualFiltering(): Boolean {
        return false
    }

    override fun getUniqueId(): String {
        return prototype.id
    }

    override fun isPrototyped(): Boolean = true

    abstract fun findKeyWord(it: Any?, grouping: DateGrouping?): IFieldValue<*>

    /**
     * The type's raw values are fetched once here, but each is turned into a keyword by
     * findKeyWord only when the iterator reaches it.
     */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>? {
        val customFieldType = customFieldType
        val source = customFieldType.getValues(issue, prototype.entity)
        val xdIssue = issue.toXd<XdIssue>()
        return object : Iterable<IFieldValue<*>> {
            override fun iterator(): Iterator<IFieldValue<*>> {
                return object : Iterator<IFieldValue<*>> {
                    private val sourceIterator = source.iterator()
                    /**
                     * Records whether any raw value was seen or the empty fallback already ran, so
                     * the fallback happens at most once.
                     */
                    private var sourceIterated: Boolean = false
                    /**
                     * Marks that next already holds the lookahead, so hasNext can be called
                     * repeatedly without advancing, and only next() clears it.
                     */
                    private var getNextValid: Boolean = false
                    private var next: IFieldValue<*>? = null

                    override fun hasNext(): Boolean {
                        return getNext()
                    }

                    operator override fun next(): IFieldValue<*> {
                        if (getNext()) {
                            getNextValid = false
                            return next!!
                        }
                        throw NoSuchElementException()
                    }

                    // An issue without values yields a single empty value of its project field
                    fun getNext(): Boolean {
                        if (getNextValid)
                            return next != null
                        getNextValid = true
                        // Raw values [a, b] yield findKeyWord(a) and findKeyWord(b), after which
                        // the sourceIterated branch ends iteration.
                        if (sourceIterator.hasNext()) {
                            sourceIterated = true
                            val value = sourceIterator.next()
                            next = findKeyWord(value, grouping)
                            return true
                        } else if (sourceIterated) {
                            next = null
                            return false
                        } else {
                            val projectCF = prototype.getProjectCustomField(xdIssue.project)
                            next = EmptyCustomFieldValue.findKeyWord(prefixTrees, projectCF)
                            sourceIterated = true
                        }
                        return next != null
                    }
                }
            }
        }
    }

    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is EmptyCustomFieldValue) {
            return super.setIssueValue(issue, filterField, context, me)
        } else {
            // Any other value replaces the issue's values for this prototype with that single
            // value.
            prototype.setValues(issue.toXd<XdIssue>(), listOf(filterField.fieldValue))
            return true
        }
    }

    override fun getCommandTreeKeys(): Iterable<String> {
        val commandTreeKeys = super.getCommandTreeKeys()
        // The editor manager's extra keys are appended to the base keys, so the field can be
        // reached through either set.
        val additionalTreeKeys = customFieldEditorManager.getAdditionalTreeKeys(this)
        return commandTreeKeys + additionalTreeKeys
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        when (value) {
            is EmptyCustomFieldValue -> {
                val fieldValue = value.fieldValue as XdProjectCustomField
                // An empty value carries a project field, and it is accepted only while the
                // prototype is not removed and that project field belongs to this prototype.
                return if (!prototype.isRemoved && prototype == fieldValue.prototype) {
                    acceptsFieldValue(projects, fieldValue)
                } else {
                    false
                }
            }
            is OpenRangeFieldValue -> return acceptsOpenRange()
            else -> return super.acceptsFieldValue(context, activity, projects, value)
        }
    }

    open fun acceptsOpenRange(): Boolean {
        return false
    }

    open override fun getValueRenderer(): FieldValueRenderer<*>? {
        return prototype.type.getSingleValueRenderer("empty")
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        // An open range stands for any value, so it filters the same way as the has-field query.
        return if (filterField is OpenRangeFieldValue)
            filterHasField(context, me)
        else
            super.filter(filterField, context, me)
    }

    /**
     * Accepts when at least one project uses the value, lies in the context, and grants the
     * current user the prototype's read permission. A null or empty context means no restriction.
     * Example: the value is used in P1, P2 and P3, the context is {P1, P4}, and the readable
     * projects are {P1, P2}, which leaves {P1}, so the result is true.
     */
    protected fun acceptsFieldValue(contextProjects: Collection<Entity>?, projectsUsingValueForPrototype: XdQuery<XdProject>): Boolean {
        // Copied into a mutable set because both retainAll calls below shrink it in place.
        val projectsWithValue = projectsUsingValueForPrototype.entityIterable.toMutableSet()

        if (contextProjects != null && contextProjects.isNotEmpty()) {
            projectsWithValue.retainAll(contextProjects)
        }
        if (projectsWithValue.isEmpty()) {
            return false
        }

        val projectsUnordered = security.getProjectsUnordered(currentUser.get(), prototype.readPermission, false)
        projectsWithValue.retainAll(projectsUnordered)
        return projectsWithValue.isNotEmpty()
    }
}
