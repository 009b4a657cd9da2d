/*
 * Client for the review server's JSON RPC endpoints, built once per server URL with Jackson
 * mapping, clamped timeouts and an SSL context made from the given key. Each call fills a
 * parameter map, someResource serializes it into a JSON object sent URL-encoded as the params
 * query parameter and adds authorization and user-agent headers, and getResult unwraps the
 * response envelope, throwing on an error. getChanges, getProjects, getProject and getCommit go
 * through the "/~rpc" prefix, while test reads the version endpoint directly and stores the server
 * version.
 */
package jetbrains.youtrack.upsource.rest;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.ring.HubAuthenticationClient;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

import webr.framework.controller.CentralManager;

public class UpsourceRest {

  protected static Log log = LogFactory.getLog(UpsourceRest.class);

  /**
   * Base target for the trimmed server URL; each request path is appended to it.
   */
  private WebTarget wr;
  private String version;

  /**
   * Upper bound in seconds for both timeouts.
   */
  private static final int MAX_TIMEOUT = 5 * 60;

  public UpsourceRest(String serverUrl, int socketTimeOut, int readTimeOut, Entity sslKey) {
    // Timeouts are in seconds: zero, negative or over-bound values fall back to 300, e.g. 0 or 600
    // become 300, while 30 stays 30 and is passed on as 30000 ms.
    if (socketTimeOut <= 0 || socketTimeOut > MAX_TIMEOUT) {
      socketTimeOut = MAX_TIMEOUT;
    }
    if (readTimeOut <= 0 || readTimeOut > MAX_TIMEOUT) {
      readTimeOut = MAX_TIMEOUT;
    }
    Client c = ClientBuilder.newBuilder().register(JacksonObjectMapperProvider.class).register(JacksonFeature.class).
        property(ClientProperties.CONNECT_TIMEOUT, socketTimeOut * 1000).
        property(ClientProperties.READ_TIMEOUT, readTimeOut * 1000).
        sslContext(((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey)).
    build();
    wr = c.target(serverUrl == null ? null : serverUrl.trim());
  }

  /**
   * Asks for at most 100 revisions, sending the caller's hash (empty when null), and pairs the
   * returned changes with the hash from the result.
   */
  public Tuples._2<Iterable<UpsourceChange>, String> getChanges(final String projectId, final String hash, final Iterable<String> substrings) {
    Map<String, Object> params = MapSequence.fromMap(new HashMap<String, Object>());
    MapSequence.fromMap(params).put("projectId", projectId);
    MapSequence.fromMap(params).put("limit", 100);
    MapSequence.fromMap(params).put("hash", ((hash == null ? "" : hash)));
    // Substrings go out as a raw JSON array, e.g. a and b give ["a","b"]; the leading "[" keeps
    // someResource from quoting it again.
    if (Sequence.fromIterable(substrings).isNotEmpty()) {
      MapSequence.fromMap(params).put("messageSubstring", "[" + IterableUtils.join(Sequence.fromIterable(substrings).select(new ISelector<String, String>() {
        public String select(String it) {
          return "\"" + it + "\"";
        }
      }), ",") + "]");
    }
    Invocation.Builder restResource = restResource("/getRevisionsListUpdate", params);
    UpsourceResult result = getResult(restResource);

    return MultiTuple.<Iterable<UpsourceChange>,String>from(result.changes, result.hash);
  }

  public Iterable<UpsourceProject> getProjects() {
    Invocation.Builder restResource = restResource("/getAllProjects", null);
    return getResult(restResource).projects;
  }

  /**
   * Fetches the full project list and picks the first whose id matches ignoring case.
   */
  public UpsourceProject getProject(final String projectId) {
    return Sequence.fromIterable(getProjects()).findFirst(new IWhereFilter<UpsourceProject>() {
      public boolean accept(UpsourceProject it) {
        return it.projectId.equalsIgnoreCase(projectId);
      }
    });
  }

  /**
   * Any failure of the request or decoding is rethrown as LocalizedLogicException.
   */
  public <T> T get(Invocation.Builder builder, Class<T> c) {
    try {
      return builder.get(c);
    } catch (Exception e) {
      throw new LocalizedLogicException(e);
    }
  }

  public <T> UpsourceResult getResult(Invocation.Builder target) {
    UpsourceResponse response = target.get(UpsourceResponse.class);
    // An error takes precedence over a result; a response with neither is rejected as malformed.
    if (response.error != null) throw new UpsourceException(response.error);
    if (response.result == null) throw new RuntimeException("Unexpected response format: neither result no error provided");
    return response.result;
  }

  private Invocation.Builder restResource(String path, Map<String, Object> params) {
    path = "/~rpc" + path;
    return someResource(path, params);
  }

  private Invocation.Builder someResource(String path, Map<String, Object> params) throws LocalizedLogicException {
    try {
      String paramsString = IterableUtils.join(MapSequence.fromMap(params).select(new ISelector<IMapping<String, Object>, String>() {
        public String select(IMapping<String, Object> it) {
          // Strings are quoted unless they start with "[", so prebuilt arrays pass through raw,
          // and numbers stay bare, giving e.g. "projectId":"p","limit":100.
          String quotes = it.value() instanceof String && !((String) it.value()).startsWith("[") ? "\"" : "";
          return "\"" + it.key() + "\":" + quotes + it.value() + quotes;
        }
      }), ",");

      WebTarget _wr = wr.path(path);
      if ((paramsString != null && paramsString.length() > 0)) {
        // URLEncoder encodes spaces as "+", which is replaced by "%20"; the pairs come from a
        // HashMap, so their order in the object is not fixed.
        _wr = _wr.queryParam("params", new Object[]{URLEncoder.encode("{" + paramsString + "}", "UTF-8").replace("+", "%20")});
      }
      if (log.isDebugEnabled()) {
        log.debug("Upsource REST client. Calling " + _wr);
      }
      // Each request carries an authorization header from the hub service login and a user-agent
      // naming the application, its version and build, and the configured base URL.
      return _wr.request().
          header("Authorization", AccessToken.encodeHeader(((HubAuthenticationClient) ServiceLocator.getBean("hubAuthenticationClient")).loginAsHubService())).
          header("user-agent", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + "/" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion() + " (build #" + ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild() + "). Base URL: " + PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null));
    } catch (Exception e) {
      throw new LocalizedLogicException(e);
    }
  }

