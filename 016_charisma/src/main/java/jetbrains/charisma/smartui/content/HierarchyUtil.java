package jetbrains.charisma.smartui.content;

/**
 * Styles of issues shown as a tree of subtasks.
 */
public class HierarchyUtil {
  /**
   * The deepest level that gets its own indent; deeper issues are indented as this one.
   */
  public static final int MAX_LEVEL = 10;

  private HierarchyUtil() {
  }

  /**
   * The style class that indents an issue at the level (0 for top issues): "issue-level-N", or ""
   * for top issues and issues not shown in a tree (null).
   */
  public static String getLevelStyle(Integer level) {
    if (level == null || level <= 0) {
      return "";
    }
    return "issue-level-" + Math.min(level, MAX_LEVEL);
  }
}
