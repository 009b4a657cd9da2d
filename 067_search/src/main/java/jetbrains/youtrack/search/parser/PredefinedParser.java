/*
 * Recursive-descent rules for the sort and has clauses of a search query: a comma-separated list
 * of sort fields, each optionally followed by an ascending or descending keyword, and a
 * comma-separated list of field names, each optionally led by a minus sign. Each rule walks a list
 * of Words from a start index and builds Symbols that record acceptance and consumed length. It
 * returns an ASTNode whose subclass carries the semantic result. Spacing is delegated to
 * PunctuationParser.ruleoptSpace, and field names go to ValueParser.ruleValue together with the
 * tree keys of field beans fetched from ServiceLocator. Resolution problems are stored in node
 * error fields rather than by rejecting the parse, so callers must check both accepted and error.
 */
package jetbrains.youtrack.search.parser;

import java.util.Collection;
import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.search.LiteralUtils;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.search.parser.predicate.HasCategoryPredicate;
import jetbrains.youtrack.search.parser.predicate.SortCategoryPredicate;

public class PredefinedParser extends BaseParser {

  /**
   * Node type tags, one per rule; SORT_PAIR, SORT_DIR and HAS_FIELD use subclasses that carry the
   * resolved field, the direction or the polarity.
   */
  public static final ASTType<ASTNode> S = new ASTType<>("S");
  public static final ASTType<ASTNode> SORT_END = new ASTType<>("SORT_END");
  public static final ASTType<ASTNode> HAS_END = new ASTType<>("HAS_END");
  public static final ASTType<SortPairASTNode> SORT_PAIR = new ASTType<>("SORT_PAIR");
  public static final ASTType<SortDirASTNode> SORT_DIR = new ASTType<>("SORT_DIR");
  public static final ASTType<HasFieldASTNode> HAS_FIELD = new ASTType<>("HAS_FIELD");
  
  /**
   * Imported sub-parsers, fixed at construction and used by every rule call; getImportedParsers
   * exposes these same two instances.
   */
  private final PunctuationParser ip_Punctuation;
  private final ValueParser ip_Value;

  public PredefinedParser(PunctuationParser ip_Punctuation, ValueParser ip_Value) {
    this.ip_Punctuation = ip_Punctuation;
    this.ip_Value = ip_Value;
  }

  @Override
  public ASTNode start(List<Word> in, int startFrom, int caret) {
    // Only the S rule runs from this entry point; ruleSortEnd and ruleHasEnd are not reached from
    // here.
    ASTNode out = ruleS(in, startFrom, caret);
    return out;
  }

  /**
   * Builds an S node whose whole symbol is the one createEofSymbol returns at startFrom, so no
   * other rule of this class is applied.
   */
  public ASTNode ruleS(List<Word> in, final int startFrom, int caret) {
    fireNonTerminalEnter("S");
    ASTNode node = new ASTNode(S);

    {
      {
        Symbol symbol = createEofSymbol(in, startFrom);
        node.setSymbol(in, symbol);
      }
    }
    // The exit event reads node.accepted and node.length only after setSymbol has attached the
    // built symbol, so that call must stay before it; every rule here keeps this order.
    fireNonTerminalExit("S", node.accepted, in, startFrom, node.length);

    return node;
  }

