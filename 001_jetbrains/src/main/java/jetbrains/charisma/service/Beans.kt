package jetbrains.charisma.service

import jetbrains.charisma.plugin.XdRelevantUserService
import jetbrains.charisma.plugins.CustomFieldEditorManager
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.service.MarkupRenderFactory

/**
 * Each accessor looks the bean up by name on every call, with no caching here. The string must
 * match the registered bean name exactly, and a bean of another type makes the cast throw
 * ClassCastException.
 */
fun getUserService(): UserService {
    return ServiceLocator.getBean("userService") as UserService
}

fun getUserGroupService(): UserGroupService {
    return ServiceLocator.getBean("userGroupService") as UserGroupService
}

fun getWatchFolderService(): WatchFolderService {
    return ServiceLocator.getBean("watchFolderService") as WatchFolderService
}

fun getUserFilterService(): XdUserFilterService {
    return ServiceLocator.getBean("userFilterService") as XdUserFilterService
}

fun getUserProfileService(): UserProfileService {
    return ServiceLocator.getBean("userProfileService") as UserProfileService
}

fun getUserFields(): UserFields {
    return ServiceLocator.getBean("userFields") as UserFields
}

fun getRelevantUserService(): XdRelevantUserService {
    return ServiceLocator.getBean("relevantUserService") as XdRelevantUserService
}

/**
 * These accessors all return SuppliedField, so swapping two bean names still compiles and casts
 * cleanly but returns the wrong field.
 */
fun getIssueType(): SuppliedField {
    return ServiceLocator.getBean("issueType") as SuppliedField
}

fun getIssuePriority(): SuppliedField {
    return ServiceLocator.getBean("issuePriority") as SuppliedField
}

fun getIssueState(): SuppliedField {
    return ServiceLocator.getBean("issueState") as SuppliedField
}

fun getIssueSubsystem(): SuppliedField {
    return ServiceLocator.getBean("issueSubsystem") as SuppliedField
}

fun getIssueFixBuild(): SuppliedField {
    return ServiceLocator.getBean("issueFixBuild") as SuppliedField
}

fun getIssueAssignee(): SuppliedField {
    return ServiceLocator.getBean("issueAssignee") as SuppliedField
}

fun getIssueAffectedVersions(): SuppliedField {
    return ServiceLocator.getBean("issueAffectedVersions") as SuppliedField
}

fun getIssueFixVersions(): SuppliedField {
    return ServiceLocator.getBean("issueFixVersions") as SuppliedField
}

fun getIssueDueDate(): SuppliedField {
    return ServiceLocator.getBean("issueDueDate") as SuppliedField
}

/**
 * The bean name has a prefix the function name lacks, so keep the string in step with the
 * registration, not with the function name.
 */
fun getLocationService(): YoutrackLocationService {
    return ServiceLocator.getBean("youtrackLocationService") as YoutrackLocationService
}

fun getMarkupRenderFactory(): MarkupRenderFactory {
    return ServiceLocator.getBean("markupRenderFactory") as MarkupRenderFactory
}

fun getCustomFieldEditorManager(): CustomFieldEditorManager {
    return ServiceLocator.getBean("customFieldEditorManager") as CustomFieldEditorManager
}

fun getDraftService(): DraftService {
    return ServiceLocator.getBean("draftService") as DraftService
}
