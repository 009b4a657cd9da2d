/*
 * Finds up to ten issues similar to the posted one and returns them asynchronously, so the HTTP
 * thread is not held while the search runs. The request thread reads the issue, text index manager
 * and user, ends its own session, and queues a job on the async UI job processor. The job opens
 * its own transaction, runs the search under a cancelling policy, and resumes the suspended
 * response. A ten-second response timeout sets a flag that the cancelling policy reads. The search
 * then stops, and the client gets a 204 with no body.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.exodus.database.transactional
import java.util.concurrent.TimeUnit

import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueComment
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuesCalculator
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.ReadonlyTransactional

import kotlin.jvm.internal.Ref

import mu.KLogging

import org.glassfish.jersey.server.ContainerRequest

/**
 * <p>Calculate similar issues</p>
 */

@Path("issues/similar")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SimilarIssuesResource : Resource<IssueComment> {
  /**
   * Holds the logger and the fixed response timeout used by findSimilar.
   */
  companion object : KLogging() {
    private const val TIMEOUT_SECONDS = 10L
  }

  /**
   * Looked up from the service locator on every access rather than stored in a field.
   */
  val jobProcessor: JobProcessor
    get() = ServiceLocator.getBean("asyncUIJobProcessor") as JobProcessor

  @POST
  @ReadonlyTransactional
  public fun findSimilar(@Suspended response: AsyncResponse, entity: Entity, @Context request: ContainerRequest) {
    val issue = (adapt(entity as POJO, Issue::class.java) as Issue)
    // The cast is needed because beginSearch and endSearch are called on the implementation type.
    val tim = textIndexManager as TextIndexManagerImpl
    // Read on the request thread so the queued job can use it for the search and as the temporary
    // principal.
    val user = loggedInUser
    // The request thread's session is flushed and then aborted before the work is queued. The job
    // opens its own transaction and looks the issue up again there with find.
    DnqUtils.getCurrentTransientSession().flush()
    DnqUtils.getCurrentTransientSession().abort()

    response.setTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
    // Shared between the timeout handler on the container side and the query cancelling policy on
    // the job thread.
    val timeout = Ref.BooleanRef().apply { element = false }
    // mark the search as timed out so that the running query gets cancelled
    response.setTimeoutHandler { timeout.element = true }
    val cancellingPolicy = object : QueryCancellingPolicy {
      override fun needToCancel(): Boolean = timeout.element

      override fun doCancel() {
        // The exception is caught by the catch block below, which logs it and resumes with 204.
        throw IllegalStateException("Similar issues search timed out")
      }
    }
    jobProcessor.queue(object : Job() {
      override fun execute() {
        val context: GapContext
        try {
          context = GapContext()
          ContextProvider.setContext(context)
          DnqUtils.getTransientStore().transactional(true) {
            DnqUtils.getCurrentTransientSession().setQueryCancellingPolicy(cancellingPolicy)
            var responseData: Response?
            try {
              // Every beginSearch is paired with the endSearch in the finally block, whether the
              // search succeeds or throws.
              tim.beginSearch()
              val issueEntity = (issue.find() as Issue).entity
              context.singleIssue = issueEntity
              val iterable = SimilarIssuesCalculator.findSimilar(issueEntity, user, true)
              // entities are converted lazily, so only the first ten get turned into issues
              val list: List<Issue> = object : Iterable<Issue> {
                override fun iterator(): Iterator<Issue> = object : Iterator<Issue> {
                  private val itr = iterable.iterator()

                  override fun next(): Issue = itr.next().asIssue

                  override fun hasNext(): Boolean = itr.hasNext()
                }
              }.take(10)
              responseData = Response.ok(list).type(MediaType.APPLICATION_JSON).build()
            } catch (ee: Throwable) {
              logger.warn(ee, { "Failed to send similar issues" })
              // The client is answered here on any failure, including a timeout cancellation, and
              // responseData stays null so it is not resumed a second time.
              response.resume(Response.status(Response.Status.NO_CONTENT).build())
              responseData = null
            } finally {
              tim.endSearch()
            }

            // The user is set as principal only while the response is resumed. The finally block
            // removes it even if resume throws.
            principalManager.setTemporaryServerPrincipal(user)
            try {
              return@transactional responseData?.let { response.resume(it) }
            } finally {
              principalManager.unsetTemporaryServerPrincipal()
            }

          }
        } finally {
          // Runs even when the transaction or resume throws, so the context never stays set on the
          // job processor thread.
          ContextProvider.unsetContext()
        }
      }
    })
  }
}
