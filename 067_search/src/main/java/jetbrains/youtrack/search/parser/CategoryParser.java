/*
 * Parses the value part of a category filter in a search query: a comma-separated list of values,
 * each optionally led by a dash to exclude it and optionally extended into a range with "..".
 * ruleNamedAttributeEnd reads a first value and then loops over further comma-led values.
 * ruleCategoryValue handles the dash and combines ruleCategoryField for the left side with
 * ruleValueEnd for the optional right side. ruleCategoryField hands the actual word matching to
 * the imported ValueParser, restricted to the tree keys of the given fields, and records either
 * the resolved field and values or an error. Each rule builds symbols from a start position, adds
 * the lengths of accepted parts, and stops at the first part that is not accepted.
 */
package jetbrains.youtrack.search.parser;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

public class CategoryParser extends BaseParser {
  /**
   * AST node types, one per rule below; CATEGORY_VALUE and CATEGORY_FIELD carry the extra result
   * fields of the nested node classes.
   */
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ASTNode> NAMED_ATTRIBUTE_END = new ASTType<ASTNode>("NAMED_ATTRIBUTE_END");
  public static final ASTType<CategoryValueASTNode> CATEGORY_VALUE = new ASTType<CategoryValueASTNode>("CATEGORY_VALUE");
  public static final ASTType<ASTNode> VALUE_END = new ASTType<ASTNode>("VALUE_END");
  public static final ASTType<CategoryFieldASTNode> CATEGORY_FIELD = new ASTType<CategoryFieldASTNode>("CATEGORY_FIELD");
  // imported parsers
  private final PunctuationParser ip_Punctuation;
  /**
   * Matches the individual field values for ruleCategoryField.
   */
  private final ValueParser ip_Value;
  private IContext context;
  /**
   * Passed unchanged to ValueParser.ruleValue on every field value match.
   */
  private IPredicate catValuePredicate;

  public CategoryParser(PunctuationParser punctuationParser,ValueParser valueParser, IContext context, IPredicate catValuePredicate) {
    this.context = context;
    this.catValuePredicate = catValuePredicate;

    // import parsers
    this.ip_Punctuation = punctuationParser;
    this.ip_Value = valueParser;
  }

  @Override
  public ASTNode start(List<Word> theWords, int startPosition, int startCaret) {
    ASTNode out;
    out = ruleS(theWords, startPosition, startCaret);
    return out;
  }

  public ASTNode ruleS(List<Word> theWords, int startPosition, int startCaret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    // Rule S consists only of an end-of-input symbol at startPosition, so start never reaches the
    // category rules; those are called with their own projects and fields.
    Symbol self_1_eofSymbol = createEofSymbol(theWords, startPosition);
    astNode.setSymbol(theWords, self_1_eofSymbol);
    fireNonTerminalExit("S", astNode.accepted, theWords, startPosition, astNode.length);
    return astNode;
  }

