package jetbrains.youtrack.search.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestable;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.search.parser.predicate.MatchProjectsAndCategoryPredicate;

/**
 * Looks words of the query up in the keyword prefix trees (the garden of IPrefixTreesData, one
 * tree per tree key). Keys are stored with every run of white space as one " ", so the words are
 * read the same way. The other search parsers call these rules for keywords and values; with a
 * caret the rules also offer the tree entries that start with the text typed up to the caret.
 */
public class TreeSearchParser extends BaseParser {
  public static final ASTType<TreeValueFixedASTNode> TREE_VALUE_FIXED = new ASTType<TreeValueFixedASTNode>("TREE_VALUE_FIXED");
  public static final ASTType<TreeValueGreedASTNode> TREE_VALUE_GREED = new ASTType<TreeValueGreedASTNode>("TREE_VALUE_GREED");
  public static final ASTType<ASTNode> TREE_SUGGEST = new ASTType<ASTNode>("TREE_SUGGEST");
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");

  private final IPrefixTreesData data;
  private final IContext context;

  public TreeSearchParser(IPrefixTreesData data, IContext context) {
    this.data = data;
    this.context = context;
  }

  @Override
  public ASTNode start(List<Word> in, int inPosition, int caret) {
    return ruleS(in, inPosition, caret);
  }

