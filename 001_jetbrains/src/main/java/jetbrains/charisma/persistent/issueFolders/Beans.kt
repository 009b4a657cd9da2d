/*
 * Fetch the issue-folders resource and the star service by bean name from ServiceLocator on each
 * property read.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.springframework.configuration.runtime.ServiceLocator

val issuesFoldersResource get() = ServiceLocator.getBean("issuesFoldersResource") as IssuesFoldersResource

val starService: XdStarService get() = ServiceLocator.getBean("starService") as XdStarService
