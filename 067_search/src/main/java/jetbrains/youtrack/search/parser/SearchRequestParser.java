/*
 * Recursive-descent parser for search queries: a request is an OR of AND chains, and each operand
 * is either a parenthesised sub-query or a run of term items. A term item is quoted or negated
 * text, a #value or -value, a category:value filter, an issue id, plain text or a space. Each rule
 * builds an ASTNode, tries its alternatives in order so the first accepted one wins, sums the word
 * lengths it consumes and reports entry and exit through the base parser's hooks. Lower-level
 * rules are delegated to six sub-parsers built in the constructor. A set of context projects
 * starts from the context, grows as project values are parsed, restarts at each OR and is passed
 * to value lookups and predicates, so later items are resolved against projects named earlier.
 */
package jetbrains.youtrack.search.parser;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IProjectFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.exodus.core.dataStructures.NanoSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.search.parser.predicate.FilterCategoryPredicate;
import jetbrains.youtrack.search.parser.predicate.MatchProjectsAndCategoryPredicate;

/**
 * Instance fields hold per-parse state, above all contextProjects, so reuse() restarts that state
 * from the context before the instance parses another request.
 */
public class SearchRequestParser extends BaseParser {
  /**
   * One AST type per grammar rule tags the node each rule returns; the types declared with an
   * ASTNode subclass mark the rules whose nodes carry extra parsed data.
   */
  public static final ASTType<ASTNode> SEARCH_REQUEST = new ASTType("SEARCH_REQUEST");
  public static final ASTType<ASTNode> OR_EXPRESSION = new ASTType("OR_EXPRESSION");
  public static final ASTType<ASTNode> AND_EXPRESSION = new ASTType("AND_EXPRESSION");
  public static final ASTType<ASTNode> AND_OPERAND = new ASTType("AND_OPERAND");
  public static final ASTType<ASTNode> TERM = new ASTType("TERM");
  public static final ASTType<ASTNode> TERM_ITEM = new ASTType("TERM_ITEM");
  public static final ASTType<ASTNode> CATEGORIZED = new ASTType("CATEGORIZED");
  public static final ASTType<SearchRequestParser.CategoryHeadASTNode> CATEGORY_HEAD = new ASTType("CATEGORY_HEAD");
  public static final ASTType<ASTNode> POSITIVE_ALONE_VALUE = new ASTType("POSITIVE_ALONE_VALUE");
  public static final ASTType<ASTNode> NEGATIVE_ALONE_VALUE = new ASTType("NEGATIVE_ALONE_VALUE");
  public static final ASTType<SearchRequestParser.AloneValueASTNode> ALONE_VALUE = new ASTType("ALONE_VALUE");
  public static final ASTType<SearchRequestParser.IssueASTNode> ISSUE = new ASTType("ISSUE");
  /**
   * Sub-parsers that supply the lower-level rules; the punctuation and value parsers are single
   * instances shared by the other sub-parsers that take them.
   */
  private final TreeSearchParser ip_TreeSearch;
  private final PunctuationParser ip_Punctuation;
  private final PredefinedParser ip_Predefined;
  private final ValueParser ip_Value;
  private final TextParser ip_Text;
  private final CategoryParser ip_Category;
  /**
   * Predicate from the caller that is passed to value, alone-value and issue lookups, and that is
   * combined with the project/category predicate for plain text.
   */
  private IPredicate valuePredicate;
  private ParseResult searchRequestNode;
  /**
   * Projects that value lookups are narrowed to; each update here assigns a new collection instead
   * of changing the current one in place, so a predicate that captured an earlier collection keeps
   * seeing that one.
   */
  private Collection<Entity> contextProjects;
  private IContext context;
  /**
   * Tree keys under which standalone #value, -value and plain text are searched; they are read
   * once from the prefix-tree data.
   */
  private Iterable<String> aloneValueTreeKeys;

  /**
   * A negative cursor offset passed to the rules means plain parsing and a non-negative one means
   * suggesting; root is kept through reuse().
   */
  public SearchRequestParser(IPrefixTreesData data, IContext context, IPredicate valuePredicate, ParseResult root) {
    this.aloneValueTreeKeys = data.getAloneValueTreeKeys();
    this.valuePredicate = valuePredicate;
    this.context = context;
    // context must already be assigned here, because reuse() resets contextProjects by reading it
    // from the context.
    this.reuse(root);
    // The tree-search parser is built first because the value and text parsers are given it.
    TreeSearchParser treeSearchParser = new TreeSearchParser(data, context);
    PunctuationParser punctuationParser = new PunctuationParser();
    ValueParser valueParser = new ValueParser(treeSearchParser, punctuationParser);

    this.ip_TreeSearch = treeSearchParser;
    this.ip_Punctuation = punctuationParser;
    this.ip_Value = valueParser;
    this.ip_Text = new TextParser(treeSearchParser, this.aloneValueTreeKeys);
    this.ip_Predefined = new PredefinedParser(punctuationParser, valueParser);
    this.ip_Category = new CategoryParser(punctuationParser, valueParser, context, valuePredicate);
  }

  @Override
  public ASTNode start(List<Word> inputSequence, final int startOffset, final int cursorOffset) {
    ASTNode out = ruleSearchRequest(inputSequence, startOffset, cursorOffset);
    return out;
  }