  /**
   * Sends a single project and revision to findCommits and returns the change of the first nested
   * commit, or null when either list level is empty.
   */
  public UpsourceChange getCommit(final String projectId, final String hash) {
    Map<String, Object> params = MapSequence.fromMap(new HashMap<String, Object>());
    MapSequence.fromMap(params).put("commits", "[{\"projectId\":\"" + projectId + "\",\"revisionId\":\"" + hash + "\"}]");
    try {
      Invocation.Builder restResource = restResource("/findCommits", params);
      UpsourceResult result = getResult(restResource);
      return (ListSequence.fromList(result.commits).isNotEmpty() && ListSequence.fromList(ListSequence.fromList(result.commits).first().commits).isNotEmpty() ?
        ListSequence.fromList(ListSequence.fromList(result.commits).first().commits).first().change
       : null);
    } catch (Exception e) {
      // Any failure, including a server error, is logged and turned into null instead of being
      // thrown.
      if (log.isErrorEnabled()) {
        log.error("Exception when getting an Upsource commit " + hash + " in project " + projectId, e);
      }
      return null;
    }
  }

  public void test() {
    // The version endpoint sits outside "/~rpc" and answers with a bare version object, not the
    // response envelope.
    Invocation.Builder restResource = someResource("/~version", null);
    UpsourceVersion upsourceVersion = restResource.get(UpsourceVersion.class);
    version = upsourceVersion.server;
  }

}
