/*
 * Prints a Joda period as a localized list of its positive fields, such as years, days and hours,
 * joined by commas and a localized "and" before the last one. The constructor builds a map with
 * one printer per supported duration field. Each of those printers wraps an inner field printer
 * that gets its text from the localizer bean by message key and count. Each print call builds a
 * new composite printer from the period's own field types, so the locale and the set of positive
 * fields decide the separators. Length and count queries add up the per-field results instead.
 */
package jetbrains.mps.internationalization.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DurationFieldType;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.PeriodPrinter;

public class LocalizedPeriodPrinter implements PeriodPrinter {

  private static final String COMMA = ", ";
  /**
   * Insertion order is kept because access order is off, so iteration runs in fillPrinters order
   * from years down to milliseconds. buildPrinter looks printers up by field type here.
   */
  private final Map<DurationFieldType, PeriodPrinter> printers = MapSequence.fromMap(new LinkedHashMap<DurationFieldType, PeriodPrinter>(16, (float) 0.75, false));

  public LocalizedPeriodPrinter() {
    fillPrinters();
  }

  @Override
  public int calculatePrintedLength(final ReadablePeriod period, final Locale locale) {
    int fieldsToPrint = countFieldsToPrint(period, Integer.MAX_VALUE, locale);
    int totalLength = Sequence.fromIterable((Iterable<PeriodPrinter>) this.printers.values()).foldLeft(0, new ILeftCombinator<PeriodPrinter, Integer>() {

      public Integer combine(Integer sum, PeriodPrinter p) {
        return sum + p.calculatePrintedLength(period, locale);
      }
    });
    // With n printed fields, n-2 commas and one "and" separator sit between the texts. For
    // example, three fields add one COMMA of 2 characters plus the padded "and" text.
    switch (fieldsToPrint) {
      case 0:
        return 0;
      case 1:
        return totalLength;
      default:
        return totalLength + this.getAndSeparator(locale).length() + (fieldsToPrint - 2) * COMMA.length();
    }
  }

  @Override
  public int countFieldsToPrint(final ReadablePeriod period, final int stopAt, final Locale locale) {
    // Each field printer yields 1 when its field is positive, so the sum is the number of positive
    // fields. Zero or negative fields add nothing.
    return Sequence.fromIterable((Iterable<PeriodPrinter>) this.printers.values()).foldLeft(0, new ILeftCombinator<PeriodPrinter, Integer>() {

      public Integer combine(Integer sum, PeriodPrinter p) {
        return sum + p.countFieldsToPrint(period, stopAt, locale);
      }
    });
  }

  @Override
  public void printTo(StringBuffer buf, ReadablePeriod period, Locale locale) {
    this.buildPrinter(locale, period).printTo(buf, period, locale);
  }

  @Override
  public void printTo(Writer out, ReadablePeriod period, Locale locale) throws IOException {
    this.buildPrinter(locale, period).printTo(out, period, locale);
  }

  /**
   * Iteration follows the period's own field-type order, not the map's order, and skips fields
   * whose value is not positive.
   */
  private PeriodPrinter buildPrinter(Locale locale, final ReadablePeriod period) {
    String andSeparator = this.getAndSeparator(locale);
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    boolean empty = true;
    for (PeriodPrinter printer : Sequence.fromIterable(Sequence.fromArray(period.toPeriod().getFieldTypes())).select(new ISelector<DurationFieldType, PeriodPrinter>() {

      public PeriodPrinter select(DurationFieldType ft) {
        return LocalizedPeriodPrinter.this.printers.get(ft);
      }
    }).where(new IWhereFilter<PeriodPrinter>() {

      public boolean accept(PeriodPrinter pp) {
        return pp.countFieldsToPrint(period.toPeriod(), Integer.MAX_VALUE, locale) > 0;
      }
    })) {
      builder.append(printer, null);
      // COMMA goes between fields and the "and" separator is the builder's final separator, so
      // three fields read like "A, B and C".
      builder.appendSeparator(COMMA, andSeparator);
      empty = false;
    }
    // When no field is positive, only the printer for the period type's last field is used. Its
    // FieldPrinter prints even a zero count, so a zero standard period prints the millisecond
    // message with count 0.
    if (empty) {
      builder.append(this.printers.get(Sequence.fromIterable(Sequence.fromArray(period.toPeriod().getFieldTypes())).last()), null);
    }
    return builder.toPrinter();
  }

  private String getAndSeparator(Locale locale) {
    // The message is trimmed and then padded with exactly one space on each side, so spaces inside
    // the translation don't double up.
    return " " + trim_c8giwv_a0a0a0f(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("internationalization.dates.and", locale)) + " ";
  }

  private void fillPrinters() {
    this.createPrinter(DurationFieldType.years(), "internationalization.dates.year");
    this.createPrinter(DurationFieldType.months(), "internationalization.dates.month");
    this.createPrinter(DurationFieldType.weeks(), "internationalization.dates.week");
    this.createPrinter(DurationFieldType.days(), "internationalization.dates.day");
    this.createPrinter(DurationFieldType.hours(), "internationalization.dates.hour");
    this.createPrinter(DurationFieldType.minutes(), "internationalization.dates.minute");
    this.createPrinter(DurationFieldType.seconds(), "internationalization.dates.second");
    this.createPrinter(DurationFieldType.millis(), "internationalization.dates.millisecond");
  }

  private void createPrinter(DurationFieldType dt, String localizationId) {
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    // Wrapping the field printer in a builder gives the composite printer stored for that field
    // type.
    builder.append(new LocalizedPeriodPrinter.FieldPrinter(dt, localizationId), null);
    this.printers.put(dt, builder.toPrinter());
  }

  /**
   * Returns null for null input instead of throwing.
   */
  public static String trim_c8giwv_a0a0a0f(String str) {
    return str == null ? null : str.trim();
  }

  private class FieldPrinter implements PeriodPrinter {

    private final DurationFieldType fieldType;
    private final String localizationId;

    private FieldPrinter(DurationFieldType fieldType, String localizationId) {
      this.fieldType = fieldType;
      this.localizationId = localizationId;
    }

    @Override
    public int calculatePrintedLength(ReadablePeriod period, Locale locale) {
      // The length is that of the localized text only when the field is positive, otherwise 0, to
      // match countFieldsToPrint.
      return this.countFieldsToPrint(period, Integer.MAX_VALUE, locale) > 0 ? this.getPresentation(period.get(this.fieldType), locale).length() : 0;
    }

    @Override
    public int countFieldsToPrint(ReadablePeriod period, int stopAt, Locale locale) {
      return period.get(this.fieldType) > 0 ? 1 : 0;
    }

    @Override
    public void printTo(StringBuffer buf, ReadablePeriod period, Locale locale) {
      // There is no positivity check here because the caller picks the fields to print, which lets
      // buildPrinter print a zero count.
      buf.append(this.getPresentation(period.get(this.fieldType), locale));
    }

    @Override
    public void printTo(Writer out, ReadablePeriod period, Locale locale) throws IOException {
      out.append(this.getPresentation(period.get(this.fieldType), locale));
    }

    private String getPresentation(int count, Locale locale) {
      // The count is passed to the localizer together with the message key, and the bean is looked
      // up again on every call.
      return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(this.localizationId, locale, count);
    }
  }
}
