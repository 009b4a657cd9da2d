package jetbrains.charisma.misc;

/**
 * Pages of the user documentation. The documentation root is read from the system property
 * {@value #DOCS_URL_PROPERTY}; each link is a page below it.
 */
public enum DocumentationLink {
  /**
   * The start page of the documentation.
   */
  ROOT("");

  public static final String DOCS_URL_PROPERTY = "charisma.docs.url";
  private static final String DEFAULT_DOCS_URL = "https://docs.example/tracker/";

  private final String page;

  DocumentationLink(String page) {
    this.page = page;
  }

  public String getUrl() {
    String root = System.getProperty(DOCS_URL_PROPERTY, DEFAULT_DOCS_URL);
    return (root.endsWith("/") ? root : root + "/") + page;
  }
}
