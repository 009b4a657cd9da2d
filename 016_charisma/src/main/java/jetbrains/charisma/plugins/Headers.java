package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "headers" bean: the headers shown at the top of the pages, in order.
 */
public class Headers {
  private List<Header> headers = new ArrayList<Header>();

  public void setHeaders(List<Header> headers) {
    this.headers = headers;
  }

  public List<Header> getHeaders() {
    return headers;
  }

  /**
   * The contents of the headers that have something to show, one after another.
   */
  public String getContent() {
    StringBuilder result = new StringBuilder();
    for (Header header : headers) {
      String content = header.getContent();
      if (content != null && content.length() > 0) {
        result.append(content);
      }
    }
    return result.toString();
  }
}
