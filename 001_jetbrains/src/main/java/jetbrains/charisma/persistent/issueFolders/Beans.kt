package jetbrains.charisma.persistent.issueFolders

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved by bean name; the cast throws if that bean has another type.
 */
fun getIssuesFoldersResource() = ServiceLocator.getBean("issuesFoldersResource") as IssuesFoldersResource

fun getStarService(): XdStarService = ServiceLocator.getBean("starService") as XdStarService
