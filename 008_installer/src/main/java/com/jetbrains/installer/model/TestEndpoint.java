/*
 * Describes one connection endpoint to be tested: its id, check state, an optional comment and
 * testing URL, and a listen address, port and SSL context that are kept out of JSON. The full
 * constructor is private, so the three static factories decide which fields go with which state.
 * Only baseUrlBackendAccessState changes after creation, through its setter. It is serialized
 * under the key held in BASE_URL_BACKEND_ACCESS_STATE.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestEndpoint {
  private static final String ID_PROPERTY = "id";
  private static final String STATE_PROPERTY = "state";
  private static final String STATE_COMMENT_PROPERTY = "stateComment";
  private static final String STATE_TESTING_URL_PROPERTY = "stateTestingUrl";
  /**
   * The only JSON key name exposed publicly; the other key names stay private to this class.
   */
  public static final String BASE_URL_BACKEND_ACCESS_STATE = "baseUrlBackendAccessState";

  public enum State {
    invalid,
    impossibleToCheckError,
    impossibleToCheckWarning,
    readyToCheck,
    readyToCheckAndNeedUserAcceptanceOnSuccess,
  }

  public enum BaseUrlBackendAccessState {
    ok,
    fail,
    untrustedCertificate,
  }

  @JsonProperty(ID_PROPERTY)
  private final String id;
  @JsonProperty(STATE_PROPERTY)
  private final State state;
  @JsonProperty(STATE_COMMENT_PROPERTY)
  private final String stateComment;
  @JsonProperty(STATE_TESTING_URL_PROPERTY)
  private final String stateTestingUrl;
  @JsonIgnore
  private final String listenPort;
  @JsonIgnore
  private final String listenAddress;
  @JsonIgnore
  private SSLContext sslContext;
  @JsonProperty(BASE_URL_BACKEND_ACCESS_STATE)
  private BaseUrlBackendAccessState baseUrlBackendAccessState;

  /**
   * Leaves every field null, including state, giving reflective creation such as Jackson's a
   * no-argument constructor.
   */
  @SuppressWarnings("unused")
  public TestEndpoint() {
    this(null, null, null, null, null, null, null);
  }

  private TestEndpoint(
      String id, State state,
      String stateComment, String stateTestingUrl, String listenPort, String listenAddress,
      SSLContext sslContext
  ) {
    this.id = id;
    this.listenAddress = listenAddress;
    this.listenPort = listenPort;
    this.state = state;
    this.stateComment = stateComment;
    this.stateTestingUrl = stateTestingUrl;
    this.sslContext = sslContext;
  }

  /**
   * Only the user-acceptance state requires a comment: readyToCheckAndNeedUserAcceptanceOnSuccess
   * with a null stateComment throws IllegalArgumentException, while readyToCheck with a null
   * comment is accepted. The state argument is not otherwise checked here.
   */
  public static TestEndpoint createValidEndpoint(
      @NotNull String id,
      @NotNull State state,
      @Nullable String stateComment,
      @NotNull String stateTestingUrl,
      @NotNull String listenPort,
      @NotNull String listenAddress,
      @Nullable SSLContext sslContext
  ) {
    if (State.readyToCheckAndNeedUserAcceptanceOnSuccess == state && stateComment == null) {
      throw new IllegalArgumentException(
          String.format("stateComment should has ben set for connection validation state [%s]", state)
      );
    }
    return new TestEndpoint(
        id, state, stateComment, stateTestingUrl, listenPort, listenAddress, sslContext
    );
  }

  /**
   * Produces an endpoint in state invalid that carries only id and comment; testing URL, address,
   * port and SSL context are all null.
   */
  public static TestEndpoint createInvalidEndpoint(
      @NotNull String id,
      @NotNull String stateComment
  ) {
    return new TestEndpoint(id, State.invalid, stateComment, null, null, null, null);
  }

  /**
   * Accepts only the two impossibleToCheck states. Any other, such as readyToCheck, throws
   * IllegalStateException, not IllegalArgumentException.
   */
  public static TestEndpoint createImpossibleToCheckEndpoint(
      @NotNull String id,
      @NotNull State state,
      @NotNull String stateComment
  ) {
    if (state != State.impossibleToCheckError && state != State.impossibleToCheckWarning) {
      throw new IllegalStateException(String.format(
          "This method could be used for creating endpoints in one of the following states: %s, %s",
          State.impossibleToCheckError, State.impossibleToCheckWarning
      ));
    }
    return new TestEndpoint(id, state, stateComment, null, null, null, null);
  }

  public String getId() {
    return id;
  }

  public String getListenAddress() {
    return listenAddress;
  }

  public String getListenPort() {
    return listenPort;
  }

  public String getStateTestingUrl() {
    return stateTestingUrl;
  }

  public State getState() {
    return state;
  }

  public SSLContext getSslContext() {
    return sslContext;
  }

  /**
   * The value stays null until this is called. With no getter, it leaves the object only through
   * its annotated field when serialized.
   */
  @JsonIgnore
  public void setBaseUrlBackendAccessState(BaseUrlBackendAccessState baseUrlBackendAccessState) {
    this.baseUrlBackendAccessState = baseUrlBackendAccessState;
  }
}
