/*
 * Wraps a JAX-RS client aimed at the server's app/rest root, under guestAuth when no login is set
 * and under httpAuth otherwise. Each query builds a locator, fetches JSON through get(), which
 * wraps any failure in LocalizedLogicException, and maps the items into the immutable Project,
 * BuildType, Build and Change holders. Dates are parsed from the server's compact timestamp form
 * into epoch milliseconds. create() reads the settings off a server entity, and test() makes a
 * single request to check that the server answers and accepts the login.
 */
package jetbrains.charisma.teamcity.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * The client of a build server's REST API (JSON over HTTP(S)): its projects and build
 * configurations, the finished builds of a configuration, the changes in a build and its users.
 * With a login the requests authenticate (basic auth); without one they go as guest.
 */
public class TeamcityRest {
  /**
   * Seconds; out-of-range timeouts are clamped to it.
   */
  private static final int MAX_TIMEOUT = 5 * 60;
  /**
   * Builds read per request.
   */
  private static final int BUILDS_PAGE = 100;
  /**
   * Compact timestamp: date digits, a literal T, time digits, then a numeric zone offset such as
   * +0100.
   */
  private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmssZ";

  private final WebTarget api;
  private final ObjectMapper mapper = new ObjectMapper();

  public TeamcityRest(String serverUrl, String login, String password, int socketTimeOut, int readTimeOut, Entity sslKey) {
    // Zero, negative or too-large values become the 300-second maximum: 0 (unset) gives 300, 20
    // stays 20, and 600 becomes 300.
    if (socketTimeOut <= 0 || socketTimeOut > MAX_TIMEOUT) {
      socketTimeOut = MAX_TIMEOUT;
    }
    if (readTimeOut <= 0 || readTimeOut > MAX_TIMEOUT) {
      readTimeOut = MAX_TIMEOUT;
    }
    // Jersey takes the timeouts in milliseconds, so 300 s becomes 300000; the SSL context is built
    // from the server's client key entity.
    ClientBuilder builder = ClientBuilder.newBuilder()
        .property(ClientProperties.CONNECT_TIMEOUT, socketTimeOut * 1000)
        .property(ClientProperties.READ_TIMEOUT, readTimeOut * 1000)
        .sslContext(((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey));
    // A blank or whitespace-only login means guest access, and no basic auth filter is registered.
    boolean guest = login == null || login.trim().length() == 0;
    Client client = builder.build();
    if (!(guest)) {
      // A missing password is sent as an empty one.
      client.register(HttpAuthenticationFeature.basic(login, password == null ? "" : password));
    }
    String base = (serverUrl == null ? "" : serverUrl.trim());
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    this.api = client.target(base).path(guest ? "guestAuth" : "httpAuth").path("app/rest");
  }

  /**
   * The client for the server entity's url, login, password, timeouts and client key.
   */
  public static TeamcityRest create(Entity server) {
    // Unset timeouts come back as null and are passed as 0, which the constructor turns into the
    // 300-second maximum.
    Integer socketTimeOut = (Integer) PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null);
    Integer readTimeOut = (Integer) PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null);
    return new TeamcityRest(
        (String) PrimitiveAssociationSemantics.get(server, "url", String.class, null),
        (String) PrimitiveAssociationSemantics.get(server, "login", String.class, null),
        (String) PrimitiveAssociationSemantics.get(server, "password", String.class, null),
        socketTimeOut == null ? 0 : socketTimeOut,
        readTimeOut == null ? 0 : readTimeOut,
        AssociationSemantics.getToOne(server, "sslKey"));
  }

  /**
   * Fails (LocalizedLogicException) when the server can't be reached or refuses the login.
   */
  public void test() {
    get(api.path("server"));
  }

  public List<Project> getProjects() {
    List<Project> result = new ArrayList<Project>();
    // items() yields nothing when the "project" array is absent, so the result is then an empty
    // list.
    for (JsonNode p : items(get(api.path("projects")), "project")) {
      result.add(new Project(text(p, "id"), text(p, "name")));
    }
    return result;
  }

  /**
   * The build configurations of the project and of its sub projects.
   */
  public List<BuildType> getBuildTypes(String projectId) {
    List<BuildType> result = new ArrayList<BuildType>();
    // The affectedProject locator also matches the build configurations of sub projects.
    JsonNode json = get(api.path("buildTypes").queryParam("locator", "affectedProject:(id:" + projectId + ")"));
    for (JsonNode b : items(json, "buildType")) {
      result.add(new BuildType(text(b, "id"), text(b, "name")));
    }
    return result;
  }

  /**
   * The finished builds of the configuration (of all branches) after the given one, oldest first;
   * at most BUILDS_PAGE of them, so callers read again until none is left.
   */
  public List<Build> getBuilds(String buildTypeId, Long sinceBuildId) {
    // For example, type "Bt1" and build 42 give
    // "buildType:(id:Bt1),state:finished,branch:(default:any),count:100,sinceBuild:(id:42)"; with
    // no build id the sinceBuild part is left out, so the newest 100 are read.
    String locator = "buildType:(id:" + buildTypeId + "),state:finished,branch:(default:any),count:" + BUILDS_PAGE
        + (sinceBuildId == null ? "" : ",sinceBuild:(id:" + sinceBuildId + ")");
    JsonNode json = get(api.path("builds").queryParam("locator", locator)
        .queryParam("fields", "build(id,number,status,branchName,defaultBranch,startDate)"));
    List<Build> result = new ArrayList<Build>();
    for (JsonNode b : items(json, "build")) {
      // Any status other than "SUCCESS" counts as failed, and a build without a defaultBranch
      // field counts as on the default branch.
      result.add(new Build(b.path("id").asLong(), text(b, "number"), "SUCCESS".equals(text(b, "status")),
          text(b, "branchName"), !(b.has("defaultBranch")) || b.path("defaultBranch").asBoolean(), date(text(b, "startDate"))));
    }
    // The server lists the newest first.
    Collections.reverse(result);
    return result;
  }

  public List<Change> getChanges(long buildId) {
    JsonNode json = get(api.path("changes").queryParam("locator", "build:(id:" + buildId + ")")
        .queryParam("fields", "change(id,version,username,date,comment,files(count))"));
    List<Change> result = new ArrayList<Change>();
    for (JsonNode c : items(json, "change")) {
      // The file count is -1 when the server leaves it out.
      result.add(new Change(c.path("id").asLong(), text(c, "version"), text(c, "username"), date(text(c, "date")),
          text(c, "comment"), c.path("files").has("count") ? c.path("files").path("count").asInt() : -1));
    }
    return result;
  }

  /**
   * The change of the given version, or null.
   */
  public Change getChange(String version) {
    JsonNode json = get(api.path("changes").queryParam("locator", "version:" + version)
        .queryParam("fields", "change(id,version,username,date,comment,files(count))"));
    // Only the first matching change is returned; an empty list gives null.
    for (JsonNode c : items(json, "change")) {
      return new Change(c.path("id").asLong(), text(c, "version"), text(c, "username"), date(text(c, "date")),
          text(c, "comment"), c.path("files").has("count") ? c.path("files").path("count").asInt() : -1);
    }
    return null;
  }

  /**
   * The email address of the server's user with the login, or null when the user has none.
   */
  public String getUserEmail(String username) {
    // The username goes straight into the path segment; a user without an email field gives null.
    return text(get(api.path("users").path("username:" + username)), "email");
  }

  private JsonNode get(WebTarget target) {
    try {
      // Non-2xx responses make JAX-RS throw a runtime exception; that exception and JSON read
      // errors both become LocalizedLogicException.
      String body = target.request(MediaType.APPLICATION_JSON_TYPE).get(String.class);
      return mapper.readTree(body);
    } catch (IOException e) {
      throw new LocalizedLogicException(e);
    } catch (RuntimeException e) {
      throw new LocalizedLogicException(e);
    }
  }

  private static Iterable<JsonNode> items(JsonNode json, String name) {
    // path() gives a missing node for an absent field, and iterating over it yields nothing, so
    // the result is then empty.
    JsonNode array = json.path(name);
    List<JsonNode> result = new ArrayList<JsonNode>();
    for (JsonNode item : array) {
      result.add(item);
    }
    return result;
  }

  private static String text(JsonNode node, String name) {
    JsonNode value = node.get(name);
    // A missing field and a JSON null both give null; numbers and booleans come back as their
    // text.
    return value == null || value.isNull() ? null : value.asText();
  }

  private static Long date(String value) {
    if (value == null) {
      return null;
    }
    try {
      // SimpleDateFormat keeps state while parsing, so a new one is made for each call; text that
      // doesn't parse raises LocalizedLogicException.
      return new SimpleDateFormat(DATE_FORMAT).parse(value).getTime();
    } catch (ParseException e) {
      throw new LocalizedLogicException(e);
    }
  }

  public static class Project {
    public final String id;
    public final String name;

    public Project(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  public static class BuildType {
    public final String id;
    public final String name;

    public BuildType(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  public static class Build {
    public final long id;
    public final String number;
    public final boolean successful;
    public final String branch;
    public final boolean defaultBranch;
    /**
     * Start time in epoch milliseconds, or null when the server gave none.
     */
    public final Long start;

    public Build(long id, String number, boolean successful, String branch, boolean defaultBranch, Long start) {
      this.id = id;
      this.number = number;
      this.successful = successful;
      this.branch = branch;
      this.defaultBranch = defaultBranch;
      this.start = start;
    }
  }

  public static class Change {
    public final long id;
    public final String version;
    public final String username;
    public final Long date;
    public final String comment;
    /**
     * Number of files in the change, or -1 when not reported.
     */
    public final int files;

    public Change(long id, String version, String username, Long date, String comment, int files) {
      this.id = id;
      this.version = version;
      this.username = username;
      this.date = date;
      this.comment = comment;
      this.files = files;
    }
  }
}
