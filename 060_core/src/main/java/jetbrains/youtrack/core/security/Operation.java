/*
 * Lists the kinds of operation, each with an explicit number equal to its declaration position, 0
 * through 17.
 */
package jetbrains.youtrack.core.security;

public enum Operation {
  ADMIN(0),
  READ(1),
  READ_NOT_OWN(2),
  PRIVATE_READ(3),
  CREATE(4),
  UPDATE(5),
  UPDATE_NOT_OWN(6),
  PRIVATE_UPDATE(7),
  SHARE(8),
  LINK(9),
  DELETE(10),
  DELETE_NOT_OWN(11),
  UPDATE_ATTACHMENT(12),
  DELETE_ATTACHMENT(13),
  VIEW_WATCHERS(14),
  UPDATE_WATCHES(15),
  VIEW_VOTERS(16),
  READ_HIDDEN(17);

  private final int ordinal;

  Operation(int ordinal) {
    this.ordinal = ordinal;
  }

  /**
   * UPDATE_NOT_OWN, PRIVATE_UPDATE and DELETE_NOT_OWN are not counted as edits.
   */
  public boolean isEditOperation() {
    return this == CREATE || this == DELETE || this == UPDATE;
  }

  public int getOrdinal() {
    return ordinal;
  }
}