  /**
   * Accepts only when an OrExpression is followed by end of input, so trailing words that no rule
   * consumes leave the whole request unaccepted. Positions and lengths are counted in words of
   * inputSequence.
   */
  public ASTNode ruleSearchRequest(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("SearchRequest");
    ASTNode astNode = new ASTNode(SEARCH_REQUEST);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ASTNode bodySymbol = ruleOrExpression(inputSequence, concatPosition, cursorOffset);
    astNode.addChild("body", bodySymbol);
    concatSymbol.append(bodySymbol);
    if (bodySymbol.accepted) {
      concatSymbol.length += bodySymbol.length;
      concatPosition += bodySymbol.length;

      // The EOF symbol is checked at the word just after the body, for example position 5 when the
      // body starts at 0 and spans 5 words.
      Symbol eofSymbol = createEofSymbol(inputSequence, concatPosition);
      concatSymbol.append(eofSymbol);

      concatSymbol.accepted = eofSymbol.accepted;
      concatSymbol.length += eofSymbol.length;
    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("SearchRequest", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * OrExpression := AndExpression ( or custom space* AndExpression )*. The first AndExpression is
   * required; each repetition is tried from the end of the previous one and the loop stops at the
   * first repetition that is not accepted.
   */
  public ASTNode ruleOrExpression(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("OrExpression");
    ASTNode astNode = new ASTNode(OR_EXPRESSION);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ASTNode orHeadSymbol = ruleAndExpression(inputSequence, concatPosition, cursorOffset);
    astNode.addChild("orHead", orHeadSymbol);
    concatSymbol.append(orHeadSymbol);
    if (orHeadSymbol.accepted) {
      concatSymbol.length += orHeadSymbol.length;
      concatPosition += orHeadSymbol.length;

      // Each repetition starts at repeatPosition and only advances it when the whole "or ... tail"
      // group is accepted, so a dangling "or" with no valid tail does not move the position.
      int repeatPosition = concatPosition;
      Symbol repeatSymbol = createTransitiveSymbol(repeatPosition);
      for (;;) {
        int orPosition = repeatPosition;
        Symbol orSymbol = createConcatenationSymbol(orPosition);
        // The failed operator attempt is still added as a child, as in every other loop here;
        // addChild is called whether or not a rule is accepted.
        ASTNode orOperator = ip_Punctuation.ruleor(inputSequence, orPosition, cursorOffset);
        astNode.addChild(null, orOperator);
        orSymbol.append(orOperator);
        if (orOperator.accepted) {
          orSymbol.length += orOperator.length;
          orPosition += orOperator.length;

          Symbol orCustomSymbol = createCustomSymbol(orPosition);
          // every OR branch starts again from the context's own projects
          resetContextProjects();
          // The reset above runs as soon as an or operator matches, before the tail is checked,
          // and is not undone if the tail then fails; after the loop the projects in force are
          // those built by the last branch.
          orSymbol.append(orCustomSymbol);
          if (orCustomSymbol.accepted) {
            orSymbol.length += orCustomSymbol.length;
            orPosition += orCustomSymbol.length;

            // Any number of spaces may follow the operator, including none; the loop stops at the
            // first word that is not a space.
            int spaceRepeatPosition = orPosition;
            Symbol spaceRepeatSymbol = createTransitiveSymbol(spaceRepeatPosition);
            for (;;) {
              int spacePosition = spaceRepeatPosition;
              Symbol spaceSymbol = createConcatenationSymbol(spacePosition);
              ASTNode space = ip_Punctuation.rulespace(inputSequence, spacePosition, cursorOffset);
              astNode.addChild(null, space);
              spaceSymbol.append(space);
              spaceSymbol.accepted = space.accepted;
              spaceSymbol.length += space.length;

              spaceRepeatSymbol.append(spaceSymbol);
              if (spaceSymbol.accepted) {
                spaceRepeatSymbol.length += spaceSymbol.length;
                spaceRepeatPosition += spaceSymbol.length;
              } else {
                break;
              }
            }

            orSymbol.append(spaceRepeatSymbol);
            if (spaceRepeatSymbol.accepted) {
              orSymbol.length += spaceRepeatSymbol.length;
              orPosition += spaceRepeatSymbol.length;
              // The tail AndExpression is parsed with contextProjects already reset, so projects
              // named in the left branch do not narrow lookups in this one.
              ASTNode orTailSymbol = ruleAndExpression(inputSequence, orPosition, cursorOffset);
              astNode.addChild("orTail", orTailSymbol);
              orSymbol.append(orTailSymbol);

              orSymbol.accepted = orTailSymbol.accepted;
              orSymbol.length += orTailSymbol.length;
            }

          }
        }
        // The group's acceptance decides whether the loop continues; a failed group still gets
        // appended so the repeat symbol records the attempt.
        repeatSymbol.append(orSymbol);
        if (orSymbol.accepted) {
          repeatSymbol.length += orSymbol.length;
          repeatPosition += orSymbol.length;
        } else {
          break;
        }
      }
      concatSymbol.append(repeatSymbol);
      concatSymbol.accepted = repeatSymbol.accepted;
      concatSymbol.length += repeatSymbol.length;

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("OrExpression", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * AndExpression := AndOperand ( and custom space* AndOperand )*, built like OrExpression but
   * without resetting contextProjects, so projects added by earlier operands also narrow the
   * lookups of later ones.
   */
  public ASTNode ruleAndExpression(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("AndExpression");
    ASTNode astNode = new ASTNode(AND_EXPRESSION);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ASTNode andHeadSymbol = ruleAndOperand(inputSequence, concatPosition, cursorOffset);
    astNode.addChild("andHead", andHeadSymbol);
    concatSymbol.append(andHeadSymbol);
    if (andHeadSymbol.accepted) {
      concatSymbol.length += andHeadSymbol.length;
      concatPosition += andHeadSymbol.length;

      // Repetitions advance repeatPosition only when the operator, the spaces and the next operand
      // are all accepted.
      int repeatPosition = concatPosition;
      Symbol repeatSymbol = createTransitiveSymbol(repeatPosition);
      for (;;) {
        int andPosition = repeatPosition;
        Symbol andSymbol = createConcatenationSymbol(andPosition);
        ASTNode andOperator = ip_Punctuation.ruleand(inputSequence, andPosition, cursorOffset);
        astNode.addChild(null, andOperator);
        andSymbol.append(andOperator);
        if (andOperator.accepted) {
          andSymbol.length += andOperator.length;
          andPosition += andOperator.length;

          // Unlike the OR branch there is no semantic action at this custom symbol; it only joins
          // the operator to what follows.
          Symbol andCustomSymbol = createCustomSymbol(andPosition);
          andSymbol.append(andCustomSymbol);
          if (andCustomSymbol.accepted) {
            andSymbol.length += andCustomSymbol.length;
            andPosition += andCustomSymbol.length;

            int spaceRepeatPosition = andPosition;
            Symbol spaceRepeatSymbol = createTransitiveSymbol(spaceRepeatPosition);
            for (;;) {
              int spacePosition = spaceRepeatPosition;
              Symbol spaceSymbol = createConcatenationSymbol(spacePosition);
              ASTNode space = ip_Punctuation.rulespace(inputSequence, spacePosition, cursorOffset);
              astNode.addChild(null, space);
              spaceSymbol.append(space);
              spaceSymbol.accepted = space.accepted;
              spaceSymbol.length += space.length;

              spaceRepeatSymbol.append(spaceSymbol);
              if (spaceSymbol.accepted) {
                spaceRepeatSymbol.length += spaceSymbol.length;
                spaceRepeatPosition += spaceSymbol.length;
              } else {
                break;
              }
            }

            andSymbol.append(spaceRepeatSymbol);
            if (spaceRepeatSymbol.accepted) {
              andSymbol.length += spaceRepeatSymbol.length;
              andPosition += spaceRepeatSymbol.length;
              ASTNode andTailSymbol = ruleAndOperand(inputSequence, andPosition, cursorOffset);
              astNode.addChild("andTail", andTailSymbol);
              andSymbol.append(andTailSymbol);

              andSymbol.accepted = andTailSymbol.accepted;
              andSymbol.length += andTailSymbol.length;
            }

          }
        }
        repeatSymbol.append(andSymbol);
        if (andSymbol.accepted) {
          repeatSymbol.length += andSymbol.length;
          repeatPosition += andSymbol.length;
        } else {
          break;
        }
      }
      concatSymbol.append(repeatSymbol);
      concatSymbol.accepted = repeatSymbol.accepted;
      concatSymbol.length += repeatSymbol.length;

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("AndExpression", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * AndOperand := '(' OrExpression ')' optSpace | Term, tried in that order, so a leading
   * parenthesis is always taken as grouping first and only falls back to Term when the group
   * fails.
   */
  public ASTNode ruleAndOperand(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("AndOperand");
    ASTNode astNode = new ASTNode(AND_OPERAND);
    {
      // The alternation symbol takes the length of the single alternative that wins, assigned
      // rather than added, since only one alternative consumes input.
      Symbol alterSymbol = createAlternationSymbol(paramStartOffset);
      if (!(alterSymbol.accepted)) {
        int concatPosition = paramStartOffset;
        Symbol concatSymbol = createConcatenationSymbol(concatPosition);
        ASTNode leftParenthesis = ip_Punctuation.ruleleftParenthesis(inputSequence, concatPosition, cursorOffset);
        astNode.addChild(null, leftParenthesis);
        concatSymbol.append(leftParenthesis);
        if (leftParenthesis.accepted) {
          concatSymbol.length += leftParenthesis.length;
          concatPosition += leftParenthesis.length;

          // The nested OrExpression shares contextProjects with the enclosing expression, so an OR
          // inside the parentheses resets the projects seen after them as well.
          ASTNode orExpressionSymbol = ruleOrExpression(inputSequence, concatPosition, cursorOffset);
          astNode.addChild("orExpression", orExpressionSymbol);
          concatSymbol.append(orExpressionSymbol);
          if (orExpressionSymbol.accepted) {
            concatSymbol.length += orExpressionSymbol.length;
            concatPosition += orExpressionSymbol.length;

            ASTNode rightParenthesis = ip_Punctuation.rulerightParenthesis(inputSequence, concatPosition, cursorOffset);
            astNode.addChild(null, rightParenthesis);
            concatSymbol.append(rightParenthesis);
            if (rightParenthesis.accepted) {
              concatSymbol.length += rightParenthesis.length;
              concatPosition += rightParenthesis.length;

              // optSpace after the closing parenthesis lets a following operand or operator come
              // after an optional space without a separate rule.
              ASTNode optSpace = ip_Punctuation.ruleoptSpace(inputSequence, concatPosition, cursorOffset);
              astNode.addChild(null, optSpace);
              concatSymbol.append(optSpace);

              concatSymbol.accepted = optSpace.accepted;
              concatSymbol.length += optSpace.length;
            }

          }

        }
        alterSymbol.accepted = concatSymbol.accepted;
        alterSymbol.append(concatSymbol);
        if (concatSymbol.accepted) {
          alterSymbol.length = concatSymbol.length;
        }
      }
      // Reached only when the parenthesised form was not accepted; the Term is tried again from
      // the original start offset.
      if (!(alterSymbol.accepted)) {
        ASTNode termSymbol = ruleTerm(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("term", termSymbol);
        alterSymbol.accepted = termSymbol.accepted;
        alterSymbol.append(termSymbol);
        if (termSymbol.accepted) {
          alterSymbol.length = termSymbol.length;
        }
      }

      astNode.setSymbol(inputSequence, alterSymbol);
      fireNonTerminalExit("AndOperand", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
      return astNode;
    }
  }

  /**
   * Term := TermItem*, consuming items one after another until an item is not accepted; each item
   * starts where the previous one ended.
   */
  public ASTNode ruleTerm(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("Term");
    ASTNode astNode = new ASTNode(TERM);
    int repeatPosition = paramStartOffset;
    Symbol repeatSymbol = createTransitiveSymbol(repeatPosition);
    for (;;) {
      ASTNode itemSymbol = ruleTermItem(inputSequence, repeatPosition, cursorOffset);
      astNode.addChild("item", itemSymbol);
      repeatSymbol.append(itemSymbol);
      if (itemSymbol.accepted) {
        repeatSymbol.length += itemSymbol.length;
        repeatPosition += itemSymbol.length;
      } else {
        break;
      }
    }

    astNode.setSymbol(inputSequence, repeatSymbol);
    fireNonTerminalExit("Term", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * Ordered choice over the kinds of term item; the first accepted alternative fixes the item's
   * length, and every attempt, failed or not, is added as a child. Plain text is tried only after
   * the issue and every value form failed, so a word that resolves as a value or, while parsing,
   * an issue id is never taken as text.
   */
  public ASTNode ruleTermItem(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("TermItem");
    ASTNode astNode = new ASTNode(TERM_ITEM);
    {
      Symbol alterSymbol = createAlternationSymbol(paramStartOffset);
      if (!(alterSymbol.accepted)) {
        // Quoted text comes first so quoted words are taken literally before any value lookup is
        // tried on them.
        TextParser.QuotedTextASTNode quotedTextSymbol = ip_Text.ruleQuotedText(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("quotedText", quotedTextSymbol);
        alterSymbol.accepted = quotedTextSymbol.accepted;
        alterSymbol.append(quotedTextSymbol);
        if (quotedTextSymbol.accepted) {
          alterSymbol.length = quotedTextSymbol.length;
        }
      }
      if (!(alterSymbol.accepted)) {
        ASTNode negativeTextSymbol = ip_Text.ruleNegativeText(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("negativeText", negativeTextSymbol);
        alterSymbol.accepted = negativeTextSymbol.accepted;
        alterSymbol.append(negativeTextSymbol);
        if (negativeTextSymbol.accepted) {
          alterSymbol.length = negativeTextSymbol.length;
        }
      }
      // #value followed by a semantic action: once the value is accepted, a project it names is
      // added to contextProjects for the items after it.
      if (!(alterSymbol.accepted)) {
        int concatPosition = paramStartOffset;
        Symbol concatSymbol = createConcatenationSymbol(concatPosition);
        ASTNode positiveAloneSymbol = rulePositiveAloneValue(inputSequence, concatPosition, cursorOffset);
        astNode.addChild("positiveAlone", positiveAloneSymbol);
        concatSymbol.append(positiveAloneSymbol);
        if (positiveAloneSymbol.accepted) {
          concatSymbol.length += positiveAloneSymbol.length;
          concatPosition += positiveAloneSymbol.length;

          Symbol customSymbol = createCustomSymbol(concatPosition);
          // Runs only after the positive alone value was accepted, so a failed #value attempt
          // leaves contextProjects unchanged.
          addContextProjectForAloneValue(positiveAloneSymbol);
          concatSymbol.append(customSymbol);

          concatSymbol.accepted = customSymbol.accepted;
          concatSymbol.length += customSymbol.length;
        }

        alterSymbol.accepted = concatSymbol.accepted;
        alterSymbol.append(concatSymbol);
        if (concatSymbol.accepted) {
          alterSymbol.length = concatSymbol.length;
        }
      }
      // -value excludes a value; unlike the positive form it adds no context project.
      if (!(alterSymbol.accepted)) {
        ASTNode negativeAloneSymbol = ruleNegativeAloneValue(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("negativeAlone", negativeAloneSymbol);
        alterSymbol.accepted = negativeAloneSymbol.accepted;
        alterSymbol.append(negativeAloneSymbol);
        if (negativeAloneSymbol.accepted) {
          alterSymbol.length = negativeAloneSymbol.length;
        }
      }
      // category:value filter followed by a semantic action that adds any projects named in a
      // project filter to contextProjects.
      if (!(alterSymbol.accepted)) {
        int concatPosition = paramStartOffset;
        Symbol concatSymbol = createConcatenationSymbol(concatPosition);
        ASTNode categorizedSymbol = ruleCategorized(inputSequence, concatPosition, cursorOffset);
        astNode.addChild("categorized", categorizedSymbol);
        concatSymbol.append(categorizedSymbol);
        if (categorizedSymbol.accepted) {
          concatSymbol.length += categorizedSymbol.length;
          concatPosition += categorizedSymbol.length;

          Symbol customSymbol = createCustomSymbol(concatPosition);
          addContextProjectForCategorized(categorizedSymbol);
          concatSymbol.append(customSymbol);

          concatSymbol.accepted = customSymbol.accepted;
          concatSymbol.length += customSymbol.length;
        }

        alterSymbol.accepted = concatSymbol.accepted;
        alterSymbol.append(concatSymbol);
        if (concatSymbol.accepted) {
          alterSymbol.length = concatSymbol.length;
        }
      }
      // Because ruleIssue only accepts while parsing, in suggestion mode input that is an issue id
      // falls through to the text alternative.
      if (!(alterSymbol.accepted)) {
        SearchRequestParser.IssueASTNode issueSymbol = ruleIssue(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("issue", issueSymbol);
        alterSymbol.accepted = issueSymbol.accepted;
        alterSymbol.append(issueSymbol);
        if (issueSymbol.accepted) {
          alterSymbol.length = issueSymbol.length;
        }
      }
      // The text lookup uses the caller's predicate joined with a project/category match built
      // from the current contextProjects, so text is checked against the projects named so far.
      if (!(alterSymbol.accepted)) {
        TextParser.TextASTNode textSymbol = ip_Text.ruleText(inputSequence, paramStartOffset, cursorOffset, createLocalPredicate(cursorOffset, valuePredicate));
        astNode.addChild("text", textSymbol);
        alterSymbol.accepted = textSymbol.accepted;
        alterSymbol.append(textSymbol);
        if (textSymbol.accepted) {
          alterSymbol.length = textSymbol.length;
        }
      }
      // A lone space is the last alternative, letting a Term step over spaces between items.
      if (!(alterSymbol.accepted)) {
        ASTNode spaceSymbol = ip_Punctuation.rulespace(inputSequence, paramStartOffset, cursorOffset);
        astNode.addChild("space", spaceSymbol);
        alterSymbol.accepted = spaceSymbol.accepted;
        alterSymbol.append(spaceSymbol);
        if (spaceSymbol.accepted) {
          alterSymbol.length = spaceSymbol.length;
        }
      }

      astNode.setSymbol(inputSequence, alterSymbol);
      fireNonTerminalExit("TermItem", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
      return astNode;
    }
  }

  /**
   * Categorized := CategoryHead optSpace tail, where the tail rule is chosen by the head's
   * category type: SORT reads a sort end, HAS a has end, SEARCH a named attribute value. A head of
   * any other type matches no tail, so the item is not accepted.
   */
  public ASTNode ruleCategorized(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("Categorized");
    ASTNode astNode = new ASTNode(CATEGORIZED);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    SearchRequestParser.CategoryHeadASTNode headSymbol = ruleCategoryHead(inputSequence, concatPosition, cursorOffset);
    astNode.addChild("head", headSymbol);
    concatSymbol.append(headSymbol);
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;
      concatPosition += headSymbol.length;

      // optSpace allows both "state:Open" and "state: Open".
      ASTNode optSpace = ip_Punctuation.ruleoptSpace(inputSequence, concatPosition, cursorOffset);
      astNode.addChild(null, optSpace);
      concatSymbol.append(optSpace);
      if (optSpace.accepted) {
        concatSymbol.length += optSpace.length;
        concatPosition += optSpace.length;

        // Outer and inner alternation wrap the same three choices; the outer one only forwards the
        // inner result into the concatenation.
        Symbol alterSymbol = createAlternationSymbol(concatPosition);
        if (!(alterSymbol.accepted)) {
          Symbol alterInner = createAlternationSymbol(concatPosition);
          if (!(alterInner.accepted)) {
            int sortPosition = concatPosition;
            Symbol sortSymbol = createConcatenationSymbol(sortPosition);
            Symbol sortCustomSymbol = createCustomSymbol(sortPosition);
            // This custom symbol is a guard: the SORT tail is tried only when the head's type is
            // SORT, otherwise this choice fails without reading input.
            sortCustomSymbol.accepted = headSymbol.type == CategoryType.SORT;
            sortSymbol.append(sortCustomSymbol);
            if (sortCustomSymbol.accepted) {
              sortSymbol.length += sortCustomSymbol.length;
              sortPosition += sortCustomSymbol.length;

              ASTNode sortEndSymbol = ip_Predefined.ruleSortEnd(inputSequence, sortPosition, cursorOffset);
              astNode.addChild("sortEnd", sortEndSymbol);
              sortSymbol.append(sortEndSymbol);

              sortSymbol.accepted = sortEndSymbol.accepted;
              sortSymbol.length += sortEndSymbol.length;
            }

            alterInner.accepted = sortSymbol.accepted;
            alterInner.append(sortSymbol);
            if (sortSymbol.accepted) {
              alterInner.length = sortSymbol.length;
            }
          }

          if (!(alterInner.accepted)) {
            int hasPosition = concatPosition;
            Symbol hasSymbol = createConcatenationSymbol(hasPosition);
            Symbol hasCustomSymbol = createCustomSymbol(hasPosition);
            // Guard for the HAS tail, checked against the same head type as the SORT guard above.
            hasCustomSymbol.accepted = headSymbol.type == CategoryType.HAS;
            hasSymbol.append(hasCustomSymbol);
            if (hasCustomSymbol.accepted) {
              hasSymbol.length += hasCustomSymbol.length;
              hasPosition += hasCustomSymbol.length;

              // The has end is given the current contextProjects so its values are looked up
              // within the projects named so far.
              ASTNode hasEndSymbol = ip_Predefined.ruleHasEnd(inputSequence, hasPosition, cursorOffset, contextProjects);
              astNode.addChild("hasEnd", hasEndSymbol);
              hasSymbol.append(hasEndSymbol);

              hasSymbol.accepted = hasEndSymbol.accepted;
              hasSymbol.length += hasEndSymbol.length;
            }

            alterInner.accepted = hasSymbol.accepted;
            alterInner.append(hasSymbol);
            if (hasSymbol.accepted) {
              alterInner.length = hasSymbol.length;
            }
          }

          if (!(alterInner.accepted)) {
            int attrPosition = concatPosition;
            Symbol attrSymbol = createConcatenationSymbol(attrPosition);
            Symbol attrCustomSymbol = createCustomSymbol(attrPosition);
            // Guard for the SEARCH tail, the last of the three choices.
            attrCustomSymbol.accepted = headSymbol.type == CategoryType.SEARCH;
            attrSymbol.append(attrCustomSymbol);
            if (attrCustomSymbol.accepted) {
              attrSymbol.length += attrCustomSymbol.length;
              attrPosition += attrCustomSymbol.length;

              // The head's fields, ordered by ordinal, tell the attribute rule which fields the
              // value may belong to.
              ASTNode valueEndSymbol = ip_Category.ruleNamedAttributeEnd(inputSequence, attrPosition, cursorOffset, contextProjects, headSymbol.fields);
              astNode.addChild("valueEnd", valueEndSymbol);
              attrSymbol.append(valueEndSymbol);

              attrSymbol.accepted = valueEndSymbol.accepted;
              attrSymbol.length += valueEndSymbol.length;
            }

            alterInner.accepted = attrSymbol.accepted;
            alterInner.append(attrSymbol);
            if (attrSymbol.accepted) {
              alterInner.length = attrSymbol.length;
            }
          }

          // Whatever the inner alternation chose, its acceptance and length are copied up to the
          // outer one.
          alterSymbol.accepted = alterInner.accepted;
          alterSymbol.append(alterInner);
          if (alterInner.accepted) {
            alterSymbol.length = alterInner.length;
          }
        }
        concatSymbol.append(alterSymbol);
        concatSymbol.accepted = alterSymbol.accepted;
        concatSymbol.length += alterSymbol.length;
      }

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("Categorized", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * CategoryHead := category-name ':' action. The name is matched greedily in the CATEGORY tree;
   * after the colon the action records the matched text, the primary fields behind it and the
   * category type.
   */
  public SearchRequestParser.CategoryHeadASTNode ruleCategoryHead(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("CategoryHead");
    SearchRequestParser.CategoryHeadASTNode astNode = new SearchRequestParser.CategoryHeadASTNode(CATEGORY_HEAD);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The predicate joins a category filter, built with the suggesting flag (cursorOffset >= 0),
    // with the project/category match over the current contextProjects.
    TreeSearchParser.TreeValueGreedASTNode fieldSymbol = ip_TreeSearch.ruleTreeValueGreed(inputSequence, concatPosition, cursorOffset, Sequence.<String>singleton("CATEGORY"), createLocalPredicate(cursorOffset, FilterCategoryPredicate.get(cursorOffset >= 0)), SuggestProcessor.CATEGORY_PROCESSOR, "keyword");
    astNode.addChild("field", fieldSymbol);
    concatSymbol.append(fieldSymbol);
    if (fieldSymbol.accepted) {
      concatSymbol.length += fieldSymbol.length;
      concatPosition += fieldSymbol.length;

      // The colon must follow the name directly as a separate terminal; without it the head, and
      // so the Categorized item, fails.
      Symbol colonSymbol = createTerminalSymbol(inputSequence, concatPosition, ":", cursorOffset, "", false);
      concatSymbol.append(colonSymbol);
      if (colonSymbol.accepted) {
        concatSymbol.length += colonSymbol.length;
        concatPosition += colonSymbol.length;

        Symbol customSymbol = createCustomSymbol(concatPosition);
        // The end index is inclusive of the last word: a name starting at word 3 and spanning 2
        // words is read from word 3 to word 4.
        astNode.fieldAlias = Word.toString(inputSequence, fieldSymbol.position, fieldSymbol.position + fieldSymbol.length - 1);
        // Only tree values that are primary BaseFieldNode entries contribute fields; they are
        // sorted by ordinal, and the LinkedHashSet drops duplicates while keeping that order.
        astNode.fields = SetSequence.fromSetWithValues(new LinkedHashSet<IField>(), ListSequence.fromList(fieldSymbol.treeValues).where(new IWhereFilter<Object>() {

          public boolean accept(Object it) {
            return it instanceof BaseFieldNode && ((BaseFieldNode) it).isPrimary();
          }

        }).select(new ISelector<Object, IField>() {

          public IField select(Object it) {
            return ((BaseFieldNode) it).getField();
          }

        }).sort(new ISelector<IField, Comparable<?>>() {

          public Comparable<?> select(IField it) {
            return it.getOrdinal();
          }

        }, true));
        // The category type comes from the first field, that is the one with the lowest ordinal
        // after the sort above.
        astNode.type = CategoryType.fromField((IField)Sequence.fromIterable(astNode.fields).first());
        concatSymbol.append(customSymbol);

        concatSymbol.accepted = customSymbol.accepted;
        concatSymbol.length += customSymbol.length;
      }

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("CategoryHead", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    astNode.setAtom(true, true);
    return astNode;
  }

  /**
   * PositiveAloneValue := '#' noSpaceNoEof AloneValue, for example "#Open"; the value must follow
   * the hash immediately, and input that ends right after the hash is not accepted by this rule.
   */
  public ASTNode rulePositiveAloneValue(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("PositiveAloneValue");
    ASTNode astNode = new ASTNode(POSITIVE_ALONE_VALUE);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The last arguments give the terminal's message key and a flag that the base parser
    // interprets.
    Symbol hashSymbol = createTerminalSymbol(inputSequence, concatPosition, "#", cursorOffset, "SearchRequest.filter_by_value", false);
    concatSymbol.append(hashSymbol);
    if (hashSymbol.accepted) {
      concatSymbol.length += hashSymbol.length;
      concatPosition += hashSymbol.length;

      ASTNode noSpace = ip_Punctuation.rulenoSpaceNoEof(inputSequence, concatPosition, cursorOffset);
      astNode.addChild(null, noSpace);
      concatSymbol.append(noSpace);
      if (noSpace.accepted) {
        concatSymbol.length += noSpace.length;
        concatPosition += noSpace.length;

        SearchRequestParser.AloneValueASTNode valueSymbol = ruleAloneValue(inputSequence, concatPosition, cursorOffset);
        astNode.addChild("value", valueSymbol);
        concatSymbol.append(valueSymbol);

        concatSymbol.accepted = valueSymbol.accepted;
        concatSymbol.length += valueSymbol.length;
      }

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("PositiveAloneValue", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * NegativeAloneValue := '-' noSpaceNoEof AloneValue, for example "-Open", built like the
   * positive form with the minus sign as its terminal.
   */
  public ASTNode ruleNegativeAloneValue(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("NegativeAloneValue");
    ASTNode astNode = new ASTNode(NEGATIVE_ALONE_VALUE);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol minusSymbol = createTerminalSymbol(inputSequence, concatPosition, "-", cursorOffset, "SearchRequest.exclude_value", false);
    concatSymbol.append(minusSymbol);
    if (minusSymbol.accepted) {
      concatSymbol.length += minusSymbol.length;
      concatPosition += minusSymbol.length;

      ASTNode noSpace = ip_Punctuation.rulenoSpaceNoEof(inputSequence, concatPosition, cursorOffset);
      astNode.addChild(null, noSpace);
      concatSymbol.append(noSpace);
      if (noSpace.accepted) {
        concatSymbol.length += noSpace.length;
        concatPosition += noSpace.length;

        SearchRequestParser.AloneValueASTNode valueSymbol = ruleAloneValue(inputSequence, concatPosition, cursorOffset);
        astNode.addChild("value", valueSymbol);
        concatSymbol.append(valueSymbol);

        concatSymbol.accepted = valueSymbol.accepted;
        concatSymbol.length += valueSymbol.length;
      }

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("NegativeAloneValue", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * Wraps a value lookup over the alone-value tree keys and records its outcome on the node:
   * either an error or the matched filter values, never both. The error cases do not change
   * acceptance here, so an unresolved value is reported as an error instead of making the rule
   * fail.
   */
  public SearchRequestParser.AloneValueASTNode ruleAloneValue(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("AloneValue");
    SearchRequestParser.AloneValueASTNode astNode = new SearchRequestParser.AloneValueASTNode(ALONE_VALUE);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The lookup is narrowed to the current contextProjects and filtered by the caller's
    // predicate.
    ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(inputSequence, concatPosition, cursorOffset, aloneValueTreeKeys, contextProjects, null, valuePredicate, SuggestProcessor.ALONE_VALUE_PROCESSOR);
    astNode.addChild("value", valueSymbol);
    concatSymbol.append(valueSymbol);
    if (valueSymbol.accepted) {
      concatSymbol.length += valueSymbol.length;
      concatPosition += valueSymbol.length;

      Symbol customSymbol = createCustomSymbol(concatPosition);
      // An identifier that the value parser flags as bad gives a localized "can't find value"
      // error carrying that identifier.
      if (valueSymbol.badIdentifier) {
        astNode.error = new ParseErrorImpl(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SearchRequest.Can_t_find_value_{0}", new Object[]{valueSymbol.identifier}));
      } else if (valueSymbol.length == 0) {
        astNode.error = new ParseErrorImpl(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SearchRequest.Value_is_expected", new Object[0]));
      } else {
        // Reached only when the value was found and consumed at least one word; its tree values
        // become the filter values.
        astNode.filterValues = (Iterable<IFieldValue>) (valueSymbol.treeValues);
      }
      concatSymbol.append(customSymbol);

      concatSymbol.accepted = customSymbol.accepted;
      concatSymbol.length += customSymbol.length;
    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("AloneValue", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * Issue := guard value(ISSUE_ID) check. The guard limits it to parsing, the lookup runs in the
   * ISSUE_ID tree within the current contextProjects, and the item is accepted only if at least
   * one issue value was found.
   */
  public SearchRequestParser.IssueASTNode ruleIssue(List<Word> inputSequence, final int paramStartOffset, final int cursorOffset) {
    fireNonTerminalEnter("Issue");
    SearchRequestParser.IssueASTNode astNode = new SearchRequestParser.IssueASTNode(ISSUE);
    int concatPosition = paramStartOffset;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol issueCustomSymbol = createCustomSymbol(concatPosition);
    // issue ids are only matched while parsing, not while suggesting
    issueCustomSymbol.accepted = cursorOffset < 0;
    concatSymbol.append(issueCustomSymbol);
    if (issueCustomSymbol.accepted) {
      concatSymbol.length += issueCustomSymbol.length;
      concatPosition += issueCustomSymbol.length;

      // The value rule may accept words that match no issue; the check below then rejects them.
      ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(inputSequence, concatPosition, cursorOffset, Sequence.<String>singleton("ISSUE_ID"), contextProjects, null, valuePredicate, SuggestProcessor.VALUE_PROCESSOR);
      astNode.addChild("value", valueSymbol);
      concatSymbol.append(valueSymbol);
      if (valueSymbol.accepted) {
        concatSymbol.length += valueSymbol.length;
        concatPosition += valueSymbol.length;

        Symbol valueCustomSymbol = createCustomSymbol(concatPosition);
        // The first issue value found becomes issueValue; with none the custom symbol is forced to
        // not accepted, which fails the whole rule.
        if (ListSequence.fromList((valueSymbol.treeValues)).isNotEmpty()) {
          astNode.issueValue = (IFieldValue) ListSequence.fromList((valueSymbol.treeValues)).first();
        } else {
          valueCustomSymbol.accepted = false;
        }
        concatSymbol.append(valueCustomSymbol);

        concatSymbol.accepted = valueCustomSymbol.accepted;
        concatSymbol.length += valueCustomSymbol.length;
      }

    }

    astNode.setSymbol(inputSequence, concatSymbol);
    fireNonTerminalExit("Issue", astNode.accepted, inputSequence, paramStartOffset, astNode.length);
    return astNode;
  }

  /**
   * Called from the constructor and before each new parse; besides storing the root node it
   * restarts contextProjects from the context.
   */
  public void reuse(ParseResult node) {
    this.searchRequestNode = node;
    resetContextProjects();
  }

  /**
   * Replaces the current set with the context's projects, dropping every project added while
   * parsing.
   */
  private void resetContextProjects() {
    this.contextProjects = this.context.getContextProjects();
  }

  /**
   * Collects the projects named by project fields in a category filter, from each left value and
   * each right value of a range end, and adds them to contextProjects. Example: "project: A" with
   * context projects {B} gives contextProjects {A, B}; a filter on another field leaves it
   * unchanged.
   */
  private void addContextProjectForCategorized(ASTNode categorized) {
    Set<Entity> projects = SetSequence.fromSet(new HashSet<Entity>());
    for (CategoryParser.CategoryValueASTNode categoryValue : ASTUtilExtensions.getCategoryValues(categorized)) {
      // Left values and the right values of range ends are walked as one sequence, so both ends of
      // a project range add their projects.
      for (CategoryParser.CategoryFieldASTNode categoryField : Sequence.<CategoryParser.CategoryFieldASTNode>fromIterable(ASTNode.<CategoryParser.CategoryFieldASTNode>getChildren(categoryValue, "leftValue")).concat(Sequence.<CategoryParser.CategoryFieldASTNode>fromIterable((Iterable<CategoryParser.CategoryFieldASTNode>) ASTNode.<CategoryParser.CategoryFieldASTNode>getChildren(ASTNode.<CategoryParser.CategoryValueASTNode>getChildren(categoryValue, "rangeEnd"), "rightValue")))) {
        if (nullSafeEquals(categoryField.field, ((IField)ServiceLocator.getBean("predefinedFieldProject")))) {
          for (IFieldValue fieldValue : ListSequence.fromList(categoryField.fieldValues)) {
            if (fieldValue instanceof IProjectFieldValue) {
              SetSequence.fromSet(projects).addElement(((IProjectFieldValue) fieldValue).getProject());
            }
          }
        }
      }
    }
    // Only a filter that named at least one project changes contextProjects; the new set holds the
    // named projects plus those already in force.
    if (!(QueryOperations.isEmpty(projects))) {
      SetSequence.fromSet(projects).<Entity>addSequence(CollectionSequence.<Entity>fromCollection(contextProjects));
      contextProjects = projects;
    }
  }

  /**
   * When a #value resolves to a project value whose field ids include the project field's id, that
   * project is added to contextProjects; any other value returns without a change.
   */
  private void addContextProjectForAloneValue(ASTNode value) {
    // Reads the first filter value of the AloneValue child of the #value node.
    IFieldValue fieldValue = ((IFieldValue)Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode)Sequence.fromIterable(ASTNode.<SearchRequestParser.AloneValueASTNode>getChildren(value, "value")).first()).filterValues).first());
    if (fieldValue == null) {
      return;
    }
    if (!(fieldValue instanceof IProjectFieldValue)) {
      return;
    }
    Entity maybeProject = ((IProjectFieldValue) fieldValue).getProject();
    // A project value also has to belong to the project field itself; values of other fields
    // return here without adding anything.
    if (!(Sequence.fromIterable(fieldValue.getAloneField().getIdsForFieldValue(fieldValue, this.context)).contains(((IField)ServiceLocator.getBean("predefinedFieldProject")).getUniqueId()))) {
      return;
    }
    // The project is added to a new set instead of the current collection, so the collection held
    // before, which may be the context's own, is not changed.
    Collection<Entity> current = contextProjects;
    if (current == null) {
      contextProjects = new NanoSet<Entity>(DnqUtils.cast(maybeProject, "Project"));
    } else {
      // Example: current {B} and a #A value give the new set {B, A}; a second #A leaves it as is,
      // since the set drops duplicates.
      Set<Entity> updated = new HashSet<Entity>(current);
      updated.add(DnqUtils.cast(maybeProject, "Project"));
      contextProjects = updated;
    }
  }

  /**
   * Builds the project/category predicate from the current contextProjects, in suggesting mode
   * when cursorOffset >= 0 and in parsing mode otherwise.
   */
  private IPredicate createLocalPredicate(final int cursorOffset, final IPredicate localPredicate) {
    final IPredicate matchProjectsAndCategoryPredicate = new MatchProjectsAndCategoryPredicate(this.context, (cursorOffset >= 0 ? IContext.Activity.SUGGESTING_QUERY : IContext.Activity.PARSING_QUERY), this.contextProjects, null);
    // With a non-null local predicate both must hold; with null only the project/category
    // predicate applies.
    return (localPredicate != null ? new AndPredicate(new IPredicate[]{localPredicate, matchProjectsAndCategoryPredicate}) : matchProjectsAndCategoryPredicate);
  }

  /**
   * The six sub-parsers that this parser draws rules from.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_TreeSearch, ip_Punctuation, ip_Predefined, ip_Value, ip_Text, ip_Category};
  }
  /**
   * True when both are null or when o1.equals(o2); used so a null category field can be compared
   * with the project field.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
  /**
   * Node of a category head; its fields are filled by ruleCategoryHead only once the colon has
   * matched, and stay null otherwise.
   */
  public static class CategoryHeadASTNode extends ASTNode {

    public String fieldAlias;
    public Iterable<IField> fields;
    public CategoryType type;

    public CategoryHeadASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Node of a standalone value; after ruleAloneValue at most one of filterValues and error is set.
   */
  public static class AloneValueASTNode extends ASTNode {

    /**
     * Set only when the value resolved and consumed words; addContextProjectForAloneValue reads
     * its first element.
     */
    public Iterable<IFieldValue> filterValues;
    public ParseErrorImpl error;

    public AloneValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Node of an issue id match; issueValue holds the first issue found and stays null when the rule
   * is not accepted.
   */
  public static class IssueASTNode extends ASTNode {

    public IFieldValue issueValue;

    public IssueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
