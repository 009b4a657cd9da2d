/*
 * A command cell whose tokens name an issue linked to the command's context through a given link
 * prototype and direction. The chosen issue is read from a field value, and the cell is flagged as
 * an error when that issue is not among the context's linked issues, is null, or is not accessible
 * for linking. The instance getSuggestions hands its token range, cursor data and typed prefix to
 * the static one. That method suggests linked issues whose ID contains the prefix, then adds
 * text-index matches not already found by ID.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.core.security.Operation;

public class LinkedIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  /**
   * Source of the issue this cell resolves to; getIssue reads it on every call, so error checks
   * and text follow the field's current value.
   */
  private IFieldValue<Entity> filterField;
  /**
   * Together with outward, selects which of the context's linked issues count as valid, both in
   * isError and in suggestions.
   */
  private Entity linkPrototype;
  private boolean outward;

  public LinkedIssueIdCell(int startToken, int endToken, IFieldValue<Entity> filterField, Entity linkPrototype, boolean outward) {
    super(startToken, endToken, null, null);
    this.filterField = filterField;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // The prefix is the text from startToken up to the cursor, so suggestions filter only on what
    // is typed before pos.
    return getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), getText(startToken, pos), linkPrototype, outward);
  }

  public String getDebugDescription() {
    return "issueId:" + super.getCellText() + (isError() ? "(bad)" : "");
  }

  public Entity getIssue() {
    return filterField.getFieldValue();
  }

  @Override
  public boolean isError() {
    // Because of the short-circuit order, the permission check runs only after the containment
    // test has passed and the issue is known to be non-null.
    return !QueryOperations.contains(getContext().getLinkedIssues(linkPrototype, outward), getIssue()) ||
        EntityOperations.equals(getIssue(), null) ||
        !((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isAccessible(Operation.LINK, getIssue());
  }

  public String getText() {
    final Entity issue = getIssue();
    // When an issue is set, the permission message takes priority; otherwise the message says no
    // link to remove was found. Without an issue the base text is used.
    if (!EntityOperations.equals(issue, null)) {
      if (!((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.LINK, issue)) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LinkedIssueIdCell.You_do_not_have_permissions_to_remove_link_for_issue_{0}",
            ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      } else {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LinkedIssueIdCell.No_link_to_remove_found_for_issue_{0}", ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      }
    } else {
      return super.getText();
    }
  }

  public String getUnderlineStyle() {
    return "field";
  }

  /**
   * ID matching is a case-insensitive substring test: prefix "ab-1" matches IDs "AB-12" and
   * "XAB-10". ID matches come first in the result, followed by text-search suggestions.
   */
  public static Iterable<SuggestItem> getSuggestions(final List<Word> tokens, final int startToken, final int endToken, IContext ctx, final int completionStart, final int completionEnd, int match, String prefix, Entity linkPrototype, boolean outward) {
    Iterable<Entity> linkedIssues = ctx.getLinkedIssues(linkPrototype, outward);
    // Both the ID comparison and the text search use this lowered prefix, and it is also passed to
    // getSuggestion.
    final String lowerCasePrefix = prefix.toLowerCase();
    Iterable<Entity> searchById = Sequence.fromIterable(linkedIssues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it).toLowerCase().indexOf(lowerCasePrefix) != -1;
      }
    });
    Iterable<SuggestItem> res = Sequence.fromIterable(searchById).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return AnyIssueIdCell.getSuggestion(it, completionStart, completionEnd, lowerCasePrefix);
      }
    });
    // Issues already matched by ID are excluded from the text-search results, so no issue gets a
    // second, text-search suggestion. Text-search suggestions receive the raw token strings
    // between startToken and endToken.
    res = Sequence.fromIterable(res).union(Sequence.fromIterable(QueryOperations.exclude(TextIndexOperations.search(linkedIssues, "Issue", lowerCasePrefix), searchById)).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return AnyIssueIdCell.getTextSearchSuggestion(it, Word.toStrings(tokens, startToken, endToken), completionStart, completionEnd);
      }
    }));
    return res;
  }
}
