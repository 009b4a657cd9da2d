/*
 * Parses one search value in one of three forms: wrapped in braces, wrapped in double quotes, or
 * bare. Each form hands the value text to the tree-search parser's fixed-value rule, passing its
 * own set of stop words. ruleValue tries the brace form, then the quoted form, then the bare form,
 * and copies the result fields of the matching alternative's first "fixed" child into its
 * ValueASTNode. The brace and quote forms record in closed whether the closing delimiter was seen.
 * They also accept end of input in its place, so an unfinished value still parses.
 */
package jetbrains.youtrack.search.parser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IField;

/**
 * Grammar rules for a single value. Each rule fires enter and exit events around its work and
 * builds its node from a symbol that collects the matched pieces.
 */
public class ValueParser extends BaseParser {
  /**
   * Node types for the rules below; the typed ones tell callers which node subclass a rule
   * returns.
   */
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ValueASTNode> VALUE = new ASTType<ValueASTNode>("VALUE");
  public static final ASTType<ASTNode> SIMPLE_VALUE = new ASTType<ASTNode>("SIMPLE_VALUE");
  public static final ASTType<ComplexValueASTNode> COMPLEX_VALUE = new ASTType<ComplexValueASTNode>("COMPLEX_VALUE");
  public static final ASTType<QuotedValueASTNode> QUOTED_VALUE = new ASTType<QuotedValueASTNode>("QUOTED_VALUE");

  /**
   * Parses the value text itself in all three forms, via ruleTreeValueFixed.
   */
  private final TreeSearchParser ip_TreeSearch;
  /**
   * Supplies the optional-space rule used around the value inside braces and quotes.
   */
  private final PunctuationParser ip_Punctuation;

  /**
   * Both helpers are held for the parser's lifetime and are also reported by getImportedParsers.
   */
  public ValueParser(TreeSearchParser ip_TreeSearch, PunctuationParser ip_Punctuation) {
    this.ip_TreeSearch = ip_TreeSearch;
    this.ip_Punctuation = ip_Punctuation;
  }

  @Override
  public ASTNode start(List<Word> in, int inPosition, int caret) {
    ASTNode out = ruleS(in, inPosition, caret);
    return out;
  }

