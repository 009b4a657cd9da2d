package jetbrains.youtrack.workflow.model;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ClassShutter;

/**
 * Decides which Java classes scripts may reach: a class is visible when it is one of the allowed
 * classes or lies directly in one of the allowed packages. Scripts see the parameters and status
 * of their run and plain strings.
 */
public class WorkflowClassShutter implements ClassShutter {
  private static final Set<String> ALLOWED_PACKAGES = new HashSet<String>();
  private static final Set<String> ALLOWED_CLASSES = new HashSet<String>();

  static {
    ALLOWED_PACKAGES.add("jetbrains.youtrack.scripts.sandbox");
    ALLOWED_CLASSES.add(String.class.getName());
    ALLOWED_CLASSES.add("jetbrains.youtrack.scripts.persistence.EvaluationStatus");
    ALLOWED_CLASSES.add("jetbrains.youtrack.scripts.persistence.SimpleEvalStatus");
  }

  public Set<String> getAllowedPackages() {
    return ALLOWED_PACKAGES;
  }

  public Set<String> getAllowedClasses() {
    return ALLOWED_CLASSES;
  }

  public boolean visibleToScripts(String fullClassName) {
    if (getAllowedClasses().contains(fullClassName)) {
      return true;
    }
    int dot = fullClassName.lastIndexOf('.');
    return dot > 0 && getAllowedPackages().contains(fullClassName.substring(0, dot));
  }
}