  /**
   * Grammar shape is SortPair (optSpace "," optSpace SortPair)*, with the first pair stored as
   * child "head" and each later pair as child "tail".
   */
  public ASTNode ruleSortEnd(List<Word> in, final int startFrom, int caret) {
    fireNonTerminalEnter("SortEnd");
    ASTNode node = new ASTNode(SORT_END);

    int i = startFrom;
    Symbol symbol = createConcatenationSymbol(i);
    {
      {
        ASTNode head;
        head = ruleSortPair(in, i, caret);
        node.addChild("head", head);
        symbol.append(head);
        // If the first pair fails, no comma-separated tail is tried, and the node's symbol holds
        // just that failed head.
        if (head.accepted) {
          symbol.length += head.length;
          i += head.length;
          {
            int k = i;
            Symbol symbol2 = createTransitiveSymbol(k);
            // Each pass tries one comma-plus-pair group starting at k, and k and symbol2.length
            // advance only when the whole group is accepted. Example: the head matched 2 words,
            // one group matched 4, and the next pass finds no comma. Then symbol2.length is 4 and
            // symbol.length is 2 + 4 = 6, while the failed pass's partial optSpace and comma
            // length is not counted.
            do {
              int j = k;
              {
                Symbol symbol3 = createConcatenationSymbol(j);
                {
                  ASTNode optSpace1;
                  optSpace1 = ip_Punctuation.ruleoptSpace(in, j, caret);
                  node.addChild(null, optSpace1);
                  symbol3.append(optSpace1);
                  if (optSpace1.accepted) {
                    symbol3.length += optSpace1.length;
                    j += optSpace1.length;
                    {
                      Symbol symbol4 = createTerminalSymbol(in, j, ",", caret, "Predefined.another_sort_field", true);
                      symbol3.append(symbol4);
                      if (symbol4.accepted) {
                        symbol3.length += symbol4.length;
                        j += symbol4.length;
                        {
                          ASTNode optSpace;
                          optSpace = ip_Punctuation.ruleoptSpace(in, j, caret);
                          node.addChild(null, optSpace);
                          symbol3.append(optSpace);
                          if (optSpace.accepted) {
                            symbol3.length += optSpace.length;
                            j += optSpace.length;
                            {
                              ASTNode tail;
                              tail = ruleSortPair(in, j, caret);
                              node.addChild("tail", tail);
                              symbol3.append(tail);
                              // The group's acceptance is decided by the tail pair alone, because
                              // every earlier step had to be accepted to reach this point.
                              symbol3.accepted = tail.accepted;
                              symbol3.length += tail.length;
                            }
                          }
                        }
                      }
                    }
                  }
                }
                symbol2.append(symbol3);
                if (symbol3.accepted) {
                  symbol2.length += symbol3.length;
                  k += symbol3.length;
                } else {
                  // This break is the loop's only exit; the acceptance of the whole repetition is
                  // taken from the transitive symbol.
                  symbol.append(symbol2);
                  symbol.accepted = symbol2.accepted;
                  symbol.length += symbol2.length;
                  break;
                }
              }
            } while (true);
          }
        }
      }
    }
    node.setSymbol(in, symbol);
    fireNonTerminalExit("SortEnd", node.accepted, in, startFrom, node.length);

    return node;
  }

  /**
   * Same list shape as ruleSortEnd, but over HasField items, and outContextProjects is passed
   * unchanged so that every item's ruleValue call gets the same project collection.
   */
  public ASTNode ruleHasEnd(List<Word> in, final int startFrom, int caret, Collection<Entity> outContextProjects) {
    fireNonTerminalEnter("HasEnd");
    ASTNode node = new ASTNode(HAS_END);

    int i = startFrom;
    Symbol symbol = createConcatenationSymbol(i);
    {
      {
        HasFieldASTNode head_2;
        head_2 = ruleHasField(in, i, caret, outContextProjects);
        node.addChild("head", head_2);
        symbol.append(head_2);
        if (head_2.accepted) {
          symbol.length += head_2.length;
          i += head_2.length;
          {
            int k = i;
            Symbol symbol2 = createTransitiveSymbol(k);
            do {
              int j = k;
              {
                Symbol symbol3 = createConcatenationSymbol(j);
                {
                  ASTNode optSpace1;
                  optSpace1 = ip_Punctuation.ruleoptSpace(in, j, caret);
                  node.addChild(null, optSpace1);
                  symbol3.append(optSpace1);
                  if (optSpace1.accepted) {
                    symbol3.length += optSpace1.length;
                    j += optSpace1.length;
                    {
                      Symbol symbol4 = createTerminalSymbol(in, j, ",", caret, "Predefined.has_another_field", true);
                      symbol3.append(symbol4);
                      if (symbol4.accepted) {
                        symbol3.length += symbol4.length;
                        j += symbol4.length;
                        {
                          ASTNode optSpace;
                          optSpace = ip_Punctuation.ruleoptSpace(in, j, caret);
                          node.addChild(null, optSpace);
                          symbol3.append(optSpace);
                          if (optSpace.accepted) {
                            symbol3.length += optSpace.length;
                            j += optSpace.length;
                            {
                              HasFieldASTNode tail_3;
                              tail_3 = ruleHasField(in, j, caret, outContextProjects);
                              node.addChild("tail", tail_3);
                              symbol3.append(tail_3);
                              symbol3.accepted = tail_3.accepted;
                              symbol3.length += tail_3.length;
                            }
                          }
                        }
                      }
                    }
                  }
                }
                symbol2.append(symbol3);
                // As in ruleSortEnd, only a fully accepted group moves k forward; the first
                // failing group closes the list.
                if (symbol3.accepted) {
                  symbol2.length += symbol3.length;
                  k += symbol3.length;
                } else {
                  symbol.append(symbol2);
                  symbol.accepted = symbol2.accepted;
                  symbol.length += symbol2.length;
                  break;
                }
              }
            } while (true);
          }
        }
      }
    }
    node.setSymbol(in, symbol);
    fireNonTerminalExit("HasEnd", node.accepted, in, startFrom, node.length);

    return node;
  }

