/*
 * A Spring service that hands out visibility option providers; each getProvider call builds a new
 * VisibilityOptionsProviderImpl from the injected team API and query engine.
 */
package jetbrains.charisma.persistent.security

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.security.VisibilityOptionsProviderFactory
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.youtrack.api.ring.RingTeamApi

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service("visibilityOptionsProviderFactory")
@LocalScoped
class VisibilityOptionsProviderFactoryImpl : VisibilityOptionsProviderFactory {
    @Autowired
    lateinit var ringTeamApi: RingTeamApi

    @Autowired
    @Qualifier("queryEngine")
    lateinit var queryEngine: YouTrackTransientQueryEngine

    /**
     * A fresh instance is needed per call because the provider binds its user from currentUser at
     * construction, so a cached one would keep serving the first caller's groups.
     */
    override fun getProvider(): XdVisibilityOptionsProvider {
        return VisibilityOptionsProviderImpl(ringTeamApi, queryEngine)
    }
}
