/*
 * Builds allow-lists of package names and class names by adding import-specific entries to the
 * workflow lists; both are filled once in a static initializer and exposed through the getter
 * overrides.
 */
package jetbrains.youtrack.imports.persistent;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.workflow.model.WorkflowClassShutter;

import org.mozilla.javascript.EcmaError;

public class ImportClassShutter extends WorkflowClassShutter {
  private static final Set<String> ALLOWED_PACKAGES = new HashSet<String>();
  private static final Set<String> ALLOWED_CLASSES = new HashSet<String>();

  static {
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.imports.sandbox");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.charisma.persistence.customfields.meta");
    // The import API (findOrCreate of users and projects) and the entities it takes and gives.
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.imports.api");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.persistent");
    // Merges in the parent's packages by asking a fresh WorkflowClassShutter for them; any
    // duplicates collapse in the HashSet.
    SetSequence.fromSet(ALLOWED_PACKAGES).addSequence(SetSequence.fromSet(new WorkflowClassShutter().getAllowedPackages()));

    // Single classes are listed by fully qualified name, so they are allowed without opening their
    // whole packages.
    SetSequence.fromSet(ALLOWED_CLASSES).addElement(EcmaError.class.getName());
    SetSequence.fromSet(ALLOWED_CLASSES).addElement(ImportContext.class.getName());
    SetSequence.fromSet(ALLOWED_CLASSES).addElement("jetbrains.youtrack.jira.oldImport.JiraUserDataFactory");
    SetSequence.fromSet(ALLOWED_CLASSES).addSequence(SetSequence.fromSet(new WorkflowClassShutter().getAllowedClasses()));
  }

  public Set<String> getAllowedPackages() {
    // Returns the shared static set itself, so any change a caller makes affects every instance.
    return ALLOWED_PACKAGES;
  }

  public Set<String> getAllowedClasses() {
    return ALLOWED_CLASSES;
  }
}
