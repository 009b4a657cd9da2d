// Stand-in for the webr web framework's template runtime, written from the project's callers.
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Gives the component an input value belongs to when the value is populated.
 */
public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