  public ASTNode ruleS(List<Word> in, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode node = new ASTNode(S);
    Symbol nodeSymbol = createEofSymbol(in, inPosition);
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("S", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * The tree keys, context projects and fields, predicate and suggest processor are passed
   * unchanged to whichever alternative runs. The returned node holds the chosen alternative's
   * value data plus the closed flag.
   */
  public ValueASTNode ruleValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, SuggestProcessor suggestProcessor) {
    fireNonTerminalEnter("Value");
    ValueASTNode node = new ValueASTNode(VALUE);
    // Index of the next unread word; it only advances once the alternation as a whole has been
    // accepted.
    int $lastPosition = inPosition;
    Symbol nodeSymbol = createConcatenationSymbol($lastPosition);
    {
      {
        // Each branch below runs only while this alternation is still unaccepted, so the first
        // accepted branch wins. The order gives the brace form priority, then the quote form, then
        // the bare form.
        Symbol complexSymbol = createAlternationSymbol($lastPosition);
        {
          if (!(complexSymbol.accepted)) {
            Symbol $symbol_1_complexSymbol = createConcatenationSymbol($lastPosition);
            // A branch-local copy of the position, so a failed branch leaves the outer position
            // unchanged for the next branch.
            int $lastPosition_1 = $lastPosition;
            ComplexValueASTNode complexValueNode1;
            complexValueNode1 = ruleComplexValue(in, $lastPosition_1, caret, treeKeys, contextProjects, contextFields, predicate, suggestProcessor);
            // The child is attached whether or not it matched, so the node can also hold failed
            // children from earlier branches.
            node.addChild("complexValue", complexValueNode1);
            $symbol_1_complexSymbol.append(complexValueNode1);
            if (complexValueNode1.accepted) {
              $symbol_1_complexSymbol.length += complexValueNode1.length;
              $lastPosition_1 += complexValueNode1.length;
              Symbol customSymbol;
              // The branch's acceptance is finally taken from this custom symbol placed just after
              // the child, not from the child alone.
              customSymbol = createCustomSymbol($lastPosition_1);
              // The child reaches acceptance only by way of its fixed step, so its first "fixed"
              // child is the TreeValueFixedASTNode holding the value data that is copied here and
              // in the next three lines.
              node.contextField = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(complexValueNode1, "fixed")).first()).contextField;
              node.treeValues = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(complexValueNode1, "fixed")).first()).treeValues;
              node.identifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(complexValueNode1, "fixed")).first()).identifier;
              node.badIdentifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(complexValueNode1, "fixed")).first()).badIdentifier;
              // True only if the closing brace was matched; false when the value ran to end of
              // input.
              node.closed = complexValueNode1.closed;
              $symbol_1_complexSymbol.append(customSymbol);
              $symbol_1_complexSymbol.accepted = customSymbol.accepted;
              $symbol_1_complexSymbol.length += customSymbol.length;
            }
            // Acceptance is always copied, but length only on success, so a failed branch adds no
            // length to the alternation.
            complexSymbol.accepted = $symbol_1_complexSymbol.accepted;
            complexSymbol.append($symbol_1_complexSymbol);
            if ($symbol_1_complexSymbol.accepted) {
              complexSymbol.length = $symbol_1_complexSymbol.length;
            }
          }
          // The quoted form is tried only if the brace form failed.
          if (!(complexSymbol.accepted)) {
            Symbol $symbol_1_complexSymbol = createConcatenationSymbol($lastPosition);
            int $lastPosition_1 = $lastPosition;
            QuotedValueASTNode quotedValueNode1;
            quotedValueNode1 = ruleQuotedValue(in, $lastPosition_1, caret, treeKeys, contextProjects, contextFields, predicate, suggestProcessor);
            node.addChild("quotedValue", quotedValueNode1);
            $symbol_1_complexSymbol.append(quotedValueNode1);
            if (quotedValueNode1.accepted) {
              $symbol_1_complexSymbol.length += quotedValueNode1.length;
              $lastPosition_1 += quotedValueNode1.length;
              Symbol customSymbol;
              customSymbol = createCustomSymbol($lastPosition_1);
              node.contextField = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(quotedValueNode1, "fixed")).first()).contextField;
              node.treeValues = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(quotedValueNode1, "fixed")).first()).treeValues;
              node.identifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(quotedValueNode1, "fixed")).first()).identifier;
              node.badIdentifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(quotedValueNode1, "fixed")).first()).badIdentifier;
              // Mirrors the brace case: true only when the closing quote was matched.
              node.closed = quotedValueNode1.closed;
              $symbol_1_complexSymbol.append(customSymbol);
              $symbol_1_complexSymbol.accepted = customSymbol.accepted;
              $symbol_1_complexSymbol.length += customSymbol.length;
            }
            complexSymbol.accepted = $symbol_1_complexSymbol.accepted;
            complexSymbol.append($symbol_1_complexSymbol);
            if ($symbol_1_complexSymbol.accepted) {
              complexSymbol.length = $symbol_1_complexSymbol.length;
            }
          }
          // The bare form is the last resort. It has no delimiters and uses the broadest stop
          // words.
          if (!(complexSymbol.accepted)) {
            Symbol $symbol_1_complexSymbol = createConcatenationSymbol($lastPosition);
            int $lastPosition_1 = $lastPosition;
            ASTNode simpleValueNode1;
            simpleValueNode1 = ruleSimpleValue(in, $lastPosition_1, caret, treeKeys, contextProjects, contextFields, predicate, suggestProcessor);
            node.addChild("simpleValue", simpleValueNode1);
            $symbol_1_complexSymbol.append(simpleValueNode1);
            if (simpleValueNode1.accepted) {
              $symbol_1_complexSymbol.length += simpleValueNode1.length;
              $lastPosition_1 += simpleValueNode1.length;
              Symbol customSymbol;
              customSymbol = createCustomSymbol($lastPosition_1);
              node.contextField = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(simpleValueNode1, "fixed")).first()).contextField;
              node.treeValues = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(simpleValueNode1, "fixed")).first()).treeValues;
              node.identifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(simpleValueNode1, "fixed")).first()).identifier;
              node.badIdentifier = ((TreeSearchParser.TreeValueFixedASTNode) Sequence.fromIterable(ASTNode.getChildren(simpleValueNode1, "fixed")).first()).badIdentifier;
              // A bare value has no closing delimiter, so it is never marked closed.
              node.closed = false;
              $symbol_1_complexSymbol.append(customSymbol);
              $symbol_1_complexSymbol.accepted = customSymbol.accepted;
              $symbol_1_complexSymbol.length += customSymbol.length;
            }
            complexSymbol.accepted = $symbol_1_complexSymbol.accepted;
            complexSymbol.append($symbol_1_complexSymbol);
            if ($symbol_1_complexSymbol.accepted) {
              complexSymbol.length = $symbol_1_complexSymbol.length;
            }
          }
        }
        // The alternation is added even when it fails, but length and position advance only on
        // success.
        nodeSymbol.append(complexSymbol);
        if (complexSymbol.accepted) {
          nodeSymbol.length += complexSymbol.length;
          $lastPosition += complexSymbol.length;
          Symbol endingSymbol;
          // This ending symbol sits at the position just past the value. Suggestions stop when
          // that position is at or past the word count. Example: with 3 words, a value starting at
          // index 1 and spanning 2 words ends at 3, and 3 >= 3 sets stopSuggest.
          endingSymbol = createCustomSymbol($lastPosition);
          endingSymbol.stopSuggest = endingSymbol.position >= ListSequence.fromList(in).count();
          nodeSymbol.append(endingSymbol);
          nodeSymbol.accepted = endingSymbol.accepted;
          nodeSymbol.length += endingSymbol.length;
        }
      }
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("Value", node.accepted, in, inPosition, node.length);
    // Marks the node as an atom after the exit event fires, passing whether its delimiter was
    // closed.
    node.setAtom(true, node.closed);
    return node;
  }

  /**
   * A single-step rule. Acceptance and length come straight from the fixed-value child, with no
   * optional spaces around it.
   */
  public ASTNode ruleSimpleValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, SuggestProcessor suggestProcessor) {
    fireNonTerminalEnter("SimpleValue");
    ASTNode node = new ASTNode(SIMPLE_VALUE);
    int $lastPosition = inPosition;
    Symbol nodeSymbol = createConcatenationSymbol($lastPosition);
    {
      TreeSearchParser.TreeValueFixedASTNode fixedNode1;
      // simpleStopWords ends the bare value at a space, comma or parenthesis.
      fixedNode1 = ip_TreeSearch.ruleTreeValueFixed(in, $lastPosition, caret, treeKeys, contextProjects, contextFields, predicate, simpleStopWords, suggestProcessor, "field");
      node.addChild("fixed", fixedNode1);
      nodeSymbol.append(fixedNode1);
      nodeSymbol.accepted = fixedNode1.accepted;
      nodeSymbol.length += fixedNode1.length;
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("SimpleValue", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * Matches "{", optional space, the value, optional space, then either "}" or end of input. Each
   * step runs only if the one before it was accepted.
   */
  public ComplexValueASTNode ruleComplexValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, SuggestProcessor suggestProcessor) {
    fireNonTerminalEnter("ComplexValue");
    ComplexValueASTNode node = new ComplexValueASTNode(COMPLEX_VALUE);
    int $lastPosition = inPosition;
    Symbol nodeSymbol = createConcatenationSymbol($lastPosition);
    {
      // If the input at this position is not "{", none of the later steps run and ruleValue moves
      // on to the quoted form.
      Symbol complexSymbol_1 = createTerminalSymbol(in, $lastPosition, "{", caret, "", false);
      nodeSymbol.append(complexSymbol_1);
      if (complexSymbol_1.accepted) {
        nodeSymbol.length += complexSymbol_1.length;
        $lastPosition += complexSymbol_1.length;
        ASTNode spaceNode2;
        spaceNode2 = ip_Punctuation.ruleoptSpace(in, $lastPosition, caret);
        node.addChild(null, spaceNode2);
        nodeSymbol.append(spaceNode2);
        // Only an accepted optional space lets parsing continue to the value; its length may be
        // zero.
        if (spaceNode2.accepted) {
          nodeSymbol.length += spaceNode2.length;
          $lastPosition += spaceNode2.length;
          {
            Symbol complexSymbol_3 = createConcatenationSymbol($lastPosition);
            {
              {
                TreeSearchParser.TreeValueFixedASTNode fixedNode4;
                // Inside braces only "}" stops the value, so it may contain spaces, commas and
                // parentheses.
                fixedNode4 = ip_TreeSearch.ruleTreeValueFixed(in, $lastPosition, caret, treeKeys, contextProjects, contextFields, predicate, complexStopWords, suggestProcessor, "field");
                node.addChild("fixed", fixedNode4);
                complexSymbol_3.append(fixedNode4);
                // The trailing space and closing alternation are tried only after the value text
                // is accepted.
                if (fixedNode4.accepted) {
                  complexSymbol_3.length += fixedNode4.length;
                  $lastPosition += fixedNode4.length;
                  ASTNode spaceNode5;
                  spaceNode5 = ip_Punctuation.ruleoptSpace(in, $lastPosition, caret);
                  node.addChild(null, spaceNode5);
                  complexSymbol_3.append(spaceNode5);
                  if (spaceNode5.accepted) {
                    complexSymbol_3.length += spaceNode5.length;
                    $lastPosition += spaceNode5.length;
                    // Closing alternation: "}" is tried first, and end of input is the fallback.
                    Symbol complexSymbol_6 = createAlternationSymbol($lastPosition);
                    {
                      if (!(complexSymbol_6.accepted)) {
                        Symbol $symbol_1_complexSymbol_6 = createConcatenationSymbol($lastPosition);
                        int $lastPosition_1 = $lastPosition;
                        Symbol complexSymbol_1_6 = createTerminalSymbol(in, $lastPosition_1, "}", caret, "", false);
                        $symbol_1_complexSymbol_6.append(complexSymbol_1_6);
                        if (complexSymbol_1_6.accepted) {
                          $symbol_1_complexSymbol_6.length += complexSymbol_1_6.length;
                          $lastPosition_1 += complexSymbol_1_6.length;
                          Symbol customSymbol;
                          customSymbol = createCustomSymbol($lastPosition_1);
                          // The only place this rule sets closed; it stays false otherwise.
                          node.closed = true;
                          $symbol_1_complexSymbol_6.append(customSymbol);
                          $symbol_1_complexSymbol_6.accepted = customSymbol.accepted;
                          $symbol_1_complexSymbol_6.length += customSymbol.length;
                        }
                        complexSymbol_6.accepted = $symbol_1_complexSymbol_6.accepted;
                        complexSymbol_6.append($symbol_1_complexSymbol_6);
                        if ($symbol_1_complexSymbol_6.accepted) {
                          complexSymbol_6.length = $symbol_1_complexSymbol_6.length;
                        }
                      }
                      // Fallback for an unterminated value such as "{ab" at the end of input. The
                      // rule still succeeds, but closed stays false.
                      if (!(complexSymbol_6.accepted)) {
                        Symbol endingSymbol;
                        endingSymbol = createEofSymbol(in, $lastPosition);
                        complexSymbol_6.accepted = endingSymbol.accepted;
                        complexSymbol_6.append(endingSymbol);
                        if (endingSymbol.accepted) {
                          complexSymbol_6.length = endingSymbol.length;
                        }
                      }
                    }
                    complexSymbol_3.append(complexSymbol_6);
                    complexSymbol_3.accepted = complexSymbol_6.accepted;
                    complexSymbol_3.length += complexSymbol_6.length;
                  }
                }
              }
            }
            nodeSymbol.append(complexSymbol_3);
            // The rule's acceptance comes from the inner sequence, which in turn depends on the
            // closing alternation.
            nodeSymbol.accepted = complexSymbol_3.accepted;
            nodeSymbol.length += complexSymbol_3.length;
          }
        }
      }
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("ComplexValue", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * The same structure as ruleComplexValue, with a double quote as both the opening and the
   * closing delimiter.
   */
  public QuotedValueASTNode ruleQuotedValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Collection<Entity> contextProjects, Iterable<IField> contextFields, IPredicate predicate, SuggestProcessor suggestProcessor) {
    fireNonTerminalEnter("QuotedValue");
    QuotedValueASTNode node = new QuotedValueASTNode(QUOTED_VALUE);
    int $lastPosition = inPosition;
    Symbol nodeSymbol = createConcatenationSymbol($lastPosition);
    {
      // The opening delimiter is a double quote; without it the remaining steps are skipped.
      Symbol complexSymbol_1 = createTerminalSymbol(in, $lastPosition, "\"", caret, "", false);
      nodeSymbol.append(complexSymbol_1);
      if (complexSymbol_1.accepted) {
        nodeSymbol.length += complexSymbol_1.length;
        $lastPosition += complexSymbol_1.length;
        ASTNode spaceNode2;
        spaceNode2 = ip_Punctuation.ruleoptSpace(in, $lastPosition, caret);
        node.addChild(null, spaceNode2);
        nodeSymbol.append(spaceNode2);
        if (spaceNode2.accepted) {
          nodeSymbol.length += spaceNode2.length;
          $lastPosition += spaceNode2.length;
          {
            Symbol complexSymbol_3 = createConcatenationSymbol($lastPosition);
            {
              {
                TreeSearchParser.TreeValueFixedASTNode fixedNode4;
                // Only a double quote stops the value here, so spaces and punctuation between the
                // quotes stay part of it.
                fixedNode4 = ip_TreeSearch.ruleTreeValueFixed(in, $lastPosition, caret, treeKeys, contextProjects, contextFields, predicate, quotedStopWords, suggestProcessor, "field");
                node.addChild("fixed", fixedNode4);
                complexSymbol_3.append(fixedNode4);
                if (fixedNode4.accepted) {
                  complexSymbol_3.length += fixedNode4.length;
                  $lastPosition += fixedNode4.length;
                  ASTNode spaceNode5;
                  spaceNode5 = ip_Punctuation.ruleoptSpace(in, $lastPosition, caret);
                  node.addChild(null, spaceNode5);
                  complexSymbol_3.append(spaceNode5);
                  if (spaceNode5.accepted) {
                    complexSymbol_3.length += spaceNode5.length;
                    $lastPosition += spaceNode5.length;
                    Symbol complexSymbol_6 = createAlternationSymbol($lastPosition);
                    {
                      if (!(complexSymbol_6.accepted)) {
                        Symbol $symbol_1_complexSymbol_6 = createConcatenationSymbol($lastPosition);
                        int $lastPosition_1 = $lastPosition;
                        // The closing quote is tried before the end-of-input fallback.
                        Symbol complexSymbol_1_6 = createTerminalSymbol(in, $lastPosition_1, "\"", caret, "", false);
                        $symbol_1_complexSymbol_6.append(complexSymbol_1_6);
                        if (complexSymbol_1_6.accepted) {
                          $symbol_1_complexSymbol_6.length += complexSymbol_1_6.length;
                          $lastPosition_1 += complexSymbol_1_6.length;
                          Symbol customSymbol;
                          customSymbol = createCustomSymbol($lastPosition_1);
                          // Set only when the closing quote matched, so an unterminated quoted
                          // value ends with closed false.
                          node.closed = true;
                          $symbol_1_complexSymbol_6.append(customSymbol);
                          $symbol_1_complexSymbol_6.accepted = customSymbol.accepted;
                          $symbol_1_complexSymbol_6.length += customSymbol.length;
                        }
                        complexSymbol_6.accepted = $symbol_1_complexSymbol_6.accepted;
                        complexSymbol_6.append($symbol_1_complexSymbol_6);
                        if ($symbol_1_complexSymbol_6.accepted) {
                          complexSymbol_6.length = $symbol_1_complexSymbol_6.length;
                        }
                      }
                      // Accepts a quoted value left open at the end of input, as in the brace
                      // form.
                      if (!(complexSymbol_6.accepted)) {
                        Symbol endingSymbol;
                        endingSymbol = createEofSymbol(in, $lastPosition);
                        complexSymbol_6.accepted = endingSymbol.accepted;
                        complexSymbol_6.append(endingSymbol);
                        if (endingSymbol.accepted) {
                          complexSymbol_6.length = endingSymbol.length;
                        }
                      }
                    }
                    complexSymbol_3.append(complexSymbol_6);
                    complexSymbol_3.accepted = complexSymbol_6.accepted;
                    complexSymbol_3.length += complexSymbol_6.length;
                  }
                }
              }
            }
            nodeSymbol.append(complexSymbol_3);
            nodeSymbol.accepted = complexSymbol_3.accepted;
            nodeSymbol.length += complexSymbol_3.length;
          }
        }
      }
    }
    node.setSymbol(in, nodeSymbol);
    fireNonTerminalExit("QuotedValue", node.accepted, in, inPosition, node.length);
    return node;
  }

  /**
   * Stop words for bare values: a space, comma, or either parenthesis ends the value.
   */
  private Iterable<String> simpleStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), " ", ",", "(", ")");
  /**
   * Stop words inside braces: only the closing brace.
   */
  private Iterable<String> complexStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), "}");
  /**
   * Stop words inside quotes: only the double quote.
   */
  private Iterable<String> quotedStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), "\"");

  /**
   * Reports the two helper parsers given to the constructor, tree search first.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_TreeSearch, ip_Punctuation};
  }

  /**
   * Result of ruleValue. The first four fields are copied from the fixed-value child of the chosen
   * alternative; closed reports whether a delimiter was closed.
   */
  public static class ValueASTNode extends ASTNode {
    public IField contextField;
    public List<? extends Object> treeValues;
    public String identifier;
    public boolean badIdentifier;
    public boolean closed;

    public ValueASTNode(ASTType type) {
      super(type);
    }
  }

  /**
   * Result of the brace rule; closed is true only when a "}" was matched.
   */
  public static class ComplexValueASTNode extends ASTNode {
    public boolean closed;

    public ComplexValueASTNode(ASTType type) {
      super(type);
    }
  }

  /**
   * Result of the quote rule; closed is true only when the closing quote was matched.
   */
  public static class QuotedValueASTNode extends ASTNode {
    public boolean closed;

    public QuotedValueASTNode(ASTType type) {
      super(type);
    }
  }
}
