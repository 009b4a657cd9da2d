// Stand-in for the webr web framework's wiki markup runtime, written from the project's callers.
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

/**
 * Turns a piece of wiki markup into HTML.
 */
public interface IWikiProcessor {
  /**
   * The HTML of the markup; errors of the markup are written as text, not thrown.
   */
  String processSafe();

  /**
   * Writes the HTML of the markup into the builder.
   */
  void processSafe(TBaseBuilderContext builderContext);
}
