/*
 * Collects the custom-field message texts in one singleton object: each delegated property ties a
 * fixed message key to a delegate from the l10n API, and callers read the property to get the
 * text. The delegates come from three families: localizeInLocaleO, localize0 to localize3, and
 * localizeInServer0 to localizeInServer2. Wherever a key shows its placeholders, the digit in the
 * delegate name equals the number of placeholders. The plain string properties hold raw keys
 * instead, either reused by a delegate further down or handed to callers. All delegates are
 * created in declaration order the first time the object is accessed.
 */
package jetbrains.charisma.customfields

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.api.l10n.localize2
import jetbrains.youtrack.api.l10n.localize3
import jetbrains.youtrack.api.l10n.localizeInLocaleO
import jetbrains.youtrack.api.l10n.localizeInServer0
import jetbrains.youtrack.api.l10n.localizeInServer1
import jetbrains.youtrack.api.l10n.localizeInServer2

/**
 * The suppression keeps every member public without inspection warnings, since these properties
 * are read from outside this file.
 */
@Suppress("MemberVisibilityCanBePrivate")
object Localization : LocalizationMessagesContainer {
    /**
     * These eight use the localizeInLocaleO family, unlike the localize and localizeInServer
     * families used below, and take no arguments.
     */
    val myName by localizeInLocaleO("youtrack.single_user_field_type.my")
    val meName by localizeInLocaleO("youtrack.single_user_field_type.me")
    val released by localizeInLocaleO("youtrack.version.released")
    val archived by localizeInLocaleO("youtrack.version.archived")
    val version by localizeInLocaleO("youtrack.version.description")
    val state by localizeInLocaleO("youtrack.groups.state.description")
    val resolved by localizeInLocaleO("youtrack.states.resolved")
    val unresolved by localizeInLocaleO("youtrack.states.unresolved")
    
    /**
     * Plain keys, not translated text: dateTimeName is reused as the key of dateToDateTime below,
     * so it must stay declared above that delegate, because object properties initialise in
     * declaration order.
     */
    val dateTimeName = "DateTimeFieldType.name"
    val wrongFormat = "DateTimeValueRenderer.wrong_format"

    /**
     * The date-to-date-time converter label reuses the date-time field type's name key rather than
     * a converter-specific key.
     */
    val dateToDateTime by localize0(dateTimeName)
    val dateTimeToDate by localize0("youtrack.customfieldtype.date")

    val intToFloat by localize0("converters.int_float")
    val floatToIntFloor by localize0("converters.float_int_floor")
    val floatToIntCeil by localize0("converters.float_int_ceil")
    val floatToIntRound by localize0("converters.float_int_round")

    val buildSingleToMulti by localize0("converters.build_1_build_n")
    val buildMultiToSingle by localize0("converters.build_n_build_1")

    val enumSingleToMulti by localize0("converters.enum_1_enum_n")
    val enumMultiToSingle by localize0("converters.enum_n_enum_1")

    val ownedSingleToMulti by localize0("converters.ownedField_1_ownedField_n")
    val ownedMultiToSingle by localize0("converters.ownedField_n_ownedField_1")

    val versionSingleToMulti by localize0("converters.version_1_version_n")
    val versionMultiToSingle by localize0("converters.version_n_version_1")

    /**
     * Only a single-to-multi label exists for groups; no group multi-to-single label is declared.
     */
    val groupSingleToMulti by localize0("converters.group_1_group_n")

    val userSingleToMulti by localize0("converters.user_1_user_n")
    val userMultiToSingle by localize0("converters.user_n_user_1")

    /**
     * Raw key kept as a property so slowRequestError can reference it; the key carries one
     * placeholder, {0}, which slowRequestError's localize1 supplies.
     */
    val slowRequestErrorId = "GroupFieldValue.Search_request_commented_by_{0}_was_not_processed_because_it_might_cause_significant_system_slow-down_please_refine_the_query"

    val floatDescription by localizeInServer0("FloatFieldType.float_value")

    val intDescription by localizeInServer0("IntegerFieldType.integer_value")

    val stringDescription by localizeInServer0("StringFieldType.string_value")

    val groupDescription by localizeInServer0("GroupFieldValue.user_group")

    /**
     * noUserDescription and unvotedDescription both come from EmptyUserFieldValue keys, so the two
     * empty-user texts are kept apart by key, not by field type.
     */
    val noUserDescription by localizeInServer0("EmptyUserFieldValue.No_User")
    /**
     * Both take one argument for the {0} in the key: for example, itsMe with a user name yields
     * the "It's me" text built around that name.
     */
    val itsMe by localizeInServer1("MyFieldValue.It_s_me_{0}")
    val meDisplayName by localizeInServer1("MyFieldValue.{0}_me")

    val unvotedDescription by localizeInServer0("EmptyUserFieldValue.Unvoted")

    val bundleValueSuggestion by localizeInServer2("BundleCustomFieldValueSuggestion.{0}_in_{1}")

    val multiValueDescription by localizeInServer0("BundleCustomFieldValue.value_in_several_bundles")

    val multiUndefinedValueDescription by localizeInServer0("EmptyCustomFieldValue.undefined_value_in_several_projects")
    val undefined by localizeInServer1("EmptyCustomFieldValue.undefined_{0}")
    /**
     * The key names its two placeholders, {field_prototype_name} and {project}, and the delegate
     * takes two arguments to fill them.
     */
    val undefinedInProject by localizeInServer2("EmptyCustomFieldValue.undefined_{field_prototype_name}_in_{project}")

