// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Writes a submitted input value back where the template took it from.
 */
public interface ValuePopulator {
  void populate(BoundValue boundValue, ITemplateComponentProvider provider);
}
