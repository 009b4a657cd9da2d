// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.openSearch.runtime;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

/**
 * An OpenSearch description document (lets a browser add the application's search).
 */
public abstract class OpenSearchTemplate {
  public abstract void renderOpenSearch(TBuilderContext context);

  /**
   * The document as the answer to a request.
   */
  public ResponseAction render() {
    TBuilderContext context = new TBuilderContext();
    renderOpenSearch(context);
    final String document = context.getResult();
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setContentType("application/opensearchdescription+xml;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(document);
        writer.flush();
      }
    };
  }
}