    val userSuggestionDescription by localizeInServer0("jetbrains.youtrack.user_suggestion_description")

    /**
     * Set, Add and Remove are borrowed from other command executors' keys and used here as
     * value-operation labels.
     */
    val setValuePresentation by localize0("ProjectVersionCommandExecutor.Set")
    val addValuePresentation by localize0("VisibilityCommandExecutor.Add")
    val removeValuePresentation by localize0("VisibilityCommandExecutor.Remove")

    /**
     * Two arguments fill {0} and {1}: the field and the value it is set to.
     */
    val setValueCommandDescription by localize2("FloatFieldValue.Set_{0}_to_{1}")
    val clearFieldCommandDescription by localize1("ComplexCommandExecutor.Clear_field_{0}")
    val removeFieldCommandDescription by localize2("ComplexCommandExecutor.Remove_{0}_{1}")
    val starIssueForUsers by localize1("UserCommandExecutor.Star_issue_for_{users}")
    val unstarIssueForUsers by localize1("UserCommandExecutor.Unstar_issue_for_{users}")
    /**
     * Declared with localize2 although the key itself shows no placeholders.
     */
    val noFieldInProject by localize2("ComplexCommandExecutor.no_field_in_project")

    val slowRequestError by localize1(slowRequestErrorId)

    val valueNotAllowed by localize0("DatabaseSingleValueIssueCustomField.value_is_not_allowed")

    val bundleIsRequired by localize0("BundleProjectCustomField.bundle_is_required")
    val cantMoveToBundle by localize0("BundleProjectCustomField.cant_move_field_to_selected_bundle")

    val valueTooBig by localize1("SimpleIssueCustomField.too_big_value_for_type")
    val incompatibleValue by localize1("SimpleIssueCustomField.incompatible_value_format_for_type")

    val noPermissionToUpdateVisibility by localize0("VisibilityCommandExecutor.You_don_t_have_the_permissions_to_update_visibility_settings_for_this_issue")
        
    val cantReplaceBundleElement by localize0("BundleElementReplacerResource.cant_replace_element")

    val noFieldValueForId by localize1("DatabaseMultiValueIssueCustomField.can_not_find_issue_custom_field_value_with_id")

    val unrecognizedBundleElementType by localize1("BundleElement.unrecognized_value_type")

    /**
     * The only three-argument message in this object.
     */
    val conditionalFieldNotVisible by localize3("ConditionalField.field_cant_have_value")

    val quickFixAdd by localize0("AddValueToBundleCommandQuickFixProvider.Add")
    val quickFixAddDescription by localize2("AddValueToBundleCommandQuickFixProvider.Add_value_{0}_to_field_{1}")

    val cantConvert by localize2("CustomFieldConverter.Can_t_convert_from_{0}_using_{1}_converter")

    val noConverterForId by localize1("FieldType.no_converter_for_id")

    // System fields.
    val noAssignee = "youtrack.supplied_field.no_assignee"
    val assigneeName = "youtrack.supplied_field.assignee.name"
    val assigneeAliases = "youtrack.supplied_field.assignee.aliases"

    val noDueDate = "youtrack.supplied_field.no_due_date"
    val dueDateName = "youtrack.supplied_field.due_date.name"

    val noSubsystem = "youtrack.supplied_field.no_subsystem"
    val subsystemName = "youtrack.supplied_field.subsystem.name"
    val subsystemAliases = "youtrack.supplied_field.subsystem.aliases"

    val noFixedInBuild = "youtrack.supplied_field.no_fixed_in_build"
    val fixedInBuildName = "youtrack.supplied_field.fixed_in_build.name"
    val fixedInBuildAliases = "youtrack.supplied_field.fixed_in_build.aliases"
    val fixedInBuildBundleName = "youtrack.builds.bundle_name"

    val noAffectedVersion = "youtrack.supplied_field.no_affected_versions"
    val affectedVersionsName = "youtrack.supplied_field.affected_versions.name"
    val affectedVersionsAliases = "youtrack.supplied_field.affected_versions.aliases"
    val affectedVersionsBundleName = "youtrack.vesions.bundle_name"

    val noFixVersions = "youtrack.supplied_field.no_fix_versions"
    val fixVersionsName = "youtrack.supplied_field.fix_versions.name"
    val fixVersionsAliases = "youtrack.supplied_field.fix_versions.aliases"
    /**
     * Holds the same key as affectedVersionsBundleName, so both version fields resolve to one
     * bundle name text.
     */
    val fixVersionsBundleName = "youtrack.vesions.bundle_name"


    /**
     * Priority and type have no aliases key, unlike assignee, subsystem, build and version fields.
     */
    val noPriority = "youtrack.supplied_field.no_priority"
    val priorityName = "youtrack.supplied_field.priority.name"
    val priorityBundleName = "youtrack.priorities.bundle_name"

    val noType = "youtrack.supplied_field.no_type"
    val typeName = "youtrack.supplied_field.type.name"
    val typeBundleName = "youtrack.types.bundle_name"

    /**
     * The label and description of the strict-suggestion feature flag. The flag applies a
     * permission-based filter to user suggestions, and its description warns about performance on
     * large installations.
     */
    val strictSuggestFilterFeatureFlagDescription by localize0("StarSuggestFilterFeatureFlag.Apply_a_permission-based_filter_to_user_suggestions_in_commands_and_search_May_affect_performance_on_installations_with_more_than_10_000_users")
    val strictSuggestionFeatureFlagDisplayName by localize0("StarSuggestFilterFeatureFlag.Strict_Suggestions")
}
