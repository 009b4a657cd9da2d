/*
 * Attaches completion text around query suggestions. getSuggestion asks createSuggestion for a
 * Suggestion; by default that call goes to the Suggestable itself. It then sets the suggestion's
 * prefix and suffix from one of two pairs, chosen by whether RenderingUtil.isComplexIdentifier
 * accepts the suggested option. The static instances fix those pairs for categories, values and
 * '#'-marked alone values. One anonymous subclass replaces suggestion creation for field nodes
 * with a localized label.
 */
package jetbrains.youtrack.search.parser;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;

import org.jetbrains.annotations.Nullable;

public class SuggestProcessor {
  /**
   * The same pair applies to both cases: whatever the option looks like, it gets a null prefix and
   * the ': ' suffix.
   */
  public static final SuggestProcessor CATEGORY_PROCESSOR = new SuggestProcessor(null, ": ");
  /**
   * A simple option gets prefix '#' and suffix ' ', and a complex one gets '#{' and '} '.
   */
  public static final SuggestProcessor TEXT_ALONE_VALUE_PROCESSOR = new SuggestProcessor("#", " ", "#{", "} ");

  public static final SuggestProcessor VALUE_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ");
  public static final SuggestProcessor SORT_FIELD_PROCESSOR = VALUE_PROCESSOR;
  /**
   * Field nodes skip the Suggestable's own getSuggestion. Their label comes from the localizer
   * bean's 'SuggestProcessor.has_{field_name}' message, filled with the field alias. Any other
   * suggestable falls back to the default creation.
   */
  public static final SuggestProcessor HAS_FIELD_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ") {
    @Override
    protected Suggestion createSuggestion(LocalContext context, Suggestable suggestable, String matching, int completionStart, int completionEnd) {
      if (suggestable instanceof BaseFieldNode) {
        BaseFieldNode fieldNode = (BaseFieldNode) suggestable;
        return fieldNode.getSuggestion(matching, completionStart, completionEnd, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuggestProcessor.has_{field_name}", new Object[]{fieldNode.getFieldAlias().getAlias()}));
      }

      return super.createSuggestion(context, suggestable, matching, completionStart, completionEnd);
    }
  };
  public static final SuggestProcessor ALONE_VALUE_PROCESSOR = VALUE_PROCESSOR;

  private String simplePrefix;
  private String simpleSuffix;
  private String complexPrefix;
  private String complexSuffix;

  /**
   * Leaves all four strings null, so getSuggestion sets a null prefix and suffix on every
   * suggestion it returns.
   */
  public SuggestProcessor() {

  }

  /**
   * Copies the simple pair into the complex pair, so for these instances the identifier check
   * makes no difference to the result.
   */
  public SuggestProcessor(String simplePrefix, String simpleSuffix) {
    this.simplePrefix = simplePrefix;
    this.simpleSuffix = simpleSuffix;
    this.complexPrefix = simplePrefix;
    this.complexSuffix = simpleSuffix;
  }

  public SuggestProcessor(String simplePrefix, String simpleSuffix, String complexPrefix, String complexSuffix) {
    this.simplePrefix = simplePrefix;
    this.simpleSuffix = simpleSuffix;
    this.complexPrefix = complexPrefix;
    this.complexSuffix = complexSuffix;
  }

  @Nullable
  public Suggestion getSuggestion(LocalContext context, Suggestable suggestable, String matching, int completionStart, int completionEnd) {
    Suggestion suggestion = createSuggestion(context, suggestable, matching, completionStart, completionEnd);

    if (suggestion == null) {
      return null;
    }

    if (RenderingUtil.isComplexIdentifier(suggestion.getOption())) {
      suggestion.setPrefix(complexPrefix);
      suggestion.setSuffix(complexSuffix);
    } else {
      suggestion.setPrefix(simplePrefix);
      suggestion.setSuffix(simpleSuffix);
    }
    return suggestion;
  }

  @Nullable
  protected Suggestion createSuggestion(LocalContext context, Suggestable suggestable, String matching, int completionStart, int completionEnd) {
    return suggestable.getSuggestion(context, matching, completionStart, completionEnd);
  }
}
