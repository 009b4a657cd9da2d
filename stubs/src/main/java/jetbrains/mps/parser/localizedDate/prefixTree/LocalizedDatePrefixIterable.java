/*
 * Stand-in for the MPS parser runtime (localized date prefix trees), written from the project's
 * callers.
 */
package jetbrains.mps.parser.localizedDate.prefixTree;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.DatePattern;
import jetbrains.mps.parser.runtime.prefixTree.DatePrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A date literal reader whose pattern names come from the application's messages: a pattern is
 * presented as the default-locale message keyed by the pattern's key ("year-month-day", ...).
 */
public abstract class LocalizedDatePrefixIterable<T> extends DatePrefixIterable<T> {
  public LocalizedDatePrefixIterable() {
  }

  @Override
  protected String getFormatPresentation(DatePattern pattern) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(pattern.getKey());
  }
}
