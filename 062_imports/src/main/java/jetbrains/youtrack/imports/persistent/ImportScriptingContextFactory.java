package jetbrains.youtrack.imports.persistent;

import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.mozilla.javascript.ClassShutter;

/**
 * Contexts for import scripts (bean "importContextFactory"): they see the classes the import class
 * shutter allows.
 */
public class ImportScriptingContextFactory extends ScriptingContextFactory {
  private final ClassShutter classShutter = new ImportClassShutter();

  protected ClassShutter getClassShutter() {
    return classShutter;
  }
}