  /**
   * Parses one sort field name followed by an optional direction, stored as children "value" and
   * "d".
   */
  public SortPairASTNode ruleSortPair(List<Word> in, final int startFrom, int caret) {
    fireNonTerminalEnter("SortPair");

    SortPairASTNode node = new SortPairASTNode(SORT_PAIR);

    int i = startFrom;
    Symbol symbol = createConcatenationSymbol(i);
    {
      {
        ValueParser.ValueASTNode value_1;
        // Tree keys of the sort-by field bean, the sort category predicate and the sort suggest
        // processor go to ruleValue; both beans are looked up from ServiceLocator on every call,
        // not cached.
        value_1 = ip_Value.ruleValue(in, i, caret, ((IField) ServiceLocator.getBean("predefinedFieldSortBy")).getTreeKeys(), null, null, SortCategoryPredicate.get(), SuggestProcessor.SORT_FIELD_PROCESSOR);
        node.addChild("value", value_1);
        symbol.append(value_1);
        if (value_1.accepted) {
          symbol.length += value_1.length;
          i += value_1.length;
          {
            // The semantic action runs once the name is accepted and before the direction is
            // tried, so field or error are already set even if the rest of the pair fails.
            Symbol symbol2 = createCustomSymbol(i);
            {
              // The checks are ordered and exclusive: an unknown name reports its identifier, an
              // empty match reports that a field is expected, and only otherwise is a field kept.
              // So at most one of field and error is set, both stay null when treeValues is empty,
              // and none of them changes acceptance.
              if (value_1.badIdentifier) {
                node.error = new ParseErrorImpl(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Can_t_sort_by_{0}", value_1.identifier));
              } else if (value_1.length == 0) {
                node.error = new ParseErrorImpl(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Sort_field_is_expected"));
              } else if (ListSequence.fromList(value_1.treeValues).isNotEmpty()) {
                // Only the first tree value is used, and it must be a BaseFieldNode or the cast
                // throws ClassCastException.
                node.field = ((BaseFieldNode) ListSequence.fromList(value_1.treeValues).first()).getField();
              }
            }
            symbol.append(symbol2);
            if (symbol2.accepted) {
              symbol.length += symbol2.length;
              i += symbol2.length;
              {
                // The direction group is optSpace then SortDir, tried from i; createOptionalSymbol
                // wraps it at i, and its acceptance becomes the pair's.
                int j = i;
                Symbol symbol3 = createConcatenationSymbol(j);
                {
                  ASTNode optSpace1;
                  optSpace1 = ip_Punctuation.ruleoptSpace(in, j, caret);
                  node.addChild(null, optSpace1);
                  symbol3.append(optSpace1);
                  if (optSpace1.accepted) {
                    symbol3.length += optSpace1.length;
                    j += optSpace1.length;
                    {
                      SortDirASTNode d_2;
                      d_2 = ruleSortDir(in, j, caret);
                      node.addChild("d", d_2);
                      symbol3.append(d_2);
                      symbol3.accepted = d_2.accepted;
                      symbol3.length += d_2.length;
                    }
                  }
                }
                Symbol symbol4 = createOptionalSymbol(i, symbol3);
                symbol.append(symbol4);
                symbol.accepted = symbol4.accepted;
                symbol.length += symbol4.length;
              }
            }
          }
        }
      }
    }
    node.setSymbol(in, symbol);
    fireNonTerminalExit("SortPair", node.accepted, in, startFrom, node.length);

    return node;
  }

  /**
   * An alternation of the asc and desc literals from LiteralUtils; each branch resets i to
   * startFrom, and the desc branch is tried only when asc was not accepted.
   */
  public SortDirASTNode ruleSortDir(List<Word> in, final int startFrom, int caret) {
    fireNonTerminalEnter("SortDir");

    SortDirASTNode node = new SortDirASTNode(SORT_DIR);

    int i = startFrom;
    Symbol symbol = createAlternationSymbol(i);
    {
      if (!symbol.accepted) {

        i = startFrom;
        {
          Symbol symbol2 = createConcatenationSymbol(i);
          {
            Symbol value2 = createTerminalSymbol(in, i, LiteralUtils.getAsc(), caret, "Predefined.ascending_order", true);
            symbol2.append(value2);
            if (value2.accepted) {
              symbol2.length += value2.length;
              i += value2.length;
              {
                Symbol symbol3 = createCustomSymbol(i);
                {
                  // This action runs only after the asc literal matched, so asc records which
                  // branch won; if neither branch matches, asc keeps its default false.
                  node.asc = true;
                }
                symbol2.append(symbol3);
                symbol2.accepted = symbol3.accepted;
                symbol2.length += symbol3.length;
              }
            }
          }
          symbol.accepted = symbol2.accepted;
          symbol.append(symbol2);
          if (symbol2.accepted) {
            // The alternation's length is assigned, not added, so it equals the winning branch's
            // length alone.
            symbol.length = symbol2.length;
          }
        }
      }
      if (!symbol.accepted) {

        i = startFrom;
        {
          Symbol symbol4 = createConcatenationSymbol(i);
          {
            Symbol value3 = createTerminalSymbol(in, i, LiteralUtils.getDesc(), caret, "Predefined.descending_order", true);
            symbol4.append(value3);
            if (value3.accepted) {
              symbol4.length += value3.length;
              i += value3.length;
              {
                Symbol symbol5 = createCustomSymbol(i);
                {
                  node.asc = false;
                }
                symbol4.append(symbol5);
                symbol4.accepted = symbol5.accepted;
                symbol4.length += symbol5.length;
              }
            }
          }
          symbol.accepted = symbol4.accepted;
          symbol.append(symbol4);
          if (symbol4.accepted) {
            symbol.length = symbol4.length;
          }
        }
      }
    }
    node.setSymbol(in, symbol);
    fireNonTerminalExit("SortDir", node.accepted, in, startFrom, node.length);

    // Keyword style is set after the exit event, whatever the outcome of the parse.
    node.setStyle("keyword");
    return node;
  }

  /**
   * Parses one has-clause item: an optional "-" followed by a field name, resolved like a sort
   * field but with the has-specific bean, predicate and processor.
   */
  public HasFieldASTNode ruleHasField(List<Word> in, final int startFrom, int caret, Collection<Entity> outContextProjects) {
    fireNonTerminalEnter("HasField");

    HasFieldASTNode node = new HasFieldASTNode(HAS_FIELD);

    int i = startFrom;
    Symbol symbol = createConcatenationSymbol(i);
    {
      {
        Symbol symbol2 = createTerminalSymbol(in, i, "-", caret, "Predefined.has_no_field", false);
        // The minus is wrapped as optional at startFrom; the length it consumes later decides
        // polarity.
        Symbol symbol3 = createOptionalSymbol(startFrom, symbol2);
        symbol.append(symbol3);
        if (symbol3.accepted) {
          symbol.length += symbol3.length;
          i += symbol3.length;
          {
            ValueParser.ValueASTNode value_1;
            value_1 = ip_Value.ruleValue(in, i, caret, ((IField) ServiceLocator.getBean("predefinedFieldHas")).getTreeKeys(), outContextProjects, null, HasCategoryPredicate.get(), SuggestProcessor.HAS_FIELD_PROCESSOR);
            node.addChild("value", value_1);
            symbol.append(value_1);
            if (value_1.accepted) {
              symbol.length += value_1.length;
              i += value_1.length;
              {
                Symbol symbol4 = createCustomSymbol(i);
                {
                  // pos is derived from the optional minus. For example, input led by the minus
                  // gives symbol3.length greater than zero and pos false, while a bare field name
                  // gives 0 and pos true.
                  node.pos = symbol3.length == 0;
                  // These are the same ordered, exclusive error-or-field checks as in
                  // ruleSortPair, using the has-specific messages.
                  if (value_1.badIdentifier) {
                    node.error = new ParseErrorImpl(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Can_t_find_by_has", value_1.identifier));
                  } else if (value_1.length == 0) {
                    node.error = new ParseErrorImpl(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Field_name_is_expected"));
                  } else if (ListSequence.fromList(value_1.treeValues).isNotEmpty()) {
                    node.field = ((BaseFieldNode) ListSequence.fromList(value_1.treeValues).first()).getField();
                  }
                }
                symbol.append(symbol4);
                // Acceptance of the whole item follows the action symbol, which is reached only
                // after both the optional minus and the value were accepted.
                symbol.accepted = symbol4.accepted;
                symbol.length += symbol4.length;
              }
            }
          }
        }
      }
    }
    node.setSymbol(in, symbol);
    fireNonTerminalExit("HasField", node.accepted, in, startFrom, node.length);

    return node;
  }

  /**
   * Lists the two sub-parsers this parser calls into, Punctuation first and then Value.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_Punctuation, ip_Value};
  }

  /**
   * Result of one sort pair: field holds the resolved field and error the localized problem, and
   * ruleSortPair sets at most one of them. The direction lives in the "d" child, not here.
   */
  public static class SortPairASTNode extends ASTNode {

    public IField field;
    public ParseErrorImpl error;

    public SortPairASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * asc defaults to false, so it tells ascending from descending only on an accepted node.
   */
  public static class SortDirASTNode extends ASTNode {

    public boolean asc;

    public SortDirASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * pos is true for a plain field name and false when it is led by a minus; field and error follow
   * the same at-most-one rule as SortPairASTNode.
   */
  public static class HasFieldASTNode extends ASTNode {

    public IField field;
    public boolean pos;
    public ParseErrorImpl error;

    public HasFieldASTNode(ASTType astType) {
      super(astType);
    }
  }
}
