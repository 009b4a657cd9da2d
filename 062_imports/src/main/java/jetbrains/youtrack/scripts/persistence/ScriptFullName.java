package jetbrains.youtrack.scripts.persistence;

/**
 * Names a stored script by its package (a path such as "jetbrains/youtrack/imports/jira") and its
 * name in that package; the full name is "package/name".
 */
public final class ScriptFullName {
  private final String packageName;
  private final String name;

  public ScriptFullName(String packageName, String name) {
    this.packageName = packageName;
    this.name = name;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScriptFullName)) {
      return false;
    }
    ScriptFullName that = (ScriptFullName) o;
    return packageName.equals(that.packageName) && name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return 31 * packageName.hashCode() + name.hashCode();
  }

  @Override
  public String toString() {
    return packageName + "/" + name;
  }
}
