package jetbrains.ring.servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** StaticServlet under a context path: static files, the index page with context rewriting, a file-backed index page read again once changed, refused paths. */
public class StaticServletTest {
  private static Server server;
  private static String base;
  private static Path web;

  @BeforeClass
  public static void start() throws Exception {
    web = Files.createTempDirectory("web");
    Files.write(web.resolve("index.html"),
        "<html><!-- ctx --><script src=\"/app.js\"></script><!-- endctx --><a href=\"/keep\">k</a></html>".getBytes(StandardCharsets.UTF_8));
    Files.write(web.resolve("app.js"), "var a = 1;".getBytes(StandardCharsets.UTF_8));
    Files.write(web.resolve("live.html"), "<p>one</p>".getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(web.resolve("WEB-INF"));
    Files.write(web.resolve("WEB-INF/web.xml"), "<web-app/>".getBytes(StandardCharsets.UTF_8));

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(server, "/ctx");
    context.setResourceBase(web.toString());
    ServletHolder holder = context.addServlet(StaticServlet.class, "/");
    holder.setInitParameter(StaticServlet.WELCOME_PAGE_PARAM, "/index.html");
    holder.setInitParameter(StaticServlet.CONTEXT_TAG_PARAM, "ctx");
    holder.setInitParameter(StaticServlet.CACHE_CONTROL_PARAM, "max-age=60");
    context.addServlet(ExperimentalStaticServlet.class, "/live/*").setInitParameter(StaticServlet.WELCOME_PAGE_PARAM, "/live.html");
    server.start();
    base = "http://127.0.0.1:" + connector.getLocalPort() + "/ctx";
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void servesStaticFileWithMimeTypeAndCacheControl() throws Exception {
    HttpURLConnection c = open("/app.js");
    assertEquals(200, c.getResponseCode());
    assertEquals("var a = 1;", body(c));
    assertTrue(c.getContentType(), c.getContentType().contains("javascript"));
    assertEquals("max-age=60", c.getHeaderField("Cache-Control"));
  }

  @Test
  public void pathsWithoutExtensionGetIndexPageWithContextRewrittenOnlyInsideTag() throws Exception {
    for (String path : new String[]{"/", "/issues/ABC-1"}) {
      HttpURLConnection c = open(path);
      assertEquals(200, c.getResponseCode());
      String page = body(c);
      assertTrue(page, page.contains("src=\"/ctx/app.js\""));
      assertTrue(page, page.contains("href=\"/keep\""));
    }
  }

  @Test
  public void fileBackedIndexPageIsServedAnewAfterItChangesOnDisk() throws Exception {
    assertEquals("<p>one</p>", body(open("/live/")));
    Path page = web.resolve("live.html");
    FileTime before = Files.getLastModifiedTime(page);
    Files.write(page, "<p>two</p>".getBytes(StandardCharsets.UTF_8));
    Files.setLastModifiedTime(page, FileTime.fromMillis(before.toMillis() + 2000));
    assertEquals("<p>two</p>", body(open("/live/")));
  }

  @Test
  public void refusesWebInfAndAnswersMissingFiles() throws Exception {
    assertEquals(403, open("/WEB-INF/web.xml").getResponseCode());
    assertEquals(404, open("/missing.css").getResponseCode());
  }

  private static HttpURLConnection open(String path) throws Exception {
    return (HttpURLConnection) new URL(base + path).openConnection();
  }

  private static String body(HttpURLConnection c) throws Exception {
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
