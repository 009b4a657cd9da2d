// Stand-in for the webr web framework's request URI, written from the project's callers.
package jetbrains.mps.webr.runtime.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The path of a request below the root URI, split into its decoded elements: for
 * "/context/issue/ABC-1" element 0 is "issue" and element 1 is "ABC-1".
 */
public class RequestUri {
  private final List<String> elements;

  public RequestUri(List<String> elements) {
    this.elements = Collections.unmodifiableList(new ArrayList<String>(elements));
  }

  /**
   * The path of the request after its context path and servlet path.
   */
  public static RequestUri fromRequest(HttpServletRequest request) {
    String uri = request.getRequestURI();
    String prefix = request.getContextPath() + (request.getServletPath() == null ? "" : request.getServletPath());
    String path = uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;
    List<String> elements = new ArrayList<String>();
    for (String element : path.split("/")) {
      if (element.length() > 0) {
        try {
          elements.add(URLDecoder.decode(element.replace("+", "%2B"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return new RequestUri(elements);
  }

  /**
   * The element at the index, or "" when the path is shorter.
   */
  public String getElement(int index) {
    return index < elements.size() ? elements.get(index) : "";
  }

  public int getElementCount() {
    return elements.size();
  }

  public List<String> getElements() {
    return elements;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (String element : elements) {
      sb.append('/').append(element);
    }
    return sb.toString();
  }
}
