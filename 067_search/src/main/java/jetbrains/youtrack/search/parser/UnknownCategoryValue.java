package jetbrains.youtrack.search.parser;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

import org.jetbrains.annotations.NotNull;

/**
 * Parse error for a category value that none of the fields knows; its message names the value and
 * the field or fields it was looked up for.
 */
public class UnknownCategoryValue extends ParseErrorImpl {

  private Iterable<IField> categories;
  private String value;
  private Collection<Entity> contextProjects;

  public UnknownCategoryValue(@NotNull Iterable<IField> categories, String value, Collection<Entity> contextProjects) {
    super("");
    this.categories = categories;
    this.value = value;
    this.contextProjects = contextProjects;
  }

  public String getValue() {
    return value;
  }

  public Collection<Entity> getContextProjects() {
    return contextProjects;
  }

  /**
   * With more than one field, every presentation is listed, joined by the localized comma.
   * Otherwise only the first field is named.
   */
  @Override
  public String getMessage(IContext context) {
    if (Sequence.fromIterable(categories).count() > 1) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Unknown_value_{0}_for_fields_{1}", new Object[]{value, IterableUtils.join(Sequence.fromIterable(categories).select(new ISelector<IField, String>() {
        @Override
        public String select(IField it) {
          return it.getPresentation();
        }
      }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.comma", new Object[0]))});
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UnknownCategoryValue.Unknown_value_{0}_for_field_{1}", new Object[]{value, (Sequence.fromIterable(categories).first()).getPresentation()});
  }
}
