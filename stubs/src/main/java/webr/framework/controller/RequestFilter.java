/*
 * Stand-in for the webr framework (webr.framework.controller): the filter that makes the request
 * of every servlet of the web application the current one of BaseApplication, so that code run by
 * other servlets (the entity REST API under /api) reads it as the pages do. A request already
 * handled by webr on this thread keeps its state.
 */
package webr.framework.controller;

import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestFilter implements Filter {
  public void init(FilterConfig config) {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    if (BaseApplication.isInsideRequestProcessing() || !(request instanceof HttpServletRequest)) {
      chain.doFilter(request, response);
      return;
    }
    BaseApplication.startRequest((HttpServletRequest) request, (HttpServletResponse) response, null);
    try {
      chain.doFilter(request, response);
    } finally {
      BaseApplication.endRequest();
    }
  }

  public void destroy() {
  }
}