  /**
   * The first value becomes the "head" child and each further value a "tail" child; the result is
   * accepted only when the head value is accepted.
   */
  public ASTNode ruleNamedAttributeEnd(List<Word> theWords, int startPosition, int startCaret, Collection<Entity> contextProjects, Iterable<IField> fields) {
    fireNonTerminalEnter("NamedAttributeEnd");
    ASTNode astNode = new ASTNode(NAMED_ATTRIBUTE_END);
    int self_2_position = startPosition;
    Symbol self_3_p_concatenation = createConcatenationSymbol(self_2_position);
    Symbol self_4_p_concatenation = createConcatenationSymbol(self_2_position);
    CategoryValueASTNode self_5_p_callref = ruleCategoryValue(theWords, self_2_position, startCaret, contextProjects, fields);
    astNode.addChild("head", self_5_p_callref);
    self_4_p_concatenation.append(self_5_p_callref);
    // If the head fails, the comma loop is skipped and the inner concatenation keeps its
    // unaccepted state.
    if (self_5_p_callref.accepted) {
      self_4_p_concatenation.length += self_5_p_callref.length;
      self_2_position += self_5_p_callref.length;
      // any number of further values, each preceded by a comma
      Symbol self_8_p_transitive = createTransitiveSymbol(self_2_position);
      {
        Symbol self_9_p_concatenation;
        do {
          // A scratch position, so a failed iteration leaves self_2_position after the last
          // complete value.
          int loopPosition = self_2_position;
          self_9_p_concatenation = createConcatenationSymbol(loopPosition);
          // Optional spaces are allowed on both sides of the comma.
          ASTNode self_10_p_callref = ip_Punctuation.ruleoptSpace(theWords, loopPosition, startCaret);
          astNode.addChild(null, self_10_p_callref);
          self_9_p_concatenation.append(self_10_p_callref);
          if (self_10_p_callref.accepted) {
            self_9_p_concatenation.length += self_10_p_callref.length;
            loopPosition += self_10_p_callref.length;
            Symbol self_11_p_simple = createTerminalSymbol(theWords, loopPosition, ",", startCaret, "Category.another_filter_value", true);
            self_9_p_concatenation.append(self_11_p_simple);
            if (self_11_p_simple.accepted) {
              self_9_p_concatenation.length += self_11_p_simple.length;
              loopPosition += self_11_p_simple.length;
              ASTNode self_12_p_callref = ip_Punctuation.ruleoptSpace(theWords, loopPosition, startCaret);
              astNode.addChild(null, self_12_p_callref);
              self_9_p_concatenation.append(self_12_p_callref);
              if (self_12_p_callref.accepted) {
                self_9_p_concatenation.length += self_12_p_callref.length;
                loopPosition += self_12_p_callref.length;
                CategoryValueASTNode self_13_p_callref = ruleCategoryValue(theWords, loopPosition, startCaret, contextProjects, fields);
                astNode.addChild("tail", self_13_p_callref);
                self_9_p_concatenation.append(self_13_p_callref);
                // The iteration is accepted only when its tail value is; if the space, comma or
                // space before it fail, it stays unaccepted.
                self_9_p_concatenation.accepted = self_13_p_callref.accepted;
                self_9_p_concatenation.length += self_13_p_callref.length;
              }
            }
          }
          self_8_p_transitive.append(self_9_p_concatenation);
          // Breaking before the length is added means a trailing part such as ", " with no value
          // after it is not consumed: for "a, b," the loop keeps a and b and stops at the third
          // iteration.
          if (!(self_9_p_concatenation.accepted)) {
            break;
          }
          self_8_p_transitive.length += self_9_p_concatenation.length;
          self_2_position += self_9_p_concatenation.length;
        } while (true);
      }
      self_4_p_concatenation.append(self_8_p_transitive);
      // The outcome of the whole list rests on the repeated part once the head is accepted.
      self_4_p_concatenation.accepted = self_8_p_transitive.accepted;
      self_4_p_concatenation.length += self_8_p_transitive.length;
    }
    self_3_p_concatenation.append(self_4_p_concatenation);
    self_3_p_concatenation.accepted = self_4_p_concatenation.accepted;
    self_3_p_concatenation.length += self_4_p_concatenation.length;
    astNode.setSymbol(theWords, self_3_p_concatenation);
    fireNonTerminalExit("NamedAttributeEnd", astNode.accepted, theWords, startPosition, astNode.length);
    return astNode;
  }

