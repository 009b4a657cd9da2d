// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Thrown while a page is built when the thing it shows does not exist; the page is answered with
 * 404 Not Found.
 */
public class PageNotFoundException extends LogicException {
  public PageNotFoundException(String message) {
    super(message);
  }
}
