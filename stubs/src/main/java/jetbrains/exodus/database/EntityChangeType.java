// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database;

public enum EntityChangeType {
  ADD, UPDATE, REMOVE
}
