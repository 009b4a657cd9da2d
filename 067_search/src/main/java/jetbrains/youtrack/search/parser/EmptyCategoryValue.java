/*
 * Parse error for a category that was named without a value. Its message lists the presentation
 * names of the expected fields and is built at display time with the localizer bean.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

public class EmptyCategoryValue extends ParseErrorImpl {

  private Iterable<IField> categories;


  public EmptyCategoryValue(@NotNull Iterable<IField> categories) {
    // The base message is left empty; the text shown comes from getMessage below.
    super("");
    this.categories = categories;
  }

  @Override
  public String getMessage(IContext context) {
    if (Sequence.fromIterable(categories).count() > 1) {
      // With more than one field, their presentations are joined with the localized comma into a
      // single placeholder.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.Value_expected_for_fields_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(categories).select(new ISelector<IField, String>() {
        @Override
        public String select(IField it) {
          return it.getPresentation();
        }
      }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.comma", new Object[0]))});
    }
    // With one field, only its presentation fills the placeholder.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.Value_expected_for_field_{0}", new Object[]{(Sequence.fromIterable(categories).first()).getPresentation()});
  }
}
