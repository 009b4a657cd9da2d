package jetbrains.charisma;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tracker's pages and the resources they look up, as the bundle jar serves them to the root
 * user (no licence: what lies behind the licence check is not reached here).
 */
public class TrackerPagesIT {
  private static Path home;
  private static Process running;
  private static String root;
  private static String session;

  @BeforeClass
  public static void startAndLogIn() throws Exception {
    home = Files.createTempDirectory("tracker-pages");
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    root = "http://127.0.0.1:" + port;
    Process configure = jar("configure", "--listen-port=" + port, "--data-dir=" + home.resolve("data"),
        "-J-Ddisable.configuration.wizard.on.clean.install=true").start();
    assertTrue(configure.waitFor(300, TimeUnit.SECONDS));
    running = jar("--no-browser").start();
    long deadline = System.currentTimeMillis() + 180_000;
    while (true) {
      try {
        HttpURLConnection login = open("/rest/user/login?login=root&password=root");
        login.setRequestMethod("POST");
        if (login.getResponseCode() == 200) {
          session = login.getHeaderField("Set-Cookie").split(";")[0];
          break;
        }
      } catch (IOException notYet) {
        // the service is still starting
      }
      if (System.currentTimeMillis() > deadline) throw new AssertionError("the tracker did not start");
      Thread.sleep(500);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    if (running != null) {
      jar("stop").start().waitFor(120, TimeUnit.SECONDS);
      running.destroyForcibly();
    }
  }

  @Test
  public void issueListRendersWithAttachActionsAndCommandDialog() throws Exception {
    String page = page("/issues");
    assertTrue(page, page.contains("class=\"attach-actions\""));
    assertTrue(page, page.contains("class=\"command-dialog\""));
    // no issue is stored: the list is empty, and the new-issue pane waits to be shown
    assertTrue(page, page.contains("class=\"issues-content__empty\""));
  }

  @Test
  public void searchAndTagPagesRenderTheIssueList() throws Exception {
    for (String path : new String[]{"/search", "/tag"}) {
      String page = page(path);
      assertTrue(page, page.contains("class=\"issue-list\""));
      assertTrue(page, page.contains("class=\"command-dialog\""));
    }
  }

  @Test
  public void pagesSendWhoIsNotLoggedInToTheLoginPage() throws Exception {
    HttpURLConnection issues = open("/issues");
    assertEquals(302, issues.getResponseCode());
    assertTrue(issues.getHeaderField("Location"), issues.getHeaderField("Location").endsWith("/login"));
    HttpURLConnection login = open("/login");
    assertEquals(200, login.getResponseCode());
    assertTrue(read(login.getInputStream()).contains("<form id=\"login-form\""));
  }

  @Test
  public void oldRestServesProjectVersionsAndSubsystems() throws Exception {
    for (String list : new String[]{"version", "subsystem"}) {
      HttpURLConnection c = open("/rest/admin/project/NOPROJECT/" + list);
      c.setRequestProperty("Cookie", session);
      assertEquals(404, c.getResponseCode());
      // the resource itself answers: the project is unknown
      assertTrue(list, read(c.getErrorStream()).contains("Project [NOPROJECT] not found."));
    }
  }

  private static String page(String path) throws IOException {
    HttpURLConnection c = open(path);
    c.setRequestProperty("Cookie", session);
    String body = read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
    assertEquals(body, 200, c.getResponseCode());
    return body;
  }

  private static HttpURLConnection open(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  private static ProcessBuilder jar(String... args) {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dproduct.home=" + home, "-jar", System.getProperty("bundle.jar", "target/bundle.jar")));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("run-" + System.nanoTime() + ".log").toFile());
  }

  private static String read(InputStream in) {
    try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
      return s.hasNext() ? s.next() : "";
    }
  }
}
