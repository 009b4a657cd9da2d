/*
 * Top-level read-only properties that give code outside Spring typed access to named service beans
 * and supplied issue fields. Each property has only a custom getter, so every read calls
 * ServiceLocator.getBean with a fixed bean name and casts the result. Nothing here is cached, so
 * each read repeats the lookup. These properties should be read only once the locator can resolve
 * the beans.
 */
package jetbrains.charisma.service

import jetbrains.charisma.plugin.XdRelevantUserService
import jetbrains.charisma.plugins.CustomFieldEditorManager
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.service.MarkupRenderFactory

/**
 * The cast is unsafe, so a null or differently typed bean throws at the read site instead of
 * yielding null.
 */
val userService: UserService get() {
    return ServiceLocator.getBean("userService") as UserService
}

val userGroupService: UserGroupService get() {
    return ServiceLocator.getBean("userGroupService") as UserGroupService
}

val watchFolderService: WatchFolderService get() {
    return ServiceLocator.getBean("watchFolderService") as WatchFolderService
}

val userFilterService: XdUserFilterService get() {
    return ServiceLocator.getBean("userFilterService") as XdUserFilterService
}

val userProfileService: UserProfileService get() {
    return ServiceLocator.getBean("userProfileService") as UserProfileService
}

val userFields: UserFields get() {
    return ServiceLocator.getBean("userFields") as UserFields
}

val relevantUserService: XdRelevantUserService get() {
    return ServiceLocator.getBean("relevantUserService") as XdRelevantUserService
}

/**
 * The nine SuppliedField properties from here to issueDueDate share one type and differ only in
 * the bean name they look up. Swapping a name would still compile and would silently return the
 * wrong field.
 */
val issueType: SuppliedField get() {
    return ServiceLocator.getBean("issueType") as SuppliedField
}

val issuePriority: SuppliedField get() {
    return ServiceLocator.getBean("issuePriority") as SuppliedField
}

val issueState: SuppliedField get() {
    return ServiceLocator.getBean("issueState") as SuppliedField
}

val issueSubsystem: SuppliedField get() {
    return ServiceLocator.getBean("issueSubsystem") as SuppliedField
}

val issueFixBuild: SuppliedField get() {
    return ServiceLocator.getBean("issueFixBuild") as SuppliedField
}

val issueAssignee: SuppliedField get() {
    return ServiceLocator.getBean("issueAssignee") as SuppliedField
}

val issueAffectedVersions: SuppliedField get() {
    return ServiceLocator.getBean("issueAffectedVersions") as SuppliedField
}

val issueFixVersions: SuppliedField get() {
    return ServiceLocator.getBean("issueFixVersions") as SuppliedField
}

val issueDueDate: SuppliedField get() {
    return ServiceLocator.getBean("issueDueDate") as SuppliedField
}

/**
 * The bean name differs from the property name here, so a search by property name will not find
 * this bean.
 */
val locationService: YoutrackLocationService get() {
    return ServiceLocator.getBean("youtrackLocationService") as YoutrackLocationService
}

val markupRenderFactory: MarkupRenderFactory get() {
    return ServiceLocator.getBean("markupRenderFactory") as MarkupRenderFactory
}

val customFieldEditorManager: CustomFieldEditorManager get() {
    return ServiceLocator.getBean("customFieldEditorManager") as CustomFieldEditorManager
}

val draftService: DraftService get() {
    return ServiceLocator.getBean("draftService") as DraftService
}
