/*
 * Jersey request filter that scopes a StatefulWebrContext to a single request. It sets the context
 * in filter and registers a matching unset with the request's CloseableService.
 */
package jetbrains.charisma.rest;

import java.io.Closeable;
import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;

import jetbrains.charisma.context.ContextProvider;
import jetbrains.charisma.context.StatefulWebrContext;

import org.glassfish.jersey.server.CloseableService;

/**
 * Puts StatefulWebrContext into ContextProvider for the request and unsets it when the request is closed.
 */
@PreMatching
public class StatefulWebrContextFilter implements ContainerRequestFilter {
  private final CloseableService closeableService;

  public StatefulWebrContextFilter(@Context CloseableService closeableService) {
    this.closeableService = closeableService;
  }

  /**
   * PreMatching makes this run before resource matching, so the context is already set for
   * whichever resource and filters handle the request.
   */
  @Override
  public void filter(ContainerRequestContext context) throws IOException {
    ContextProvider.setContext(new StatefulWebrContext());
    // The unset is handed to CloseableService, which Jersey closes when the request ends, so the
    // context stays set while the response is produced. Without this registration nothing in this
    // filter would clear it.
    closeableService.add(new Closeable() {
      @Override
      public void close() throws IOException {
        ContextProvider.unsetContext();
      }
    });
  }
}
