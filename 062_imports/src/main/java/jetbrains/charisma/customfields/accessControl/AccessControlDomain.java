package jetbrains.charisma.customfields.accessControl;

/**
 * The kind of work a thread does, as far as access control cares: IMPORT while an import script
 * writes data on behalf of the import user.
 */
public enum AccessControlDomain {
  IMPORT
}
