/*
 * Receives analytics events posted by the client, which arrive as a JSON collection, and counts
 * them against the current user. For each entry, the category and action are mapped to a feature
 * descriptor, and the user's counter for that descriptor is incremented. The response is always
 * 200 with no body.
 */
package jetbrains.youtrack.maintenance.statisics

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.gaprest.RestInternal

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Path("analytics")
@Produces(MediaType.APPLICATION_JSON)
@Service
@RestInternal
public open class StatisticsResourceKT : Resource<StatisticsEntry> {

    @Autowired
    private lateinit var clientFeaturesDictionary: ClientSideFeaturesDictionary

    @Qualifier("statService")
    @Autowired
    private lateinit var statisticsService: StatisticsService


    @POST
    open fun saveStatistics(entries: Collection<StatisticsEntry>): Response {
        // Anonymous requests are accepted but nothing is counted.
        loggedInUserOrNull?.let {
            entries.forEach {
                val descriptor = clientFeaturesDictionary.getDescriptor(it.category, it.action)
                // Pairs with no known descriptor are skipped silently; the inner `it` here is the
                // descriptor, not the entry.
                descriptor?.let {
                    statisticsService.incForUser(it)
                }
            }

        }
        return Response.status(200).build()
    }
}
