/*
 * Hands out MarkupRender builders on which options are set before rendering.
 */
package jetbrains.youtrack.api.service;

public interface MarkupRenderFactory {
  MarkupRender createBuilder();
}
