/*
 * Represents one cell of a parsed command as an inclusive range of lexer tokens, maps that range
 * to character offsets, and builds completion suggestions for a caret position. getSuggestions
 * first looks back over up to three earlier cells, then adds suggestions for this cell. Which
 * suggestions this cell offers depends on whether a field or an add/remove command type is set.
 * Every path ends in addSuggestions, which walks named prefix trees from the shared prefix garden
 * along the typed words and filters the values with a predicate. One SuggestCollector is shared
 * across these calls: it drops duplicates, enforces the suggest limit, ranks exact matches first,
 * and finally prefixes category names to clashing options and sets caret positions.
 */
package jetbrains.youtrack.commands.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IntegerPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractTokensCell extends AbstractCell {

  /**
   * Number of preceding cells scanned by addLoopBackSuggestions: for this cell at index 5 it scans
   * cells 2..4, at index 1 only cell 0, and at index 0 none, because lastCell -1 is below
   * firstCell 0.
   */
  static final int LOOK_BACK_SUGGEST_CELLS = 3;
  /**
   * Shared stateless predicate that accepts any CommandType value found in a prefix tree.
   */
  static AcceptCommandTypePredicate COMMAND_TYPE_PREDICATE =
      new AbstractTokensCell.AcceptCommandTypePredicate();
  /**
   * Accepts only command types whose isLink() is true; used for add/remove commands.
   */
  static AcceptLinkTypePredicate LINK_TYPE_PREDICATE =
      new AbstractTokensCell.AcceptLinkTypePredicate();
  /**
   * Key under which command types are stored in the prefix garden; CATEGORY_TREE_KEYS below is the
   * matching key for field categories.
   */
  private static final Iterable<String> COMMAND_TREE_KEYS =
      Sequence.<String>singleton("COMMAND");
  private static final Iterable<String> CATEGORY_TREE_KEYS =
      Sequence.<String>singleton("CATEGORY");
  /**
   * Inclusive token indices into getTokens(); either may point past the last token, and every
   * offset getter below falls back when it does.
   */
  int startToken;
  int stopToken;
  CommandType commandType;
  /**
   * When non-null, this cell only offers values of this field (see addThisCellSuggestions).
   */
  IField field;
  /**
   * Extra field whose values addAllSuggestions offers first, together with addForCommandType.
   */
  IField addForField;
  CommandType addForCommandType;

  AbstractTokensCell(int startToken, int stopToken, @Nullable CommandType command,
      @Nullable IField field) {
    this(startToken, stopToken, command, field, null, null);
  }

  AbstractTokensCell(int startToken, int stopToken, @Nullable CommandType command,
      @Nullable IField field, @Nullable CommandType addForCommandType,
      @Nullable IField addForField) {
    this.startToken = startToken;
    this.stopToken = stopToken;
    this.commandType = command;
    this.field = field;
    this.addForCommandType = addForCommandType;
    this.addForField = addForField;
  }

  @Override
  public int getStart() {
    // Yields 0 rather than failing when the cell starts beyond the token list, for example in an
    // empty tail after the last word.
    return (this.startToken >= ListSequence.fromList(this.getTokens()).count()) ?
        0 :
        ((Word) ListSequence.fromList(this.getTokens()).getElement(this.startToken)).getStartOffset();
  }

  @Override
  public int getStartToken() {
    return this.startToken;
  }

  @Override
  public int getEnd() {
    return (this.stopToken >= ListSequence.fromList(this.getTokens()).count()) ?
        0 :
        ((Word) ListSequence.fromList(this.getTokens()).getElement(this.stopToken)).getEndOffset();
  }

  @Override
  public boolean containsPos(int pos) {
    // Positions in whitespace between the cell's words are not contained, since only positions
    // inside a word match.
    return findWord(pos) != null;
  }

  /**
   * @param pos
   * @return offset for completion for the token in cell that contains pos, e.g. for cell for
   * token
   * "stat" pos 100 offset equals 2 (if cell starts at 98)
   */
  int getStopOffset(int pos) {
    final Word word = findWord(pos);
    // Gives the caret's distance into its word, e.g. a word starting at 98 with pos 100 gives 2; a
    // pos outside every word gives 0.
    return (word == null) ? 0 : (pos - word.getStartOffset());
  }

  /**
   * Both loop bounds are clamped to the last token index, so with 3 tokens and a range of 5..6
   * only token 2 is checked. Both ends of a word count as inside it, so the earlier word wins when
   * two words touch.
   */
  Word findWord(final int pos) {
    List<Word> tokens = getTokens();

    if (ListSequence.fromList(tokens).isEmpty()) {
      return null;
    }

    for (int i = Math.min(ListSequence.fromList(tokens).count() - 1, startToken);
        i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken); i++) {
      Word word = ListSequence.fromList(tokens).getElement(i);

      if (word.getStartOffset() <= pos && pos <= word.getEndOffset()) {
        return word;
      }
    }
    return null;
  }

  protected int getMatch(int pos) {
    return getMatch(this.startToken, pos);
  }

  /**
   * Distance from the given token's start to pos, or 0 when that token index is past the end of
   * the list.
   */
  protected int getMatch(int startToken, int pos) {
    return ((startToken) >= ListSequence.fromList(this.getTokens()).count()) ?
        0 :
        pos - ((Word) ListSequence.fromList(this.getTokens()).getElement(startToken)).getStartOffset();
  }

  protected int getStartOffset(int pos) {
    return getStartOffset(this.startToken, pos);
  }

  /**
   * When the token index is past the end, pos itself is returned, so the completion starts at the
   * caret and replaces nothing before it.
   */
  protected int getStartOffset(int startToken, int pos) {
    return ((startToken) >= ListSequence.fromList(this.getTokens()).count()) ?
        pos :
        ((Word) ListSequence.fromList(this.getTokens()).getElement(startToken)).getStartOffset();
  }

  /**
   * Falls back to pos when the stop token is past the end of the list, giving an empty range to
   * replace after the caret.
   */
  protected int getEndOffset(int pos) {
    return (this.stopToken >= ListSequence.fromList(this.getTokens()).count()) ?
        pos :
        ((Word) ListSequence.fromList(this.getTokens()).getElement(this.stopToken)).getEndOffset();
  }

  protected String getCellText() {
    return Word.toString(this.getTokens(), this.startToken, this.stopToken);
  }

  public String getText() {
    return Word.toString(this.getTokens(), this.startToken, this.stopToken);
  }


  @NotNull
  protected String getText(int startToken, int pos) {
    List<Word> tokens = getTokens();
    // Only the upper loop bound is clamped, so this guard keeps the first index inside the list.
    if (startToken >= ListSequence.fromList(tokens).count()) {
      return "";
    }

    StringBuilder str = new StringBuilder();
    for (int i = startToken; i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken);
        i++) {
      final Word token = ListSequence.fromList(this.getTokens()).getElement(i);
      if (token.getEndOffset() < pos) {
        str.append(token.getWord());
      } else if (token.getStartOffset() < pos) {
        str.append(
            StringUtils.substring(token.getWord(), 0, pos - token.getStartOffset())
        );
      } else {
        break;
      }
    }
    return str.toString();
  }

  /**
   * Look-back runs first, so earlier cells' matches use up the collector's limit before this
   * cell's own matches do.
   */
  public Iterable<SuggestItem> getSuggestions(int pos) {
    SuggestCollector collector = new AbstractTokensCell.SuggestCollector();
    addLoopBackSuggestions(collector, pos);
    addThisCellSuggestions(collector, pos);
    return collector.getSuggestItems();
  }

  /**
   * A set field restricts suggestions to its values. An add/remove command gets link types, fields
   * and values. Anything else gets every kind of suggestion.
   */
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    if (field != null) {
      return addFieldValuesSuggestions(commandType, field, collector, pos);
    } else if (commandType != null && commandType.isPredefined() && (
        commandType.getPredefinedCommandType() == PredefinedCommandType.add ||
            commandType.getPredefinedCommandType() ==
                PredefinedCommandType.remove)) {
      return addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType, collector, pos);
    } else {
      return addAllSuggestions(collector, pos);
    }
  }

  /**
   * Offers commands, categories and all filter-tree values that satisfy any of the three
   * predicates, but only for this cell's own tokens.
   */
  SuggestCollector addAllSuggestions(SuggestCollector collector, int pos) {
    if (addForField != null) {
      addFieldValuesSuggestions(addForCommandType, addForField, collector, pos);
    }

    Iterable<String> treeKeys = Sequence.fromIterable(COMMAND_TREE_KEYS).concat(
        Sequence.fromIterable(CATEGORY_TREE_KEYS)
            .concat(Sequence.fromIterable(getPrefixTrees().getFilterTreeKeys()))
    );
    IPredicate predicate = new OrPredicate(new IPredicate[]{
        new CommandParser.SuggestFieldPredicate(getContext(), null),
        new CommandParser.SuggestFieldValuePredicate(getContext(), null, null,
            getCommand().getCommandList()),
        COMMAND_TYPE_PREDICATE
    });
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    int firstCell = thisCellIndex;
    int lastCell = thisCellIndex;
    return addSuggestions(collector, pos, treeKeys, predicate, firstCell, lastCell);
  }


  /**
   * Adds suggestions in a fixed order against one collector: link types, then fields valid for
   * this command type, then values from every filter tree.
   */
  SuggestCollector addLinkTypesAndFieldsAndFieldValuesSuggestions(@NotNull CommandType commandType,
      SuggestCollector collector, int pos) {
    addLinkTypesSuggestions(commandType, collector, pos);
    addFieldsSuggestions(commandType, collector, pos);
    addFieldValuesSuggestions(commandType, null, collector, pos);
    return collector;
  }

  SuggestCollector addLinkTypesSuggestions(@NotNull CommandType commandType,
      @Nullable SuggestCollector collector, int pos) {
    Iterable<String> treeKeys = COMMAND_TREE_KEYS;
    IPredicate predicate = LINK_TYPE_PREDICATE;
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    int firstCell = thisCellIndex;
    int lastCell = thisCellIndex;
    return addSuggestions(collector, pos, treeKeys, predicate, firstCell, lastCell);
  }

  SuggestCollector addFieldsSuggestions(@Nullable CommandType commandType,
      @NotNull SuggestCollector collector, int pos) {
    Iterable<String> treeKeys = CATEGORY_TREE_KEYS;
    IPredicate predicate = new CommandParser.SuggestFieldPredicate(getContext(),
        commandType == null ? null :
            commandType.getPredefinedCommandType());
    int thisCellIndex = command.getCommandList().getCellIndex(this);
    int firstCell = thisCellIndex;
    int lastCell = thisCellIndex;
    return addSuggestions(collector, pos, treeKeys, predicate, firstCell, lastCell);
  }

  /**
   * With no field, every filter tree is searched; with a field, only that field's own command tree
   * keys are searched.
   */
  SuggestCollector addFieldValuesSuggestions(@Nullable CommandType commandType,
      @Nullable IField field, SuggestCollector collector, int pos) {
    Iterable<String> treeKeys =
        (field == null) ? getPrefixTrees().getFilterTreeKeys() :
            field.getCommandTreeKeys();
    IPredicate predicate = new CommandParser.SuggestFieldValuePredicate(
        getContext(),
        commandType == null
            ? null :
            commandType.getPredefinedCommandType(),
        field,
        getCommand().getCommandList()
    );
    final int thisCellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, treeKeys, predicate, thisCellIndex, thisCellIndex);
  }

  /**
   * Searches from the start token of each of up to three earlier cells through this cell's stop
   * token. Words typed across several cells are therefore matched as one phrase, and an accepted
   * suggestion replaces text from that earlier cell onward.
   */
  SuggestCollector addLoopBackSuggestions(SuggestCollector collector, int pos) {
    Iterable<String> treeKeys = Sequence.fromIterable(COMMAND_TREE_KEYS).concat(
        Sequence.fromIterable(CATEGORY_TREE_KEYS)
            .concat(Sequence.fromIterable(getPrefixTrees().getFilterTreeKeys()))
    );
    IPredicate predicate = new OrPredicate(new IPredicate[]{
        new CommandParser.SuggestFieldPredicate(getContext(), null),
        new CommandParser.SuggestFieldValuePredicate(getContext(), null, null,
            getCommand().getCommandList()),
        COMMAND_TYPE_PREDICATE
    });
    final int thisCellIndex = command.getCommandList().getCellIndex(this);
    final int firstCell = Math.max(0, thisCellIndex - LOOK_BACK_SUGGEST_CELLS);
    final int lastCell = thisCellIndex - 1;
    return addSuggestions(collector, pos, treeKeys, predicate, firstCell, lastCell);
  }

  /**
   * For each tree key and cell index, a fresh prefix iterator is moved along the words from that
   * cell's start token to this cell's stop token. The values below the reached node are then fed
   * to the collector, and the method returns as soon as the collector reports it is full.
   */
  SuggestCollector addSuggestions(SuggestCollector collector, int pos, Iterable<String> treeKeys,
      IPredicate predicate, int firstCell, int lastCell) {
    // The limit may already be used up by earlier calls on the same collector.
    if (!collector.canAdd()) {
      return collector;
    }

    int completionEndOffset = getEndOffset(pos);
    // Relative caret offset inside its word, passed to WordsIterable so the last word is matched
    // only up to the caret.
    int stopOffset = getStopOffset(pos);

    for (String treeKey : treeKeys) {
      for (int cellIndex = firstCell; cellIndex <= lastCell; cellIndex++) {
        // Tree keys with no tree in the garden are skipped.
        PrefixIterable<Suggestable> iterable = (PrefixIterable) MapSequence.fromMap(getPrefixGarden()).get(treeKey);
        if (iterable == null) {
          continue;
        }
        PrefixIterator<Suggestable> iterator = iterable.prefixIterator();

        final ICell cellAtIndex = command.getCommandList().getCell(cellIndex);

        // Completion starts at the candidate cell's first token, or at pos if that token does not
        // exist.
        int completionStartOffset = getStartOffset(cellAtIndex.getStartToken(), pos);
        int startToken = cellAtIndex.getStartToken();
        /* the cell may start beyond the last token */
        if (startToken < ListSequence.fromList(this.getTokens()).count()) {
          WordsIterable wordSequence = new WordsIterable(this.getTokens(), startToken,
              Math.min(ListSequence.fromList(this.getTokens()).count() - 1, stopToken),
              stopOffset
          );

          // When the cell starts past the last token the iterator is never moved, so every value
          // in the tree is a candidate.
          iterator.move(wordSequence);
        }

        // Descendants of the reached node that pass the predicate, in the order the prefix trees
        // define for this key.
        final Iterable<Suggestable> values =
            getPrefixTrees().sort(treeKey, iterator.getDescendantValues(predicate));
        Iterator<Suggestable> itr = Sequence.fromIterable(values).iterator();

        // With no descendants, integer, string and long trees fall back to the values stored at
        // the reached node itself.
        if (!itr.hasNext()) {
          if (isBadIterable((PrefixIterable<Suggestable>) iterable)) {
            itr = Sequence.fromIterable(iterator.getValues(predicate)).iterator();
          }
          if (!itr.hasNext()) {
            continue;
          }
        }
        // A do-while is used because hasNext was already checked above.
        do {
          Suggestable value = itr.next();
          // A false return means the limit is reached, so all remaining keys and cells are
          // abandoned.
          if (!collector.addSuggestable(value, getText(startToken, pos), completionStartOffset,
              completionEndOffset)) {
            return collector;
          }
        } while (itr.hasNext());
      }
    }
    return collector;
  }

  /**
   * Marks the three prefix-iterable kinds that get the node-value fallback in addSuggestions.
   */
  private boolean isBadIterable(PrefixIterable<Suggestable> iterable) {
    return (iterable instanceof IntegerPrefixIterable) ||
        (iterable instanceof StringPrefixIterable) ||
        (iterable instanceof LongPrefixIterable);
  }

  public static boolean isEmpty(String s) {
    return (s == null) || (s.length() == 0);
  }

  public static boolean isNotEmpty(String s) {
    return (s != null) && (s.length() > 0);
  }

  /**
   * Same test as isNotEmpty; setCaretPosition uses it for the suffix.
   */
  public static boolean isNotEmptyValue(String v) {
    return (v != null) && (v.length() > 0);
  }

  /**
   * Inner class that reads the enclosing cell's context and command; one instance gathers
   * suggestions for a single getSuggestions call.
   */
  class SuggestCollector {
    private List<SuggestItem> vipItems = ListSequence.fromList(
        new ArrayList<SuggestItem>());
    private List<SuggestItem> otherItems = ListSequence.fromList(
        new ArrayList<SuggestItem>());
    private Set<Object> alreadyAdded = SetSequence.fromSet(
        new HashSet<Object>());
    private Set<String> alreadyAddedFieldAliases = SetSequence.fromSet(
        new HashSet<String>());
    /**
     * Remaining capacity, read once from the commandService bean and decremented for each accepted
     * suggestion; a limit of 0 or less blocks every addition.
     */
    private int max = (
        (CommandService) ServiceLocator.getBean("commandService")
    ).getSuggestLimit();

    public SuggestCollector() {
    }

    /**
     * Options are grouped case-insensitively, and every item whose option is shared by another
     * gets its category name prepended. Later duplicates are renamed inside the first loop; the
     * first item of each group is renamed through its flag in the second loop. Two "fixed" items
     * with categories "State" and "Resolution" become "State fixed" and "Resolution fixed".
     */
    protected Iterable<SuggestItem> getSuggestItems() {
      Iterable<SuggestItem> suggestItems = getSuggestItemsRaw();
      if (Sequence.fromIterable(suggestItems).isNotEmpty()) {

        Map<String, Tuples._2<SuggestItem, Boolean>> options = MapSequence.fromMap(
            new HashMap<String, Tuples._2<SuggestItem, Boolean>>());

        for (SuggestItem item : Sequence.fromIterable(suggestItems)) {
          String currentOption = item.getOption().toLowerCase();

          Tuples._2<SuggestItem, Boolean> option = MapSequence.fromMap(options).get(currentOption);
          if (option != null) {
            addFieldName(item);
            option._1(true);
          } else {
            MapSequence.fromMap(options).put(currentOption,
                MultiTuple.<SuggestItem, Boolean>from(item, false)
            );
          }
        }

        for (String key : SetSequence.fromSet(MapSequence.fromMap(options).keySet())) {
          Tuples._2<SuggestItem, Boolean> option = MapSequence.fromMap(options).get(key);
          if (option._1()) {
            addFieldName(option._0());
          }
        }
      }

      // Each returned item has its suffix and caret settled by setCaretPosition.
      Iterable<SuggestItem> result = Sequence.fromIterable(suggestItems).select(
          new ISelector<SuggestItem, SuggestItem>() {
            public SuggestItem select(SuggestItem it) {
              return setCaretPosition(it);
            }
          }
      );
      return result;
    }

    /**
     * Prepends the category and a space, then shifts the matching range by the category length
     * plus one: category "State" moves a 0..3 match to 6..9. Items with no category are left
     * unchanged.
     */
    private SuggestItem addFieldName(SuggestItem item) {
      if (item instanceof Suggestion) {
        Suggestion s = (Suggestion) item;
        String categoryName = s.getCategoryName();
        if (categoryName != null && categoryName.length() > 0) {
          int moveMatch = categoryName.length() + 1;
          s.setOption(categoryName + " " + s.getOption());
          s.setMatchingStart(s.getMatchingStart() + moveMatch);
          s.setMatchingEnd(s.getMatchingEnd() + moveMatch);
        }
      }
      return item;
    }

    /**
     * Only suggestions with an empty suffix are changed. Their suffix becomes a single space and
     * the caret is placed after prefix, option and space: completion start 10, no prefix and
     * option "Open" give 10+0+4+1=15.
     */
    private SuggestItem setCaretPosition(SuggestItem item) {
      if (item instanceof Suggestion) {
        Suggestion suggestion = (Suggestion) item;
        if (isEmpty(suggestion.getSuffix())) {
          suggestion.setSuffix(" ");
          int prefixLength = isNotEmpty(suggestion.getPrefix())
              ? suggestion.getPrefix().length() : 0;
          int suffixLength = isNotEmptyValue(suggestion.getSuffix())
              ? suggestion.getSuffix().length() : 0;
          suggestion.setCaretPosition(
              suggestion.getCompletionStart() + prefixLength +
                  suggestion.getOption().length() + suffixLength
          );
        }
      }
      return item;
    }

    private Iterable<SuggestItem> getSuggestItemsRaw() {
      return ListSequence.fromList(vipItems).concat(ListSequence.fromList(otherItems));
    }

    public boolean canAdd() {
      return (max > 0);
    }

    /**
     * Returns whether more items can still be added. Null and already-added suggestables are
     * skipped without using capacity.
     */
    public boolean addSuggestable(Suggestable suggestable, String matchingText,
        int completionStart, int completionEnd) {
      if (suggestable == null || isAdded(suggestable)) {
        return canAdd();
      }

      Suggestion s = null;
      if (suggestable instanceof BaseFieldNode) {
        final BaseFieldNode fieldNode = (BaseFieldNode) suggestable;
        // Field nodes are deduplicated by alias. The alias is recorded even when getSuggestion
        // returns null, so later fields with that alias are then skipped.
        final String alias = fieldNode.getFieldAlias().getAlias();
        if (SetSequence.fromSet(alreadyAddedFieldAliases).contains(alias)) {
          return canAdd();
        }

        s = fieldNode.getSuggestion(matchingText, completionStart, completionEnd,
            ((Localizer) ServiceLocator.getBean("localizer"))
                .localizedMsg(
                    "AbstractTokensCell.change_{0}",
                    new Object[]{fieldNode.getField().getPresentation()}
                )
        );
        SetSequence.fromSet(alreadyAddedFieldAliases).addElement(alias);
      } else {
        // Other suggestables build their suggestion against a fresh LocalContext wrapping the
        // cell's context.
        LocalContext local = new LocalContext(AbstractTokensCell.this.getContext());
        s = suggestable.getSuggestion(local, matchingText, completionStart, completionEnd);
      }

      addSuggestion(suggestable, s, matchingText);
      return canAdd();
    }

    private boolean isAdded(Object object) {
      return SetSequence.fromSet(alreadyAdded).contains(object);
    }

    /**
     * A null suggestion is neither marked as added nor counted against the limit.
     */
    private void addSuggestion(Object object, @Nullable Suggestion s, String matchingText) {
      if (s == null) {
        return;
      }
      SetSequence.fromSet(alreadyAdded).addElement(object);

      // While the command is in an error state, every suggestion is marked incomplete.
      if (AbstractTokensCell.this.command.isError()) {
        s.setComplete(false);
      }
      // A suggestion whose option equals the typed text, ignoring case, goes to vipItems, which
      // getSuggestItemsRaw lists before otherItems.
      if (matchingText.equalsIgnoreCase(s.getOption())) {
        ListSequence.fromList(vipItems).addElement(s);
      } else {
        ListSequence.fromList(otherItems).addElement(s);
      }

      max--;
    }
  }

  static class AcceptCommandTypePredicate implements IPredicate {
    public AcceptCommandTypePredicate() {
    }

    public boolean matches(Object value) {
      return value instanceof CommandType;
    }
  }

  static class AcceptLinkTypePredicate implements IPredicate {
    public AcceptLinkTypePredicate() {
    }

    public boolean matches(Object value) {
      return value instanceof CommandType && ((CommandType) value).isLink();
    }
  }
}