  /**
   * Only the end of the words; the lookups are reached through the rules the other parsers call.
   */
  public ASTNode ruleS(List<Word> in, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode node = new ASTNode(S);
    node.setSymbol(in, createEofSymbol(in, inPosition));
    fireNonTerminalExit("S", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * A value ended by one of the stop words (a white-space word counts as " "), or by ".." that
   * starts a range after some text; white space before the stop is left to the caller. The text
   * read is the identifier, and its exact entries under the tree keys are the tree values; a
   * non-empty identifier with no entry is a bad identifier. The rule is accepted also when it reads
   * nothing, so the callers can report an empty value.
   */
  public TreeValueFixedASTNode ruleTreeValueFixed(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, Iterable<String> stopWords, SuggestProcessor suggestProcessor, String style) {
    fireNonTerminalEnter("TreeValueFixed");
    TreeValueFixedASTNode node = new TreeValueFixedASTNode(TREE_VALUE_FIXED);
    Symbol nodeSymbol = createConcatenationSymbol(inPosition);
    int end = inPosition;
    while (end < in.size() && !isStopWord(in.get(end), stopWords) && !(end > inPosition && isRangeStart(in, end))) {
      end++;
    }
    while (end > inPosition && in.get(end - 1).getType() == Word.Type.SPACE) {
      end--;
    }
    IPredicate valuePredicate = localPredicate(caret, contextProjects, contextFields, predicate);
    node.identifier = Word.toString(in, inPosition, end - 1);
    node.treeValues = end > inPosition ? exactValues(treeKeys, key(in, inPosition, end), valuePredicate) : new ArrayList<Object>();
    node.badIdentifier = node.identifier.length() > 0 && node.treeValues.isEmpty();
    node.contextField = contextField(contextProjects, contextFields, node.treeValues);
    nodeSymbol.accepted = true;
    nodeSymbol.length = end - inPosition;
    if (caret >= 0) {
      suggest(nodeSymbol, in, inPosition, end, caret, treeKeys, contextProjects, contextFields, valuePredicate, suggestProcessor);
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("TreeValueFixed", node.accepted, in, inPosition, node.length);
    node.setStyle(style);
    return node;
  }

  /**
   * The longest run of words from the position that is a key of one of the trees with an entry the
   * predicate accepts (such as a field name of several words); rejected when no run is. The tree
   * values are the entries under that key.
   */
  public TreeValueGreedASTNode ruleTreeValueGreed(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, IPredicate predicate, SuggestProcessor suggestProcessor, String style) {
    fireNonTerminalEnter("TreeValueGreed");
    TreeValueGreedASTNode node = new TreeValueGreedASTNode(TREE_VALUE_GREED);
    Symbol nodeSymbol = createConcatenationSymbol(inPosition);
    int bestEnd = inPosition;
    Set<Object> bestValues = new LinkedHashSet<Object>();
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      PrefixIterable tree = tree(treeKey);
      if (tree == null) {
        continue;
      }
      PrefixIterator iterator = tree.prefixIterator();
      int keyEnd = inPosition;
      List<Object> keyValues = null;
      for (int end = inPosition; end < in.size(); end++) {
        if (!iterator.move(new CharSequenceIterable(text(in.get(end))))) {
          break;
        }
        List<Object> values = toList(data.sort(treeKey, iterator.getValues(predicate)));
        if (!values.isEmpty()) {
          keyEnd = end + 1;
          keyValues = values;
        }
      }
      if (keyValues == null || keyEnd < bestEnd) {
        continue;
      }
      if (keyEnd > bestEnd) {
        bestEnd = keyEnd;
        bestValues.clear();
      }
      bestValues.addAll(keyValues);
    }
    node.treeValues = new ArrayList<Object>(bestValues);
    nodeSymbol.accepted = bestEnd > inPosition;
    nodeSymbol.length = bestEnd - inPosition;
    if (caret >= 0) {
      suggest(nodeSymbol, in, inPosition, in.size(), caret, treeKeys, null, null, predicate, suggestProcessor);
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("TreeValueGreed", node.accepted, in, inPosition, node.length);
    node.setStyle(style);
    return node;
  }

  /**
   * Reads nothing and is always accepted: with a caret in the word at the position, it offers the
   * entries under the tree keys that start with the text typed there.
   */
  public ASTNode ruleTreeSuggest(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, IPredicate predicate, SuggestProcessor suggestProcessor) {
    fireNonTerminalEnter("TreeSuggest");
    ASTNode node = new ASTNode(TREE_SUGGEST);
    Symbol nodeSymbol = createCustomSymbol(inPosition);
    if (caret >= 0) {
      int end = inPosition;
      while (end < in.size() && in.get(end).getType() != Word.Type.SPACE) {
        end++;
      }
      suggest(nodeSymbol, in, inPosition, end, caret, treeKeys, contextProjects, null, localPredicate(caret, contextProjects, null, predicate), suggestProcessor);
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("TreeSuggest", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * Offers, when the caret is within the words from the position up to end (or right at the
   * position), the entries below the text typed up to the caret, at most
   * Suggestion.OPTIONS_LIMIT of them, each once. The completion covers the typed words.
   */
  private void suggest(Symbol symbol, List<Word> in, int inPosition, int end, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, SuggestProcessor suggestProcessor) {
    int start = inPosition < in.size() ? in.get(inPosition).getStartOffset() : (in.isEmpty() ? 0 : in.get(in.size() - 1).getEndOffset());
    int limit = end > inPosition ? in.get(end - 1).getEndOffset() : start;
    if (caret < start || caret > limit) {
      return;
    }
    StringBuilder typed = new StringBuilder();
    StringBuilder typedKey = new StringBuilder();
    int completionEnd = caret;
    for (int i = inPosition; i < end && in.get(i).getStartOffset() < caret; i++) {
      Word word = in.get(i);
      int cut = Math.min(word.getWord().length(), caret - word.getStartOffset());
      typed.append(word.getWord(), 0, cut);
      typedKey.append(word.getType() == Word.Type.SPACE ? " " : word.getWord().substring(0, cut));
      completionEnd = Math.max(completionEnd, word.getEndOffset());
    }
    LocalContext localContext = new LocalContext(context);
    localContext.setProjects(contextProjects);
    localContext.setFields(contextFields);
    Set<Object> offered = new LinkedHashSet<Object>();
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      PrefixIterable tree = tree(treeKey);
      if (tree == null) {
        continue;
      }
      PrefixIterator iterator = tree.prefixIterator();
      if (typedKey.length() > 0 && !iterator.move(new CharSequenceIterable(typedKey.toString()))) {
        continue;
      }
      for (Object value : Sequence.fromIterable((Iterable<Object>) data.sort(treeKey, iterator.getDescendantValues(predicate)))) {
        if (offered.size() >= Suggestion.OPTIONS_LIMIT) {
          return;
        }
        if (!(value instanceof Suggestable) || !offered.add(value)) {
          continue;
        }
        Suggestion suggestion = suggestProcessor.getSuggestion(localContext, (Suggestable) value, typed.toString(), start, completionEnd);
        if (suggestion != null) {
          symbol.addSuggestion(suggestion);
        }
      }
    }
  }

  /**
   * Entries stored exactly under the key in any of the trees, each once, in tree-key order.
   */
  private List<Object> exactValues(Iterable<String> treeKeys, String key, IPredicate predicate) {
    Set<Object> result = new LinkedHashSet<Object>();
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      PrefixIterable tree = tree(treeKey);
      if (tree == null) {
        continue;
      }
      PrefixIterator iterator = tree.prefixIterator();
      if (iterator.move(new CharSequenceIterable(key))) {
        result.addAll(toList(data.sort(treeKey, iterator.getValues(predicate))));
      }
    }
    return new ArrayList<Object>(result);
  }

  /**
   * The first of the context fields that accepts one of the values; without context fields, the
   * field a value stands alone for.
   */
  private IField contextField(Collection<Entity> contextProjects, Iterable<IField> contextFields, List<Object> values) {
    if (contextFields != null) {
      for (IField field : Sequence.fromIterable(contextFields)) {
        for (Object value : values) {
          if (value instanceof IFieldValue && field.acceptsFieldValue(context, activity(), contextProjects, (IFieldValue) value)) {
            return field;
          }
        }
      }
      return null;
    }
    for (Object value : values) {
      if (value instanceof IFieldValue && ((IFieldValue) value).getAloneField() != null) {
        return ((IFieldValue) value).getAloneField();
      }
    }
    return null;
  }

  /**
   * The caller's predicate, narrowed to values that the context fields accept in the projects.
   */
  private IPredicate localPredicate(int caret, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate) {
    IPredicate matchProjectsAndCategoryPredicate = new MatchProjectsAndCategoryPredicate(context, (caret >= 0 ? IContext.Activity.SUGGESTING_QUERY : IContext.Activity.PARSING_QUERY), contextProjects, contextFields);
    return (predicate != null ? new AndPredicate(new IPredicate[]{predicate, matchProjectsAndCategoryPredicate}) : matchProjectsAndCategoryPredicate);
  }

  private IContext.Activity activity() {
    return (context.getCurrentActivity() != null ? context.getCurrentActivity() : IContext.Activity.PARSING_QUERY);
  }

  private PrefixIterable tree(String treeKey) {
    return data.getPrefixGarden().get(treeKey);
  }

  private static boolean isStopWord(Word word, Iterable<String> stopWords) {
    String text = text(word);
    for (String stopWord : Sequence.fromIterable(stopWords)) {
      if (stopWord.equalsIgnoreCase(text)) {
        return true;
      }
    }
    return false;
  }

  /**
   * ".." as two words, where a range of values goes on.
   */
  private static boolean isRangeStart(List<Word> in, int position) {
    return position + 1 < in.size() && ".".equals(in.get(position).getWord()) && ".".equals(in.get(position + 1).getWord());
  }

  private static String key(List<Word> in, int from, int to) {
    StringBuilder result = new StringBuilder();
    for (int i = from; i < to; i++) {
      result.append(text(in.get(i)));
    }
    return result.toString();
  }

  private static String text(Word word) {
    return (word.getType() == Word.Type.SPACE ? " " : word.getWord());
  }

  private static List<Object> toList(Iterable values) {
    List<Object> result = new ArrayList<Object>();
    if (values != null) {
      for (Object value : (Iterable<Object>) values) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * A value read up to its stop words: what was read, its tree values, the field they belong to.
   */
  public static class TreeValueFixedASTNode extends ASTNode {
    public IField contextField;
    public List<Object> treeValues;
    public String identifier;
    public boolean badIdentifier;

    public TreeValueFixedASTNode(ASTType type) {
      super(type);
    }
  }

  /**
   * The longest key found: its tree values.
   */
  public static class TreeValueGreedASTNode extends ASTNode {
    public List<Object> treeValues;

    public TreeValueGreedASTNode(ASTType type) {
      super(type);
    }
  }
}
