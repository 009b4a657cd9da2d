package jetbrains.youtrack.integration.build;

import jetbrains.youtrack.integration.vcs.VcsServerImpl;

/**
 * The base of the build servers: integrated servers whose processors read builds and the changes
 * in them. Builds of the tracker's build fields link to the server that made them.
 */
public abstract class BuildServerImpl extends VcsServerImpl {
  private static String __ENTITY_TYPE__ = "BuildServer";
}
