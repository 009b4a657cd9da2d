// Stand-in for the MPS gtext runtime (jetbrains.mps.gtext.runtime), written from the project's callers.
package jetbrains.mps.gtext.runtime;

/**
 * A text output that generated text is appended to (the webr template builder context is one).
 */
public interface TBaseBuilderContext {
  TBaseBuilderContext append(String text);
}
