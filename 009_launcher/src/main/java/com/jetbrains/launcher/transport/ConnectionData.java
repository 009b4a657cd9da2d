package com.jetbrains.launcher.transport;

import org.jetbrains.annotations.NotNull;

/**
 * Local port of a running application together with the token that callers must present.
 */
public class ConnectionData {
  private final int myPort;
  @NotNull
  private final String myAuthToken;

  public ConnectionData(int port, @NotNull String authToken) {
    myPort = port;
    myAuthToken = authToken;
  }

  public int getPort() {
    return myPort;
  }

  @NotNull
  public String getAuthToken() {
    return myAuthToken;
  }
}
