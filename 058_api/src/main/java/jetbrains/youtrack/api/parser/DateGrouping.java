/*
 * Turns a millisecond timestamp into a field value for the period that holds it.
 */
package jetbrains.youtrack.api.parser;

public interface DateGrouping {
  IFieldValue period(Long timeInMillis);
}
