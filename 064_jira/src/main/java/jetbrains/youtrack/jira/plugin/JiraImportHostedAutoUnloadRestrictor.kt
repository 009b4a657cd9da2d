/*
 * Tells the hosted platform whether auto-unload is allowed. It returns true only when no
 * integration-settings entity has canAutoUnload set and the shared settings bean is not
 * configured.
 */
package jetbrains.youtrack.jira.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.imports.persistence.XdImport
import jetbrains.youtrack.jira.persistence.XdJiraIntegrationSettings

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

import org.springframework.stereotype.Service

@Service
class JiraImportHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    /**
     * The && short-circuits, so the bean lookup runs only when the query finds no matching
     * settings.
     */
    override fun canAutoUnload(): Boolean =
            XdJiraIntegrationSettings.query(XdImport::canAutoUnload eq true).isEmpty &&
                    !importSettings.configured

    /**
     * The bean is looked up and wrapped again on every read; the cast throws if the bean is not an
     * Entity.
     */
    private val importSettings: XdJiraIntegrationSettings
        get() = XdJiraIntegrationSettings.wrap(ServiceLocator.getBean("jiraIntegrationSettings") as Entity)
}
