// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.io.Closeable;
import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.server.CloseableService;
import org.glassfish.jersey.server.ContainerRequest;

/**
 * Runs each REST request in a store session: the session begins before the resource is called
 * and ends when the request is done, committed when the response succeeded and aborted when it is
 * an error (status 400 or more), when the resource threw an exception that no mapper answered (no
 * response was made), or when the request asked for it ({@link #abortSession}). A session the
 * thread already has is left to its owner.
 */
public class TransactionalResourceFilter implements ContainerRequestFilter, ContainerResponseFilter {
  private static final Log log = LogFactory.getLog(TransactionalResourceFilter.class);
  private static final String SESSION_PROPERTY = TransactionalResourceFilter.class.getName() + ".session";
  private static final String ABORT_PROPERTY = TransactionalResourceFilter.class.getName() + ".abort";
  private static final String RESPONDED_PROPERTY = TransactionalResourceFilter.class.getName() + ".responded";

  private final CloseableService closeableService;

  public TransactionalResourceFilter(@Context CloseableService closeableService) {
    this.closeableService = closeableService;
  }

  public void filter(final ContainerRequestContext request) throws IOException {
    if (DnqUtils.getCurrentTransientSession() != null) {
      return;
    }
    TransientEntityStore store = DnqUtils.getTransientStore();
    final TransientStoreSession session = store.beginSession();
    request.setProperty(SESSION_PROPERTY, session);
    closeableService.add(new Closeable() {
      public void close() {
        if (!session.isOpened()) {
          return;
        }
        if (Boolean.TRUE.equals(request.getProperty(ABORT_PROPERTY)) || !Boolean.TRUE.equals(request.getProperty(RESPONDED_PROPERTY))) {
          session.abort();
        } else {
          try {
            session.commit();
          } catch (RuntimeException e) {
            log.error("Cannot commit the session of a REST request", e);
            if (session.isOpened()) {
              session.abort();
            }
            throw e;
          }
        }
      }
    });
  }

  public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
    request.setProperty(RESPONDED_PROPERTY, Boolean.TRUE);
    if (response.getStatus() >= 400) {
      request.setProperty(ABORT_PROPERTY, Boolean.TRUE);
    }
  }

  /**
   * Ends the session of the request now, without saving its changes; the request goes on without
   * a session of its own.
   */
  public static void abortSession(ContainerRequest request) {
    Object session = request.getProperty(SESSION_PROPERTY);
    if (session instanceof TransientStoreSession && ((TransientStoreSession) session).isOpened()) {
      ((TransientStoreSession) session).abort();
    }
    request.removeProperty(SESSION_PROPERTY);
  }
}