  /**
   * Grammar: optional "-", a left field value, then an optional range end; the node's pos flag is
   * set only when all three parts are accepted.
   */
  public CategoryValueASTNode ruleCategoryValue(List<Word> theWords, int startPosition, int startCaret, Collection<Entity> contextProjects, Iterable<IField> fields) {
    fireNonTerminalEnter("CategoryValue");
    CategoryValueASTNode astNode = new CategoryValueASTNode(CATEGORY_VALUE);
    int self_14_position = startPosition;
    Symbol self_15_p_concatenation = createConcatenationSymbol(self_14_position);
    Symbol self_16_p_terminal = createTerminalSymbol(theWords, self_14_position, "-", startCaret, "Category.exclude_value", false);
    // Wrapping the dash in an optional symbol lets the rule continue when no dash is present, with
    // the optional part having length zero.
    Symbol self_17_p_optional = createOptionalSymbol(self_14_position, self_16_p_terminal);
    self_15_p_concatenation.append(self_17_p_optional);
    if (self_17_p_optional.accepted) {
      self_15_p_concatenation.length += self_17_p_optional.length;
      self_14_position += self_17_p_optional.length;
      // The left value is stored as "leftValue" and the range end as "rangeEnd", so a single value
      // and a range share one node shape.
      CategoryFieldASTNode self_19_p_callref = ruleCategoryField(theWords, self_14_position, startCaret, contextProjects, fields);
      astNode.addChild("leftValue", self_19_p_callref);
      self_15_p_concatenation.append(self_19_p_callref);
      if (self_19_p_callref.accepted) {
        self_15_p_concatenation.length += self_19_p_callref.length;
        self_14_position += self_19_p_callref.length;
        ASTNode self_20_p_callref = ruleValueEnd(theWords, self_14_position, startCaret, contextProjects, fields);
        astNode.addChild("rangeEnd", self_20_p_callref);
        self_15_p_concatenation.append(self_20_p_callref);
        if (self_20_p_callref.accepted) {
          self_15_p_concatenation.length += self_20_p_callref.length;
          self_14_position += self_20_p_callref.length;
          // The custom symbol marks the point where the semantic action below runs, after every
          // part has matched.
          Symbol self_21_p_actions = createCustomSymbol(self_14_position);
          // a value without the leading dash is included, otherwise excluded
          astNode.pos = self_17_p_optional.length == 0;
          self_15_p_concatenation.append(self_21_p_actions);
          self_15_p_concatenation.accepted = self_21_p_actions.accepted;
          self_15_p_concatenation.length += self_21_p_actions.length;
        }
      }
    }
    astNode.setSymbol(theWords, self_15_p_concatenation);
    fireNonTerminalExit("CategoryValue", astNode.accepted, theWords, startPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleValueEnd(List<Word> theWords, int startPosition, int startCaret, Collection<Entity> contextProjects, Iterable<IField> fields) {
    fireNonTerminalEnter("ValueEnd");
    ASTNode astNode = new ASTNode(VALUE_END);
    // optional range end: '..' followed by the right value
    int self_22_position = startPosition;
    Symbol self_23_p_concatenation = createConcatenationSymbol(self_22_position);
    // Spaces are allowed on both sides of "..".
    ASTNode self_24_p_callref = ip_Punctuation.ruleoptSpace(theWords, self_22_position, startCaret);
    astNode.addChild(null, self_24_p_callref);
    self_23_p_concatenation.append(self_24_p_callref);
    if (self_24_p_callref.accepted) {
      self_23_p_concatenation.length += self_24_p_callref.length;
      self_22_position += self_24_p_callref.length;
      Symbol self_25_p_simple = createTerminalSymbol(theWords, self_22_position, "..", startCaret, "Category.range_of_values", true);
      self_23_p_concatenation.append(self_25_p_simple);
      if (self_25_p_simple.accepted) {
        self_23_p_concatenation.length += self_25_p_simple.length;
        self_22_position += self_25_p_simple.length;
        ASTNode self_26_p_callref = ip_Punctuation.ruleoptSpace(theWords, self_22_position, startCaret);
        astNode.addChild(null, self_26_p_callref);
        self_23_p_concatenation.append(self_26_p_callref);
        if (self_26_p_callref.accepted) {
          self_23_p_concatenation.length += self_26_p_callref.length;
          self_22_position += self_26_p_callref.length;
          // The right side of a range goes through the same field rule as the left side, so it
          // gets the same error checks.
          CategoryFieldASTNode self_27_p_callref = ruleCategoryField(theWords, self_22_position, startCaret, contextProjects, fields);
          astNode.addChild("rightValue", self_27_p_callref);
          self_23_p_concatenation.append(self_27_p_callref);
          // The range is accepted only when its right value is; a ".." with nothing valid after it
          // leaves the concatenation unaccepted.
          self_23_p_concatenation.accepted = self_27_p_callref.accepted;
          self_23_p_concatenation.length += self_27_p_callref.length;
        }
      }
    }
    // Built from startPosition rather than the advanced position, so the optional wraps the whole
    // range end and a value without a range can still stand.
    Symbol self_28_p_optional = createOptionalSymbol(startPosition, self_23_p_concatenation);
    astNode.setSymbol(theWords, self_28_p_optional);
    fireNonTerminalExit("ValueEnd", astNode.accepted, theWords, startPosition, astNode.length);
    return astNode;
  }

  /**
   * Resolves one value against the given fields and stores the resolved field and values, or a
   * parse error, on the returned node.
   */
  public CategoryFieldASTNode ruleCategoryField(List<Word> theWords, int startPosition, int startCaret, Collection<Entity> contextProjects, Iterable<IField> fields) {
    fireNonTerminalEnter("CategoryField");
    CategoryFieldASTNode astNode = new CategoryFieldASTNode(CATEGORY_FIELD);
    int self_29_position = startPosition;
    Symbol self_30_p_concatenation = createConcatenationSymbol(self_29_position);
    // The value parser gets the merged tree keys of all fields, so one word can match a value from
    // any of them.
    ValueParser.ValueASTNode self_31_p_callref = ip_Value.ruleValue(theWords, self_29_position, startCaret, getTreeKeys(fields), contextProjects, fields, catValuePredicate, SuggestProcessor.VALUE_PROCESSOR);
    astNode.addChild("value", self_31_p_callref);
    self_30_p_concatenation.append(self_31_p_callref);
    if (self_31_p_callref.accepted) {
      self_30_p_concatenation.length += self_31_p_callref.length;
      self_29_position += self_31_p_callref.length;
      Symbol self_32_p_actions = createCustomSymbol(self_29_position);
      // Three outcomes, tried in order: an identifier the value parser could not resolve gives
      // UnknownCategoryValue; a zero-length match or an empty identifier gives EmptyCategoryValue;
      // otherwise the field and its values are kept.
      if (self_31_p_callref.badIdentifier) {
        astNode.error = new UnknownCategoryValue(fields, self_31_p_callref.identifier, contextProjects);
      } else if (self_31_p_callref.length == 0 || isEmpty(self_31_p_callref.identifier)) {
        astNode.error = new EmptyCategoryValue(fields);
      } else {
        astNode.field = self_31_p_callref.contextField;
        astNode.fieldValues = (List<IFieldValue>) self_31_p_callref.treeValues;
      }
      self_30_p_concatenation.append(self_32_p_actions);
      // Acceptance comes from the action symbol, not from the error, so a node carrying an error
      // can still be accepted and consume words.
      self_30_p_concatenation.accepted = self_32_p_actions.accepted;
      self_30_p_concatenation.length += self_32_p_actions.length;
    }
    astNode.setSymbol(theWords, self_30_p_concatenation);
    fireNonTerminalExit("CategoryField", astNode.accepted, theWords, startPosition, astNode.length);
    return astNode;
  }

  /**
   * Merges the tree keys of all fields without duplicates, in the order first seen: fields with
   * keys [a, b] and [b, c] give a, b, c; no fields give an empty set.
   */
  private Iterable<String> getTreeKeys(Iterable<IField> fields) {
    Set<String> treeKeys = SetSequence.fromSet(new LinkedHashSet<String>());
    for(IField field : Sequence.fromIterable(fields)) {
      SetSequence.fromSet(treeKeys).addSequence(Sequence.fromIterable(field.getTreeKeys()));
    }
    return treeKeys;
  }

  /**
   * Returns both imported parsers, punctuation first and then value.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{
      ip_Punctuation, ip_Value};
  }

  /**
   * Only null and the zero-length string count as empty; a string of spaces does not.
   */
  public static boolean isEmpty(final String value) {
    return value == null || value.length() == 0;
  }

  public static class CategoryValueASTNode extends ASTNode {
    /**
     * True when the value had no leading dash and is included, false when it is excluded.
     */
    public boolean pos;
    public CategoryValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class CategoryFieldASTNode extends ASTNode {
    /**
     * After an accepted match, either field and fieldValues are set or error is set, never both.
     */
    public IField field;
    public List<IFieldValue> fieldValues;
    public ParseErrorImpl error;
    public CategoryFieldASTNode(ASTType astType) {
      super(astType);
    }
  }
}
