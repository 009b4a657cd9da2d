/*
 * Fetches the update feed with a JAX-RS client and narrows it to one channel of one product.
 * getNewerBuild calls getChannel, which calls getProduct, which calls getProducts; each step
 * returns null when nothing matches. getProducts tries the primary update URL only when TLS setup
 * succeeded, and uses the fallback URL otherwise or after a failure. Timeouts must be set before
 * the first request, because the client is built once with them.
 */
package jetbrains.youtrack.maintenance.updates;

import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateRest {

  protected static Log log = LogFactory.getLog(UpdateRest.class);

  private Client client;
  private boolean sslInitialized = false;
  private String myUpdateUrl;
  private String myFallbackUpdateUrl;
  private int mySocketTimeout;
  private int myReadTimeout;
  public UpdateRest() {
  }

  public Products getProducts(Map<String, String> params) throws UnknownHostException {
    // The client is created on first use and then reused; timeouts are given in seconds and
    // converted to milliseconds, so 30 becomes 30000, while zero or a negative value leaves the
    // client default.
    if (client == null) {
      ClientBuilder builder = ClientBuilder.newBuilder();
      builder.register(JacksonObjectMapperProvider.class);
      builder.register(JacksonFeature.class);
      if (getSocketTimeout() > 0) {
        builder.property(ClientProperties.CONNECT_TIMEOUT, getSocketTimeout() * 1000);
      }
      if (getReadTimeout() > 0) {
        builder.property(ClientProperties.READ_TIMEOUT, getReadTimeout() * 1000);
      }
      initSslForClientBuilder(builder);
      client = builder.build();
    }

    if(sslInitialized){
      try {
        return doGet(getUpdateUrl(), params);
      }catch (Throwable e){
        // A failure caused by an unresolvable host is rethrown unwrapped without trying the
        // fallback; any other failure is logged and the fallback URL is tried.
        if(e.getCause() != null && e.getCause() instanceof UnknownHostException){
          throw (UnknownHostException)e.getCause();
        }
        if(log.isWarnEnabled()){
          log.warn("Cannot load new builds from https, falling back to http", e);
        }
      }
    }
    return doGet(getFallbackUpdateUrl(), params);
  }

  private Products doGet(String url, Map<String, String> params) throws UnknownHostException{
    WebTarget target =  client.target(url);
    // Each entry becomes a query parameter, in the map's iteration order.
    if(MapSequence.fromMap(params).isNotEmpty()){
      for(IMapping<String,String> param : MapSequence.fromMap(params)){
        target = target.queryParam(param.key(), param.value());
      }
    }
    return target.request().get(Products.class);
  }

  @Nullable
  public Product getProduct(@NotNull String code, Map<String, String> params) throws UnknownHostException {
    Products products = getProducts(params);
    for (Product product : ListSequence.fromList(products.getProduct())) {
      for (String c : ListSequence.fromList(product.getCode())) {
        if (code.equalsIgnoreCase(c)) {
          return product;
        }
      }
    }
    return null;
  }

  @Nullable
  public Channel getChannel(@NotNull String productCode, @NotNull ChannelStatus channelStatus, Map<String, String> params) throws UnknownHostException {
    Product product = getProduct(productCode, params);
    if (product == null) {
      return null;
    }
    Channel result = null;
    ChannelStatus current = null;
    // Keeps the last channel accepted by matches; a later channel must have a strictly lower
    // status, so ties keep the earliest. With RELEASE requested, the statuses beta, release,
    // release yield the first release channel.
    for (Channel channel : ListSequence.fromList(product.getChannel())) {
      ChannelStatus newStatus = getChannelStatus(channel);
      if (channelStatus.matches(newStatus, current)) {
        current = newStatus;
        result = channel;
      }
    }
    return result;
  }

  @Nullable
  public Channel getNewerBuild(@NotNull String productCode, @NotNull ChannelStatus channelStatus, @NotNull String oldBuild, Map<String, String> params) throws UnknownHostException {
    Channel channel = getChannel(productCode, channelStatus, params);
    if (channel == null) {
      return null;
    }
    Build build = channel.getBuild();
    // The channel is returned only when BuildCompareUtil.isNewer reports its build as newer than
    // oldBuild; otherwise the result is null.
    if (BuildCompareUtil.isNewer(build, oldBuild)) {
      return channel;
    }
    return null;
  }

  private ChannelStatus getChannelStatus(Channel channel) {
    // A null or empty status gives null, which matches rejects; other text is upper-cased, and
    // text naming no constant makes valueOf throw IllegalArgumentException.
    if (isEmpty(channel.getStatus())) {
      return null;
    } else return ChannelStatus.valueOf(channel.getStatus().toUpperCase());
  }

  private void initSslForClientBuilder(ClientBuilder config) {
    try {
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      // default trust managers, so server certificates are verified
      ctx.init(null, null, new SecureRandom());
      config.sslContext(ctx);
      // Set only after the context is installed, so a failed setup sends every request straight to
      // the fallback URL.
      sslInitialized = true;
    } catch (Throwable e) {
      if (log.isWarnEnabled()) {
        log.warn("Cannot initialize ssl for updateChecker", e);
      }
    }
  }

  public String getUpdateUrl() {
    return myUpdateUrl;
  }

  public void setUpdateUrl(String value) {
    myUpdateUrl = value;
  }

  public String getFallbackUpdateUrl() {
    return myFallbackUpdateUrl;
  }

  public void setFallbackUpdateUrl(String value) {
    myFallbackUpdateUrl = value;
  }

  public int getSocketTimeout() {
    return mySocketTimeout;
  }

  public void setSocketTimeout(int value) {
    mySocketTimeout = value;
  }

  public int getReadTimeout() {
    return myReadTimeout;
  }

  public void setReadTimeout(int value) {
    myReadTimeout = value;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
