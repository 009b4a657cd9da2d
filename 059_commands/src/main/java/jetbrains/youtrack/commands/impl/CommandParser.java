/*
 * Turns a command string into an ICommandList of commands built from cells, using a state machine
 * that is fed one token at a time. parse tokenizes the text, calls token() until the tokens are
 * used up and then calls eof() once. Each step reads the current word and looks for the longest
 * match in the prefix trees of prefixGarden (command types, field names, field values, issue ids,
 * work item parts). It then either advances currentToken into a new state or emits a command or
 * error cell and returns to START. The parts of the command being built sit in the current*
 * fields, and reset() clears them each time START is entered.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IEntityContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.parser.date.ExtendedDateFieldService;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples._2;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParser;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.core.security.Operation;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;

/**
 * Parses issue commands with a state machine that is fed token by token.
 */
public class CommandParser implements ICommandParser {
  /**
   * One of the two separators isColon and isFieldValueSeparator accept; a field name may be
   * followed by it, and a value match must be bounded by it or by a space token.
   */
  public static final String COLON = ":";
  /**
   * Single-key list that limits a value lookup to the "PERIODS" tree; used when only a duration
   * may follow, and handed to the error cell when a period was expected.
   */
  public static final Iterable<String> PERIOD_TREE_KEY_SEQ = ListSequence.fromListAndArray(new ArrayList<String>(), "PERIODS");

  /**
   * Words from Tokenizer.toWords in init; spaces are tokens of their own, so a multi-word phrase
   * in a prefix tree spans its space tokens too. currentToken indexes this list.
   */
  List<Word> tokens;
  /**
   * Tree key to prefix tree, for keys such as "COMMAND", "CATEGORY", "ISSUE_ID" and
   * "WORK_ITEM_TYPES"; a key may have no tree, and getFieldValueIfExists skips such keys.
   */
  Map<String, PrefixIterable> prefixGarden;
  /**
   * Value filter for field-value lookups; it reads the parser's currentField and
   * currentCommandType at match time, so the same tree can yield different values as parsing
   * proceeds.
   */
  IPredicate keywordPredicate;
  /**
   * Name filter for the CATEGORY tree; like keywordPredicate it sees the live command type of this
   * parser.
   */
  IPredicate fieldPredicate;
  /**
   * Keeps only issue ids the context lets the user see or use, applied in tryIssueId.
   */
  IPredicate<IFieldValue> hasIssuePermissionPredicate;
  /**
   * Accepts whatever either the keyword or the field predicate accepts.
   */
  IPredicate everythingPredicate;

  /**
   * Per-command state from here down to currentWorkItemType: reset() nulls each of these except
   * currentWorkDuration, and sets currentWorkDate to the current time.
   */
  CommandType currentCommandType;
  CommandType currentLinkType;
  CommandTypeCell currentCommandTypeCell;
  CommandTypeCell currentLinkTypeCell;
  /**
   * The field the command works on; fieldFound sets it from the typed name, isCompositeCommandType
   * from the command's category, and unexpectedValueForField and createCommand switch it to the
   * predefined star field for star/unstar.
   */
  IField currentField;
  FieldCell currentFieldCell;
  /**
   * Builds the executor in createCommand; set by fieldFound for add/remove, by fieldValueFound and
   * the work item lookups; several eof branches decide between a command and an error by whether
   * it is non-null.
   */
  ICommandExecutorFactory currentCommandFactory;
  /**
   * Last value cell matched; the work item states copy it into currentWorkTypeCell,
   * currentWorkDateCell or currentWorkDurationCell before the next lookup overwrites it.
   */
  ICell currentFieldValueCell;
  ICell currentWorkDateCell;
  /**
   * Epoch milliseconds; reset() puts the current time here, so a work item typed without a date
   * gets the time of the last reset, while processWorkItemDuration replaces it with the start of a
   * matched date period.
   */
  Long currentWorkDate;
  ICell currentWorkDurationCell;
  /**
   * Minutes from TimeTrackingProvider.getMinutes; not touched by reset(), but
   * processWorkItemPeriod sets it right before createAddWorkItemCommand, which is its only reader.
   */
  int currentWorkDuration;
  ICell currentWorkTypeCell;
  Entity currentWorkItemType;
  IIssueIdCell currentIssueIdCell;
  /**
   * Index of the next unconsumed token; the parse loop stops once it reaches the token count, and
   * a state that does not consume a token hands the same token to the next state.
   */
  int currentToken = 0;
  ICommandList commandList;
  IContext context;

  int commentStartToken;
  /**
   * Set by createCommand from currentCommandIsAddTag and set true by createNewTagCommand; reset()
   * leaves it alone, so while it is true an unmatched word in START goes to updateLastTagCommand
   * instead of becoming an error.
   */
  boolean hasAddTagCommandAtTheEnd; //we should collapse all tag tokens together
  private IPrefixTreesData data;
  private State state;
  /**
   * START_enter runs reset(), so a fresh parser has empty per-command state and a currentWorkDate
   * of its construction time.
   */
  public CommandParser() {
    START_enter();
    state = State.START;
  }
  /**
   * With a null context no parsing happens and an empty command list is returned. Otherwise the
   * context's current activity is cleared during parsing and put back afterwards. init does not
   * reset currentToken or state, so both carry over from any earlier call on the same instance.
   */
  public ICommandList parse(IPrefixTreesData data, String command, IContext ctx) {
    if (ctx != null) {
      IContext.Activity oldActivity = ctx.getCurrentActivity();
      ctx.setCurrentActivity(null);
      init(data, command, ctx);
      parse();
      ctx.setCurrentActivity(oldActivity);
      return commandList;
    }
    // The empty list still holds the command text and data, but no tokens.
    return new CommandList(command, Collections.<Word>emptyList(), data, ctx);
  }
  /**
   * A null command is parsed as the empty string, which gives no tokens; eof() in START then
   * reports an unexpected end because the list has no commands.
   */
  private void init(IPrefixTreesData data, String command, IContext ctx) {
    if (command == null) {
      command = "";
    }
    prefixGarden = data.getPrefixGarden();
    this.data = data;
    this.context = ctx;
    // The predicates hold this parser and read its fields on each match, so they are rebuilt for
    // every init.
    this.keywordPredicate = new FieldValuePredicate(this);
    this.fieldPredicate = new FieldPredicate(this);
    this.hasIssuePermissionPredicate = new HasIssuePermissionPredicate();
    this.everythingPredicate = (IPredicate)new OrPredicate(keywordPredicate, fieldPredicate);
    tokens = Tokenizer.toWords(command, false, false);
    commandList = new CommandList(command, tokens, data, ctx);
  }
  private void parse() {
    // The array length equals the token count, so each pass calls token() while a token is left;
    // token() itself decides how far currentToken moves.
    while (currentToken < ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length) {
      token();
    }

    // Runs exactly once after the loop, to finish or reject whatever the state machine still
    // holds.
    eof();
  }
   /**
    * Precondition: currentToken must be below the token count; token() is only reached from the
    * parse loop under that condition.
    */
   String getCurrent() {
    return ListSequence.fromList(tokens).getElement(currentToken).getWord();
  }
   /**
    * True only for a token whose text is exactly one space; isFieldValueSeparator instead tests
    * the word type SPACE.
    */
   boolean isSpace() {
    return equalsNullSafe(this.getCurrent(), " ");
  }
   boolean isColon() {
    return equalsNullSafeOther(getCurrent(), COLON);
  }
   /**
    * Records one space token. If the previous cell is an UnexpectedCell the space joins that
    * error, so a run of unknown words and spaces stays one error cell. Otherwise a SpaceCell
    * command notes the command type and field it follows. One token is consumed either way.
    */
   void createSpace() {

    ICell lastCell = this.commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      _2<CommandType, IField> addForFieldAndType = this.getAddForFieldAndType();
      SpaceCell sc = new SpaceCell(currentToken, currentCommandType, currentField, addForFieldAndType._0(), addForFieldAndType._1());
      ICommand c = new OneCellCommand(this.commandList, sc, null);
      this.commandList.addCommand(c);
    }
    currentToken += 1;
  }
  /**
   * Returns (command type, field) taken from the last cell when it is a tokens cell. A SpaceCell
   * without its own field passes on the addForField and addForCommandType it was built with, so
   * the context survives a chain of space cells. Any other last cell gives (null, null).
   */
  private _2<CommandType, IField> getAddForFieldAndType() {
    ICell lastCell = this.commandList.getLastCell();
    IField addForField = null;
    CommandType type = null;
    if (lastCell instanceof AbstractTokensCell) {
      AbstractTokensCell cell = (AbstractTokensCell) lastCell;
      addForField = cell.field;
      type = cell.commandType;
      if (addForField == null && cell instanceof SpaceCell) {
        addForField = cell.addForField;
        type = cell.addForCommandType;
      }
    }
    return MultiTuple.<CommandType,IField>from(type, addForField);
  }
  /**
   * Past the end, the error cell is anchored at the last token and its end offset (index -1 and
   * offset 0 for empty input). Otherwise it sits at currentToken and carries the context from
   * getAddForFieldAndType.
   */
  private AbstractCell createUnexpectedCell(String whatIsExpected) {
    AbstractCell errorCell;
    if (currentToken >= ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length) {
      errorCell = new UnexpectedEofCell(((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length - 1, ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length == 0 ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), this.currentCommandType, this.currentField, whatIsExpected);
    } else {
      _2<CommandType, IField> addForFieldAndType = this.getAddForFieldAndType();
      errorCell = new UnexpectedCell(currentToken, currentCommandType, currentField, whatIsExpected, addForFieldAndType._0(), addForFieldAndType._1());
    }
    return errorCell;
  }
  /**
   * With tokens "a", " ", "b" the EofCell gets index 2 and the end offset of "b"; empty input
   * gives -1 and 0.
   */
  private AbstractCell creteEofCell() {
    _2<CommandType, IField> addForFieldAndType = this.getAddForFieldAndType();
    return new EofCell(((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length - 1, ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length == 0 ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), addForFieldAndType._0(), addForFieldAndType._1());
  }
   /**
    * Error for a word nothing matches. It merges with a preceding UnexpectedCell, or adds a
    * command without executor, and always consumes one token, also when called from eof past the
    * end.
    */
   void unexpectedEverything() {
    ICell lastCell = this.commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      ICommand c = new Command(this.commandList, null, createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.unknown_command")));
      this.commandList.addCommand(c);
    }
    currentToken += 1;

  }
   /**
    * Adds a command without executor holding only an EofCell; eof() calls it after completing a
    * command in FIELD_VALUE or ISSUE_ID_TO_REMOVE.
    */
   void createEof() {
    ICommand c = new Command(this.commandList, null, creteEofCell());
    this.commandList.addCommand(c);
    currentToken += 1;

  }

   /**
    * The error command keeps the command type and link type cells parsed so far, so the shown
    * command includes them before the error.
    */
   void unexpectedFieldOrValue() {
    ICell lastCell = this.commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      ICommand c = new Command(this.commandList, null, this.currentCommandTypeCell, this.currentLinkTypeCell, this.createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.field_name_or_field_value_expected")));
      this.commandList.addCommand(c);
    }
    currentToken += 1;
  }

  /**
   * For star/unstar the field switches to the predefined star field, and the message depends on
   * whether every selected issue allows UPDATE_WATCHES; otherwise the message names currentField,
   * which must then be non-null. A preceding UnexpectedCell absorbs the token instead of a new
   * command.
   */
  void unexpectedValueForField() {
    String whatIsExpected = null;
    if (isStarUnstar()) {
      this.currentField = (IField)ServiceLocator.getBean("predefinedFieldStar");
      if (context.isSelectedIssuesAccessible(Operation.UPDATE_WATCHES)) {
        whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.User_login_expected");
      } else {
        whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.You_have_no_permissions_to_update_issue_watchers");
      }
    } else {
      whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.{field_value}_expected", new Object[]{this.currentField.getPresentation()});
    }

    ICell lastCell = this.commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      Command command = new Command(this.commandList, null, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.createUnexpectedCell(whatIsExpected));
      commandList.addCommand(command);
    }
    currentToken += 1;

  }

  /**
   * Error when a date or period must come next; offers the DATE_TIME, DATE_PERIOD and PERIODS tree
   * keys to the error cell.
   */
  void unexpectedWorkDateOrPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_date_or_period_is_expected"), ListSequence.fromListAndArray(new ArrayList<String>(), "DATE_TIME", "DATE_PERIOD", "PERIODS"));
  }

  /**
   * Error right after the work field; the error cell gets the work field's command tree keys,
   * which cover the work item type as well.
   */
  void unexpectedWorkTypeOrDateOrPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_type_date_or_period_is_expected"), ((IField)ServiceLocator.getBean("predefinedFieldWork")).getCommandTreeKeys());
  }

  /**
   * Error when only a duration may come next; the error cell gets only the periods tree key.
   */
  void unexpectedWorkPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_period_is_expected"), PERIOD_TREE_KEY_SEQ);
  }

  /**
   * At or past the end a new eof error cell is always built. Mid-input a preceding UnexpectedCell
   * absorbs the token and no command is added. A new error command carries the work type, date and
   * duration cells gathered so far, so they stay visible.
   */
  void unexpectedWorkDateOrPeriod(String expected, Iterable<String> trees) {
    AbstractCell errorCell = null;
    if (currentToken >= ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length) {
      errorCell = new UnexpectedWorkItemDateOrDurationEofCell(((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length - 1, ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length == 0 ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), expected, trees, context);
    } else {
      ICell lastCell = this.commandList.getLastCell();
      if (lastCell instanceof UnexpectedCell) {
        ((UnexpectedCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedWorkItemDateOrDurationCell(currentToken, expected, trees, context);
      }
    }
    if (errorCell != null) {
      Command c = new Command(this.commandList, null, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentWorkTypeCell, this.currentWorkDateCell, this.currentWorkDurationCell, errorCell);
      this.commandList.addCommand(c);
    }
    currentToken += 1;

  }

  private String getIssueIdExpectedText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.issue_id_expected");
  }

  /**
   * afterAdd picks the link type (for "add <link type>") instead of the command type for the error
   * cell. Mid-input only an earlier UnexpectedIssueIdCell absorbs the token, not a generic
   * UnexpectedCell.
   */
  void unexpectedIssueId(boolean afterAdd) {
    AbstractCell errorCell = null;
    if (currentToken >= ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length) {
      errorCell = new UnexpectedIssueIdEofCell(((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length - 1, ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length == 0 ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), (afterAdd ? this.currentLinkType : this.currentCommandType), this.currentField, getIssueIdExpectedText());
    } else {
      ICell lastCell = this.commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedIssueIdCell(currentToken, (afterAdd ? this.currentLinkType : this.currentCommandType), this.currentField, getIssueIdExpectedText());
      }
    }
    if (errorCell != null) {
      Command c = new Command(this.commandList, null, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell, errorCell);
      this.commandList.addCommand(c);
    }
    currentToken += 1;

  }
  /**
   * Like unexpectedIssueId, but the eof and mid-input cells always use currentLinkType.
   */
  void unexpectedLinkedIssueId() {
    AbstractCell errorCell = null;
    if (currentToken >= ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length) {
      errorCell = new UnexpectedLinkedIssueIdEofCell(((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length - 1, ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length == 0 ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), this.currentLinkType, this.currentField, getIssueIdExpectedText());
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedLinkedIssueIdCell(currentToken, currentLinkType, currentField, getIssueIdExpectedText());
      }
    }
    if (errorCell != null) {
      Command c = new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, errorCell);
      commandList.addCommand(c);
    }
    currentToken += 1;

  }
   /**
    * Longest match in the COMMAND tree, with no filter, taking the first value at the deepest
    * token that had values. If the tree holds a phrase over the tokens "a", " ", "b" starting at
    * 0, the cell covers tokens 0..2 and currentToken becomes 3. The return value tests the field,
    * so a command type set earlier also counts.
    */
   boolean tryCommandType() {
    int[] index = new int[]{currentToken};
    PrefixIterable<CommandType> tree = this.getCommandsTree();
    CommandType ct = ListSequence.fromList(this.<CommandType>getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null) {
      currentCommandType = ct;
      currentCommandTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
      currentToken = index[0];
    }
    return currentCommandType != null;
  }
   /**
    * Same lookup as tryCommandType, but a match that is not a link is ignored and leaves
    * currentToken unchanged.
    */
   boolean tryLinkType() {
    int[] index = new int[]{currentToken};
    PrefixIterable<CommandType> tree = this.getCommandsTree();
    CommandType ct = ListSequence.fromList(this.<CommandType>getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null && ct.isLink()) {
      this.currentLinkType = ct;
      this.currentLinkTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
      this.currentToken = index[0];
    }
    return this.currentLinkType != null;
  }
  private PrefixIterable<CommandType> getCommandsTree() {
    return (PrefixIterable<CommandType>)MapSequence.fromMap(prefixGarden).get("COMMAND");
  }
   /**
    * In this check and the three like it, a predefined type that needs no argument completes at
    * once: a command is added and state is reset without consuming the token that follows.
    */
   boolean tryCommentCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
      createCommentCommand();
      return true;
    }
    return false;
  }
   boolean tryDeleteCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.delete) {
      createCommandFromExecutor(new DeleteIssueCommandExecutor());
      return true;
    }
    return false;
  }
   boolean tryVoteCommandType() {
    if (currentCommandType.isPredefined() && (currentCommandType.getPredefinedCommandType() == PredefinedCommandType.vote || currentCommandType.getPredefinedCommandType() == PredefinedCommandType.plusOne)) {
      createCommandFromExecutor(new VoteIssueCommandExecutor());
      return true;
    }
    return false;
  }
   boolean tryUnvoteCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.unvote) {
      createCommandFromExecutor(new UnvoteIssueCommandExecutor());
      return true;
    }
    return false;
  }
   /**
    * Matches a field name and a field value from the same token. The name wins if no value
    * matched, or if the name reaches at least as far; e.g. a name ending at index 1 against a
    * value ending at 3 lets the value win, and equal ends favour the name. Either match must also
    * be bounded by separators, and a win advances the state through field() or fieldValue().
    */
   boolean tryFieldNameOrFieldValue() {
    _2<BaseFieldNode, int[]> field = this.getFieldIfExist();
    _2<ICommandExecutorFactory, int[]> keyword = this.getFieldValueIfExists();
    if ((keyword._1() != null && field._1() != null && (field._1()[0] >= keyword._1()[0]) || keyword._1() == null) && (field._0() != null) && isFieldValueSeparatorEnclosed(currentToken, field._1()[0])) {
      fieldFound(field._0(), field._1());
      field();
      return true;
    } else if ((keyword._0() != null) && isFieldValueSeparatorEnclosed(currentToken, keyword._1()[0])) {
      fieldValueFound(keyword._0(), keyword._1());
      fieldValue();
      return true;
    }
    return false;
  }

  /**
   * For add and remove, the executor factory comes from the field itself, so input like "remove
   * <field>" can still form a command at eof when no value follows.
   */
  private void fieldFound(BaseFieldNode field, int[] index) {
    this.currentField = field.getField();
    this.currentFieldCell = new FieldCell(currentToken, index[0] - 1, currentCommandType, currentField);
    this.currentToken = index[0];
    if (isCurrentPredefinedCommand(PredefinedCommandType.add)) {
      this.currentCommandFactory = this.currentField.getAddValueCommandExecutorFactory(context);
    } else if (isCurrentPredefinedCommand(PredefinedCommandType.remove)) {
      this.currentCommandFactory = this.currentField.getRemoveValueCommandExecutorFactory(context);
    }
  }
   /**
    * The index array comes back even when nothing matched, and then still holds currentToken.
    * Among the nodes found at the deepest token, data.min for "CATEGORY" picks the one used.
    */
   _2<BaseFieldNode, int[]> getFieldIfExist() {
    int[] index = new int[]{currentToken};
    PrefixIterable tree = getCategoryTree();
    Iterable<BaseFieldNode> fieldNodes = this.getDeepestValue(tree, tokens, index, fieldPredicate);
    BaseFieldNode f = (BaseFieldNode) data.min("CATEGORY", fieldNodes);
    return MultiTuple.<BaseFieldNode,int[]>from(f, index);
  }
  private PrefixIterable<BaseFieldNode> getCategoryTree() {
    return (PrefixIterable<BaseFieldNode>)MapSequence.fromMap(prefixGarden).get("CATEGORY");
  }
   /**
    * Unlike tryFieldNameOrFieldValue it only records the value and leaves the state change to the
    * caller.
    */
   boolean tryFieldValue() {
    _2<ICommandExecutorFactory, int[]> pair = this.getFieldValueIfExists();
    if ((pair._0() != null) && isFieldValueSeparatorEnclosed(currentToken, pair._1()[0])) {
      fieldValueFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  /**
   * The match from startToken to the exclusive endToken must start at the input's start or after a
   * separator, and end at the input's end or before one. With "State", ":", " ", "Open", a name
   * over token 0 ends before ":" and passes; a value over token 3 ends at size 4 and passes, since
   * token 2 is a space.
   */
  private boolean isFieldValueSeparatorEnclosed(int startToken, int endToken) {
    return (startToken == 0 || isFieldValueSeparator(startToken - 1)) && (endToken == tokens.size() || isFieldValueSeparator(endToken));
  }

  /**
   * Precondition: token is a valid index; the caller only checks this when endToken is below the
   * token count.
   */
  private boolean isFieldValueSeparator(int token) {
    Word word = tokens.get(token);
    return word.getType().equals(Word.Type.SPACE) || word.getWord().equals(COLON);
  }

   /**
    * Uses the work field's getTreeKeys, not its command tree keys, and no predicate; there is no
    * separator check here, unlike tryFieldValue.
    */
   boolean tryWorkDateOrDurationValue() {
    return this.tryWorkDurationFieldValue(((IField)ServiceLocator.getBean("predefinedFieldWork")).getTreeKeys());
  }
   boolean tryWorkDurationValue() {
    return this.tryWorkDurationFieldValue(PERIOD_TREE_KEY_SEQ);
  }
   /**
    * On a match the factory and a WorkItemDateOrDurationCell are stored and the token advances,
    * even if the caller then rejects the value.
    */
   boolean tryWorkDurationFieldValue(Iterable<String> trees) {
    _2<ICommandExecutorFactory, int[]> pair = this.getFieldValueIfExists(trees, null);
    if ((pair._0() != null)) {
      workItemFieldValueFound(pair._0(), pair._1(), trees);
      return true;
    }
    return false;
  }
   /**
    * True when the field is the predefined star field or the command is unstar; both make a bare
    * value expect a user login instead of completing.
    */
   boolean isStarUnstar() {
    return ((IField)ServiceLocator.getBean("predefinedFieldStar")).equals(currentField) || (currentCommandType != null && PredefinedCommandType.unstar.equals(currentCommandType.getPredefinedCommandType()));
  }
   boolean isWorkField() {
    return ((IField)ServiceLocator.getBean("predefinedFieldWork")).equals(currentField);
  }
   /**
    * Looks up the ISSUE_ID tree through the permission predicate. If the match reaches the end,
    * endToken is its last token; otherwise it is index[0], one past the match. With "a", " ", "X",
    * " ", "b" and X matched, endToken is 3; with only "a", " ", "X" it is 2. A linked cell needs
    * currentLinkType to be set.
    */
   boolean tryIssueId(boolean linked) {
    int[] index = new int[]{currentToken};
    PrefixIterable<IFieldValue> tree = (PrefixIterable<IFieldValue>)MapSequence.fromMap(prefixGarden).get("ISSUE_ID");
    IFieldValue i = ListSequence.fromList(this.<IFieldValue>getDeepestValue(tree, tokens, index, hasIssuePermissionPredicate)).first();
    if (i != null) {
      int endToken = index[0] >= ((Word[])ListSequence.fromList(tokens).toGenericArray(Word.class)).length ? index[0] - 1 : index[0];
      this.currentIssueIdCell = (linked ? new LinkedIssueIdCell(this.currentToken, endToken, i, this.currentLinkType.getLinkPrototype(), this.currentLinkType.getOuward()) : new AnyIssueIdCell(this.currentToken, endToken, i));
      this.currentToken = index[0];
      return true;
    }
    return false;
  }
   /**
    * Matches only in the WORK_ITEM_TYPES tree, filtered by a predicate from the time tracking
    * provider; the caller moves the WorkTypeCell from currentFieldValueCell into
    * currentWorkTypeCell.
    */
   boolean tryWorkItemType() {
    _2<ICommandExecutorFactory, int[]> pair = this.getFieldValueIfExists(Sequence.singleton("WORK_ITEM_TYPES"), ((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).createWorkTypeFieldValuePredicate(context));
    ICommandExecutorFactory i = pair._0();
    int[] index = pair._1();
    if (i != null) {
      this.currentCommandFactory = i;
      this.currentFieldValueCell = new WorkTypeCell(currentToken, index[0] - 1, Sequence.singleton("WORK_ITEM_TYPES"));
      this.currentToken = index[0];
      return true;
    }
    return false;
  }
   /**
    * Without a field yet, as for a bare value in START, the data's filter tree keys are searched;
    * otherwise the field's command tree keys.
    */
   _2<ICommandExecutorFactory, int[]> getFieldValueIfExists() {
    Iterable<String> treeKeys = (currentField != null ? currentField.getCommandTreeKeys() : data.getFilterTreeKeys());
    return this.getFieldValueIfExists(treeKeys, keywordPredicate);
  }

   /**
    * Tries each tree from currentToken and keeps the match that ends furthest. With matches in
    * tree A ending at 2 and tree B ending at 4, B's factory comes back with index 4. The strict
    * comparison lets the earlier tree win a tie. No match in any tree gives (null, null), so
    * callers test the factory first.
    */
   _2<ICommandExecutorFactory, int[]> getFieldValueIfExists(Iterable<String> treeKeys, @Nullable IPredicate predicate) {
    int[] index = new int[1];
    int longest = currentToken;
    ICommandExecutorFactory globalFactory = null;
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      index[0] = currentToken;
      PrefixIterable<ICommandExecutorFactory> tree = (PrefixIterable<ICommandExecutorFactory>)MapSequence.fromMap(prefixGarden).get(treeKey);
      // a key with no tree of values (e.g. TEXT, free text) offers nothing to match
      if (tree == null) {
        continue;
      }
      ICommandExecutorFactory localFactory = ListSequence.fromList(this.<ICommandExecutorFactory>getDeepestValue(tree, tokens, index, predicate)).first();
      if (localFactory != null && index[0] > longest) {
        longest = index[0];
        globalFactory = localFactory;
      }
    }
    if (globalFactory != null) {
      index[0] = longest;
      return MultiTuple.<ICommandExecutorFactory,int[]>from(globalFactory, index);
    }
    return MultiTuple.<ICommandExecutorFactory,int[]>from(null, null);
  }

  /**
   * Walks the prefix tree one token word at a time from start[0] and stops at the first word that
   * leaves the tree. It keeps the values of the deepest token that had any passing the predicate.
   * With values after tokens 0 and 2 only, the token-2 values come back and start[0] becomes 3. No
   * values leaves start unchanged and returns null.
   */
  private <T extends Object> List<T> getDeepestValue(PrefixIterable<T> tree, List<Word> tokens, int[] start, @Nullable IPredicate predicate) {
    List<T> lastValues = null;
    int lastValueIndex = -1;
    PrefixIterator<T> iterator = tree.prefixIterator();
    for (int i = start[0]; i < ListSequence.fromList(tokens).count(); i++) {
      boolean exists = iterator.move(new CharSequenceIterable(ListSequence.fromList(tokens).getElement(i).getWord()));
      if (!(exists)) {
        break;
      }
      List<T> values = Sequence.fromIterable(iterator.getValues(predicate)).toListSequence();
      if (ListSequence.fromList(values).isNotEmpty()) {
        lastValues = values;
        lastValueIndex = i;
      }
    }
    if (lastValues != null) {
      start[0] = lastValueIndex + 1;
    }
    return lastValues;
  }

  /**
   * The value cell spans currentToken to index[0]-1, after which currentToken moves past the
   * match.
   */
  void fieldValueFound(ICommandExecutorFactory factory, int[] index) {
    this.currentCommandFactory = factory;
    this.currentFieldValueCell = new FieldValueCell(currentToken, index[0] - 1, currentCommandType, currentField);
    this.currentToken = index[0];
  }

  /**
   * Same as fieldValueFound, but the cell remembers which trees were searched.
   */
  void workItemFieldValueFound(ICommandExecutorFactory fieldValue, int[] index, Iterable<String> trees) {
    this.currentCommandFactory = fieldValue;
    this.currentFieldValueCell = new WorkItemDateOrDurationCell(currentToken, index[0] - 1, trees);
    this.currentToken = index[0];
  }
   /**
    * A command with the cells gathered so far but no executor; reset() then drops the per-command
    * state.
    */
   void createEmptyCommand() {
    ICommand c = new Command(this.commandList, null, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * The comment command gets an AddCommentCommandExecutor and only the cells parsed so far; no
    * tokens are consumed here.
    */
   void createCommentCommand() {
    ICommand c = new Command(this.commandList, new AddCommentCommandExecutor(), this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * Used for delete, vote and unvote, which carry only the command type cell.
    */
   void createCommandFromExecutor(ICommandExecutor executor) {
    ICommand c = new Command(this.commandList, executor, this.currentCommandTypeCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * The add-tag flag is taken before reset() wipes the field it depends on. Star/unstar forces
    * the predefined star field, which the executor then receives. Precondition:
    * currentCommandFactory is non-null; the command type passed is null for a bare value typed
    * without a command word.
    */
   void createCommand() {
    this.hasAddTagCommandAtTheEnd = this.currentCommandIsAddTag();
    if (isStarUnstar()) {
      this.currentField = (IField)ServiceLocator.getBean("predefinedFieldStar");
    }

    ICommand command = new Command(this.commandList, this.currentCommandFactory.create(this.commandList, currentCommandType == null ? null : currentCommandType.getPredefinedCommandType(), currentField, context), currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
    this.commandList.addCommand(command);
    this.reset();
  }
   /**
    * True for "add" with the tag field, or for the tag field with no command word; the field is
    * compared by identity.
    */
   boolean currentCommandIsAddTag() {
    return (isCurrentPredefinedCommand(PredefinedCommandType.add) || currentCommandType == null) && isCurrentField((IField)ServiceLocator.getBean("predefinedFieldTag"));
  }
   /**
    * For a link command typed directly; if the cell's issue is null the command keeps its cells
    * but has no executor.
    */
   void createLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(this.currentIssueIdCell.getIssue(), null))) {
      executor = new LinkCommandExecutor(this.context, this.currentCommandType.getLinkPrototype(), this.currentCommandType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(this.commandList, executor, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell, this.currentIssueIdCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * For "add <link type> <issue>": the link comes from currentLinkType, not from the add command
    * type.
    */
   void createAddLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(this.currentIssueIdCell.getIssue(), null))) {
      executor = new LinkCommandExecutor(this.context, this.currentLinkType.getLinkPrototype(), this.currentLinkType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(this.commandList, executor, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell, this.currentIssueIdCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * Mirror of createAddLinkCommand with a RemoveLinkCommandExecutor.
    */
   void createRemoveLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(this.currentIssueIdCell.getIssue(), null))) {
      executor = new RemoveLinkCommandExecutor(this.context, this.currentLinkType.getLinkPrototype(), this.currentLinkType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(this.commandList, executor, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, this.currentFieldValueCell, this.currentIssueIdCell);
    this.commandList.addCommand(c);
    this.reset();
  }
   /**
    * The new tag's name is the exact source text of the current token, cut by its offsets; the
    * flag set here lets later unmatched words extend this name. Unlike the other create methods it
    * consumes the token itself.
    */
   void createNewTagCommand() {
    this.hasAddTagCommandAtTheEnd = true;
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(this.commandList.getText().substring(ListSequence.fromList(this.tokens).getElement(currentToken).getStartOffset(), ListSequence.fromList(this.tokens).getElement(currentToken).getEndOffset()));
    FieldValueCell cell = new NewTagCell(currentToken, currentToken, currentCommandType, currentField);
    Command c = new Command(this.commandList, executor, this.currentCommandTypeCell, this.currentLinkTypeCell, this.currentFieldCell, cell);
    this.commandList.addCommand(c);
    this.reset();
    currentToken += 1;

  }
   /**
    * Drops trailing commands without an executor until one with an executor is last; one must
    * exist, which the add-tag flag implies. The tag name is rebuilt from that command's last cell
    * to the current token, or to the text end if the current token is last. With "add", " ",
    * "tag", " ", "my", " ", "new" and the tag cell at 4, "new" at index 6 yields "my new".
    */
   void updateLastTagCommand() {
    ICell lastCell = commandList.getLastCell();
    while (lastCell.getCommand().getCommandExecutor() == null) {
      this.commandList.removeCommand(lastCell.getCommand());
      lastCell = commandList.getLastCell();
    }
    ICommand command = lastCell.getCommand();
    int startToken = command.getLastCell().getStartToken();
    int endStringPosition = this.currentToken < ((Word[])ListSequence.fromList(this.tokens).toGenericArray(Word.class)).length - 1 ? ListSequence.fromList(this.tokens).getElement(this.currentToken).getEndOffset() : commandList.getText().length();
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(commandList.getText().substring(ListSequence.fromList(tokens).getElement(startToken).getStartOffset(), endStringPosition));
    AbstractTokensCell firstCell = castIfInstance(Sequence.fromIterable(command.getCells()).first(), AbstractTokensCell.class);
    // Falls back to a plain add type when the first cell of the command carries no command type.
    CommandType commandType = (firstCell == null ? new CommandType(PredefinedCommandType.add) : firstCell.commandType);
    FieldValueCell newCell = new FieldValueCell(startToken, currentToken, commandType, command.getCommandExecutor().getField());
    // Only the last cell is replaced, so the command type and field cells before it are kept in
    // the new command.
    ICell[] cells = (Sequence.fromIterable(command.getCells()).toGenericArray(ICell.class));
    cells[cells.length - 1] = newCell;
    ICommand newCommand = new Command(commandList, executor, cells);
    commandList.removeCommand(command);
    commandList.addCommand(newCommand);
    reset();
    currentToken += 1;

  }
   /**
    * All text from the current token on, trimmed, becomes the description, or null when no token
    * is left. A description cell spans the first non-blank token to the last one, and currentToken
    * jumps to the end so that text is not parsed as commands. Trailing blanks give "" and no cell,
    * and the tokens stay unconsumed.
    */
   void createAddWorkItemCommand() {
    String description = (this.currentToken < ((Word[])ListSequence.fromList(this.tokens).toGenericArray(Word.class)).length ? trimNullSafe(this.commandList.getText().substring(ListSequence.fromList(this.tokens).getElement(currentToken).getStartOffset())) : null);
    ICommandExecutor executor = ((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).createWorkItemCommandExecutor(this.currentWorkItemType, this.currentWorkDate, this.currentWorkDuration, description);
    WorkItemDescriptionCell descriptionCell = null;
    if (this.currentToken < ((Word[])ListSequence.fromList(this.tokens).toGenericArray(Word.class)).length) {
      int firstDescriptionToken = currentToken;
      while (firstDescriptionToken < ((Word[])ListSequence.fromList(this.tokens).toGenericArray(Word.class)).length && isEmptyString(trimNullSafeSecond(ListSequence.fromList(this.tokens).getElement(firstDescriptionToken).getWord()))) {
        firstDescriptionToken++;
      }
      if (firstDescriptionToken != ((Word[])ListSequence.fromList(this.tokens).toGenericArray(Word.class)).length) {
        descriptionCell = new WorkItemDescriptionCell(firstDescriptionToken, tokens.size() - 1);
      }

    }
    Command c = new AddWorkItemCommand(this.commandList, executor, this.currentCommandTypeCell, this.currentFieldCell, this.currentWorkTypeCell, this.currentWorkDateCell, this.currentWorkDurationCell, descriptionCell);
    this.commandList.addCommand(c);
    if (descriptionCell != null) {
      this.currentToken = tokens.size();
    }
  }
   /**
    * The matched factory must be a BaseFieldValue holding a Joda Period; its minutes are stored
    * and the work item command is built right away.
    */
   void processWorkItemPeriod() {
    this.currentWorkDurationCell = this.currentFieldValueCell;
    Period period = (Period)((BaseFieldValue)currentCommandFactory).getFieldValue();
    this.currentWorkDuration = ((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).getMinutes(period);
    this.createAddWorkItemCommand();
  }
   /**
    * The matched value must be a DatePeriod; its start becomes currentWorkDate, and the matched
    * cell becomes the date cell.
    */
   void processWorkItemDuration() {
    this.currentWorkDateCell = this.currentFieldValueCell;
    this.currentWorkDate = ((DatePeriod)((BaseFieldValue)currentCommandFactory).getFieldValue()).getFrom();
  }
   /**
    * Clears everything that describes the command in progress; currentToken, commandList and the
    * add-tag flag are kept, because they span commands.
    */
   void reset() {
    currentField = null;
    currentCommandType = null;
    currentLinkType = null;
    currentLinkTypeCell = null;
    currentFieldCell = null;
    currentCommandTypeCell = null;
    currentFieldValueCell = null;
    currentCommandFactory = null;
    currentIssueIdCell = null;
    currentWorkTypeCell = null;
    currentWorkItemType = null;
    currentWorkDateCell = null;
    currentWorkDurationCell = null;
    currentWorkDate = System.currentTimeMillis();
  }
   /**
    * A composite predefined type is split: currentCommandType becomes its underlying command and
    * currentField its category, as if the field name had been typed. The command type cell still
    * shows the original match, and no factory is set, so ending the input here reports a missing
    * value.
    */
   boolean isCompositeCommandType() {
    CommandType type = currentCommandType;
    if (type.isPredefined() && type.getPredefinedCommandType().isComposite()) {
      PredefinedCommandType predefinedType = type.getPredefinedCommandType();
      currentCommandType = new CommandType(predefinedType.getCommand());
      this.currentField = predefinedType.getCategory();
      return true;
    }
    return false;
  }
  /**
   * Advances the machine for one token; each branch either consumes tokens and moves to a state
   * that expects the next part, or emits a command or error and re-enters START, which resets the
   * per-command fields.
   */
  public  void token() {
    switch (state) {
      case START: {
        // In START the order matters: spaces first, then a command word, then a field name or bare
        // value, then a continuation of a new tag, and only then an error.
        if (this.isSpace()) {
          this.createSpace();
        } else if (this.tryCommandType()) {
          state = State.COMMAND_TYPE;
        } else if (tryFieldNameOrFieldValue()) {
          //just return
        } else if (this.hasAddTagCommandAtTheEnd) {
          // Reached when a new tag was the last thing added and this word matches nothing else, so
          // the word joins that tag's name.
          this.updateLastTagCommand();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedEverything();
          state = State.START;
          START_enter();
        }
        break;
      }
      case COMMAND_TYPE: {
        // The token after the command type is not consumed here; checks run in a fixed order so
        // that argument-less commands complete before the parser starts waiting for a separator.
        if (this.tryCommentCommandType()) {
          state = State.START;
          START_enter();
        } else if (this.isCompositeCommandType()) {
          state = State.COLON_AFTER_FIELD_NAME;
          //just return
        } else if (tryDeleteCommandType()) {
          state = State.START;
          START_enter();
        } else if (tryVoteCommandType()) {
          state = State.START;
          START_enter();
        } else if (tryUnvoteCommandType()) {
          state = State.START;
          START_enter();
        } else {
          state = State.COLON_AFTER_COMMAND_TYPE;
        }
        break;
      }
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE: {
        if (this.isSpace() && currentCommandType.isPredefined()) {
          this.currentToken += 1;
          state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (this.isSpace() && currentCommandType.isLink()) {
          this.currentToken += 1;
          state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          this.unexpectedFieldOrValue();
          state = State.START;
          START_enter();
        } else {
          if (currentCommandType.isLink()) {
            this.unexpectedIssueId(false);
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case COLON_AFTER_COMMAND_TYPE: {
        // A colon is accepted only after a link command; a predefined command needs a space and
        // then a field or value, and a link command a space and then an issue id.
        if (this.isColon() && currentCommandType.isLink()) {
          this.currentToken += 1;
          state = State.SPACE_AFTER_COMMAND_TYPE;
        } else if (this.isSpace() && currentCommandType.isPredefined()) {
          this.currentToken += 1;
          state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (this.isSpace() && currentCommandType.isLink()) {
          this.currentToken += 1;
          state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          this.unexpectedFieldOrValue();
          state = State.START;
          START_enter();
        } else {
          if (currentCommandType.isLink()) {
            this.unexpectedIssueId(false);
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case SPACE_AFTER_COMMAND_TYPE: {
        if (this.isSpace() && currentCommandType.isPredefined()) {
          this.currentToken += 1;
          state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (this.isSpace() && currentCommandType.isLink()) {
          this.currentToken += 1;
          state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          this.unexpectedFieldOrValue();
          state = State.START;
          START_enter();
        } else {
          if (currentCommandType.isLink()) {
            this.unexpectedIssueId(false);
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case FIELD_NAME_OR_FIELD_VALUE: {
        // After a predefined command and a space: a field or value first, then a link type (as in
        // "add <link type>"), else an error.
        if (this.tryFieldNameOrFieldValue()) {
          //just return
        } else if (tryLinkType()) {
          state = State.COLON_AFTER_LINK_TYPE;
        } else {
          unexpectedFieldOrValue();
          state = State.START;
          START_enter();
        }
        break;
      }
      case SPACE_OR_COLON_AFTER_FIELD_NAME: {
        // The work field leads into the work item states; any other field needs a space before its
        // value.
        if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else {
          if (this.isSpace()) {
            this.currentToken += 1;
            state = State.FIELD_VALUE;
          } else {
            this.unexpectedValueForField();
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case COLON_AFTER_FIELD_NAME: {
        // The colon after a field name is optional; "State", ":", " ", "Open" passes through here,
        // SPACE_AFTER_FIELD_NAME and FIELD_VALUE.
        if (this.isColon()) {
          this.currentToken += 1;
          state = State.SPACE_AFTER_FIELD_NAME;
        } else if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else {
          if (this.isSpace()) {
            this.currentToken += 1;
            state = State.FIELD_VALUE;
          } else {
            this.unexpectedValueForField();
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case SPACE_AFTER_FIELD_NAME: {
        if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (this.isSpace() && isWorkField()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else {
          if (this.isSpace()) {
            this.currentToken += 1;
            state = State.FIELD_VALUE;
          } else {
            this.unexpectedValueForField();
            state = State.START;
            START_enter();
          }
        }
        break;
      }
      case COLON_OR_SPACE_AFTER_LINK_TYPE: {
        // currentCommandType here is the add or remove command, which decides whether the issue id
        // after the link type is linked or unlinked.
        if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_REMOVE;
        } else if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_ADD;
        } else {
          this.unexpectedLinkedIssueId();
          state = State.START;
          START_enter();
        }
        break;
      }
      case COLON_AFTER_LINK_TYPE: {
        if (this.isColon()) {
          this.currentToken += 1;
          state = State.SPACE_AFTER_LINK_TYPE;
        } else if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_REMOVE;
        } else if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_ADD;
        } else {
          this.unexpectedLinkedIssueId();
          state = State.START;
          START_enter();
        }
        break;
      }
      case SPACE_AFTER_LINK_TYPE: {
        if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_REMOVE;
        } else if (this.isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          this.currentToken += 1;
          state = State.ISSUE_ID_TO_ADD;
        } else {
          this.unexpectedLinkedIssueId();
          state = State.START;
          START_enter();
        }
        break;
      }
      case FIELD_VALUE: {
        // A matched value completes the command. Failing that, add-tag makes the word a new tag.
        // With a factory from add/remove but no value, the command is built without one and
        // currentToken steps back one token, so START reprocesses the preceding token and then the
        // unmatched word.
        if (this.tryFieldValue()) {
          this.createCommand();
          state = State.START;
          START_enter();
        } else if (this.currentCommandIsAddTag()) {
          this.createNewTagCommand();
          state = State.START;
          START_enter();
        } else if (currentCommandFactory != null) {
          this.createCommand();
          currentToken -= 1;
          state = State.START;
          START_enter();
        } else {
          this.unexpectedValueForField();
          state = State.START;
          START_enter();
        }
        break;
      }
      case ISSUE_ID: {
        // The issue must match and the command itself must be a link type.
        if (this.tryIssueId(false) && (currentCommandType != null && currentCommandType.isLink())) {
          createLinkCommand();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedIssueId(false);
          state = State.START;
          START_enter();
        }
        break;
      }
      case ISSUE_ID_TO_ADD: {
        // If no issue matches but a factory is present, a command is built from it without
        // consuming the token.
        if (this.tryIssueId(false) && (currentLinkType != null && currentLinkType.isLink())) {
          createAddLinkCommand();
          state = State.START;
          START_enter();
        } else if (currentCommandFactory != null) {
          createCommand();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedIssueId(true);
          state = State.START;
          START_enter();
        }
        break;
      }
      case ISSUE_ID_TO_REMOVE: {
        // tryIssueId(true) builds a linked cell from currentLinkType set by tryLinkType.
        if (this.tryIssueId(true)) {
          createRemoveLinkCommand();
          state = State.START;
          START_enter();
        } else if (currentCommandFactory != null) {
          this.createCommand();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedLinkedIssueId();
          state = State.START;
          START_enter();
        }
        break;
      }
      case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD: {
        // The order is type, then date, then period. The date lookup already stores its match and
        // advances the token even when the value is not a date period, so the third branch tests
        // that same factory as a period.
        if (this.tryWorkItemType()) {
          IEntityContainer fieldValue = (IEntityContainer)((BaseFieldValue)currentCommandFactory).getFieldValue();
          // A null field value leaves the work item without a type.
          currentWorkItemType = (fieldValue == null ? null : fieldValue.getWrappedEntity());
          currentWorkTypeCell = currentFieldValueCell;
          state = State.SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD;
        } else if (this.tryWorkDateOrDurationValue() && currentCommandFactory instanceof IFieldValue && ((ExtendedDateFieldService)ServiceLocator.getBean("dateFieldService")).isDatePeriodFieldValue((IFieldValue)currentCommandFactory)) {
          processWorkItemDuration();
          state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
        } else if (((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(currentCommandFactory)) {
          processWorkItemPeriod();
          state = State.START;
          START_enter();
        } else {
          unexpectedWorkTypeOrDateOrPeriod();
          state = State.START;
          START_enter();
        }
        break;
      }
      case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD: {
        if (this.isSpace()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else {
          this.unexpectedWorkDateOrPeriod();
          state = State.START;
          START_enter();
        }
        break;
      }
      case WORK_ITEM_DATE_OR_PERIOD: {
        // Same date-then-period logic as the previous state, without the work item type.
        if (this.tryWorkDateOrDurationValue() && currentCommandFactory instanceof IFieldValue && ((ExtendedDateFieldService)ServiceLocator.getBean("dateFieldService")).isDatePeriodFieldValue((IFieldValue)currentCommandFactory)) {
          processWorkItemDuration();
          state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
        } else if (((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(currentCommandFactory)) {
          processWorkItemPeriod();
          state = State.START;
          START_enter();
        } else {
          unexpectedWorkDateOrPeriod();
          state = State.START;
          START_enter();
        }
        break;
      }
      case SPACE_BEFORE_WORK_ITEM_PERIOD: {
        if (this.isSpace()) {
          this.currentToken += 1;
          state = State.WORK_ITEM_PERIOD;
        } else {
          this.unexpectedWorkPeriod();
          state = State.START;
          START_enter();
        }
        break;
      }
      case WORK_ITEM_PERIOD: {
        // Only a duration may follow a date; a match that is not a work item factory is still an
        // error.
        if (this.tryWorkDurationValue() && ((TimeTrackingProvider)ServiceLocator.getBean("timeTrackingProvider")).isWorkItemCommandExecutorFactory(currentCommandFactory)) {
          processWorkItemPeriod();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedWorkPeriod();
          state = State.START;
          START_enter();
        }
        break;
      }
    }

  }
  /**
   * Called right after fieldFound; from START or FIELD_NAME_OR_FIELD_VALUE the next token may be a
   * colon or a space, and in other states the state is left unchanged.
   */
  public  void field() {
    switch (state) {
      case START: {
        state = State.COLON_AFTER_FIELD_NAME;
        break;
      }
      case FIELD_NAME_OR_FIELD_VALUE: {
        state = State.COLON_AFTER_FIELD_NAME;
        break;
      }
    }

  }
  /**
   * Called right after fieldValueFound. In START a star/unstar value waits for a user login as a
   * field would; any other value, and any value after a command word, completes the command at
   * once.
   */
  public  void fieldValue() {
    switch (state) {
      case START: {
        if (this.isStarUnstar()) {
          state = State.COLON_AFTER_FIELD_NAME;
        } else {
          createCommand();
          state = State.START;
          START_enter();
        }
        break;
      }
      case FIELD_NAME_OR_FIELD_VALUE: {
        createCommand();
        state = State.START;
        START_enter();
        break;
      }
    }

  }
  public  void eof() {
    switch (state) {
      case START: {
        // Empty input, or input with no command at all, gets one unexpected-end error; an earlier
        // error or completed command means nothing more is added.
        if (Sequence.fromIterable(this.commandList.getCommands()).isEmpty()) {
          this.unexpectedEverything();
        } else {
          //just return
        }
        break;
      }
      case COMMAND_TYPE: {
        // Input ending on a command word completes only argument-less commands; composite types
        // are not tried here and fall through to the missing field or value error.
        if (this.tryCommentCommandType()) {
          //just return
        } else if (tryDeleteCommandType()) {
          //just return
        } else if (tryVoteCommandType()) {
          //just return
        } else if (tryUnvoteCommandType()) {
          //just return
        } else {
          this.unexpectedFieldOrValue();
        }
        break;
      }
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE: {
        // An unfinished link command lacks its issue id; an unfinished predefined command adds
        // nothing here.
        if (currentCommandType.isLink()) {
          this.unexpectedIssueId(false);
        } else {
          //just return
        }
        break;
      }
      case COLON_AFTER_COMMAND_TYPE: {
        if (currentCommandType.isLink()) {
          this.unexpectedIssueId(false);
        } else {
          //just return
        }
        break;
      }
      case SPACE_AFTER_COMMAND_TYPE: {
        if (currentCommandType.isLink()) {
          this.unexpectedIssueId(false);
        } else {
          //just return
        }
        break;
      }
      case FIELD_NAME_OR_FIELD_VALUE: {
        // Ending after a command and a space reports a missing field name or value.
        this.unexpectedFieldOrValue();
        break;
      }
      case SPACE_OR_COLON_AFTER_FIELD_NAME: {
        // For "remove", " ", "tag" with tag as a known field, the factory from fieldFound lets the
        // command complete with no value; without a factory the value is reported missing.
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedValueForField();
        }
        break;
      }
      case COLON_AFTER_FIELD_NAME: {
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedValueForField();
        }
        break;
      }
      case SPACE_AFTER_FIELD_NAME: {
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedValueForField();
        }
        break;
      }
      case COLON_OR_SPACE_AFTER_LINK_TYPE: {
        // A factory present from earlier lets the command complete; otherwise the linked issue id
        // is reported missing.
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedLinkedIssueId();
        }
        break;
      }
      case COLON_AFTER_LINK_TYPE: {
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedLinkedIssueId();
        }
        break;
      }
      case SPACE_AFTER_LINK_TYPE: {
        if (currentCommandFactory != null) {
          createCommand();
        } else {
          this.unexpectedLinkedIssueId();
        }
        break;
      }
      case FIELD_VALUE: {
        // Completion at the end also adds an EofCell command after it.
        if (currentCommandFactory != null) {
          this.createCommand();
          createEof();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedValueForField();
        }
        break;
      }
      case ISSUE_ID: {
        // A link command must end with an issue id.
        this.unexpectedIssueId(false);
        break;
      }
      case ISSUE_ID_TO_ADD: {
        if (currentCommandFactory != null) {
          this.createCommand();
        } else {
          this.unexpectedIssueId(true);
        }
        break;
      }
      case ISSUE_ID_TO_REMOVE: {
        if (currentCommandFactory != null) {
          this.createCommand();
          createEof();
          state = State.START;
          START_enter();
        } else {
          this.unexpectedLinkedIssueId();
        }
        break;
      }
      case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD: {
        // In this and the four work item cases below, an unfinished work item at the end becomes
        // an eof error that offers the trees expected next.
        this.unexpectedWorkTypeOrDateOrPeriod();
        break;
      }
      case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD: {
        this.unexpectedWorkDateOrPeriod();
        break;
      }
      case WORK_ITEM_DATE_OR_PERIOD: {
        this.unexpectedWorkDateOrPeriod();
        break;
      }
      case SPACE_BEFORE_WORK_ITEM_PERIOD: {
        this.unexpectedWorkPeriod();
        break;
      }
      case WORK_ITEM_PERIOD: {
        this.unexpectedWorkPeriod();
        break;
      }
    }

  }
  /**
   * Identity comparison, matching how the predefined field beans are compared elsewhere.
   */
  protected boolean isCurrentField(IField c) {
    return currentField == c;
  }
  /**
   * False when there is no command type.
   */
  protected boolean isCurrentPredefinedCommand(PredefinedCommandType c) {
    return currentCommandType != null && currentCommandType.getPredefinedCommandType() == c;
  }

  /**
   * Exact match, or a combined SPACE_OR_COLON/COLON_OR_SPACE state asked for while the machine is
   * in one of its two parts. In SPACE_AFTER_FIELD_NAME, isInState(SPACE_OR_COLON_AFTER_FIELD_NAME)
   * is true, but the reverse query is false.
   */
  public boolean isInState(final State state) {
    if (this.state == state) {
      return true;
    }

    switch (state) {
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE: {
        switch (this.state) {
          case COLON_AFTER_COMMAND_TYPE: {
            return true;
          }
          case SPACE_AFTER_COMMAND_TYPE: {
            return true;
          }
          default: {
            return false;
          }
        }
      }
      case SPACE_OR_COLON_AFTER_FIELD_NAME: {
        switch (this.state) {
          case COLON_AFTER_FIELD_NAME: {
            return true;
          }
          case SPACE_AFTER_FIELD_NAME: {
            return true;
          }
          default: {
            return false;
          }
        }
      }
      case COLON_OR_SPACE_AFTER_LINK_TYPE: {
        switch (this.state) {
          case COLON_AFTER_LINK_TYPE: {
            return true;
          }
          case SPACE_AFTER_LINK_TYPE: {
            return true;
          }
          default: {
            return false;
          }
        }
      }
      default: {
        return false;
      }
    }
  }
  public State _state() {
    return state;
  }
  /**
   * Runs on every move into START, so parts of a finished or failed command never leak into the
   * next one.
   */
  private void START_enter() {

    this.reset();
  }

  /**
   * Each name says what the next token is expected to be; the SPACE_OR_COLON and COLON_OR_SPACE
   * names also serve as group names in isInState.
   */
  public enum State {
    START,
    COMMAND_TYPE,
    SPACE_OR_COLON_AFTER_COMMAND_TYPE,
    COLON_AFTER_COMMAND_TYPE,
    SPACE_AFTER_COMMAND_TYPE,
    FIELD_NAME_OR_FIELD_VALUE,
    SPACE_OR_COLON_AFTER_FIELD_NAME,
    COLON_AFTER_FIELD_NAME,
    SPACE_AFTER_FIELD_NAME,
    COLON_OR_SPACE_AFTER_LINK_TYPE,
    COLON_AFTER_LINK_TYPE,
    SPACE_AFTER_LINK_TYPE,
    FIELD_VALUE,
    ISSUE_ID,
    ISSUE_ID_TO_ADD,
    ISSUE_ID_TO_REMOVE,
    WORK_ITEM_TYPE_OR_DATE_OR_PERIOD,
    SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD,
    WORK_ITEM_DATE_OR_PERIOD,
    SPACE_BEFORE_WORK_ITEM_PERIOD,
    WORK_ITEM_PERIOD
  }
  /**
   * When a is null, true only if b is also null.
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return ((a != null) ?
      a.equals(b) :
      a == b
    );
  }
  private static boolean equalsNullSafeOther(Object a, Object b) {
    return ((a != null) ?
      a.equals(b) :
      a == b
    );
  }
  /**
   * Gives null for a null object or one of another type, instead of throwing.
   */
  private static <T extends Object> T castIfInstance(Object o, Class<T> type) {
    return ((type.isInstance(o) ?
      (T)o :
      null
    ));
  }
  public static String trimNullSafe(String str) {
    return ((str == null ?
      null :
      str.trim()
    ));
  }
  /**
   * True for null or the empty string only; whitespace counts as non-empty, so callers trim first.
   */
  public static boolean isEmptyString(String str) {
    return ((str == null || str.length() == 0 ?
      true :
      false
    ));
  }
  public static String trimNullSafeSecond(String str) {
    return ((str == null ?
      null :
      str.trim()
    ));
  }
  /**
   * A field node passes only if it is primary when required, usable as a command alias, and
   * writable in the context's projects. For the project field the result is whether every selected
   * issue can change project; any other field must match the command type.
   */
  abstract static class BaseFieldPredicate implements ICommandParserPredicate {
    public BaseFieldPredicate() {
    }
    public boolean matches(Object it) {
      if (!(it instanceof BaseFieldNode)) {
        return false;
      }
      BaseFieldNode fieldNode = (BaseFieldNode) it;
      if (onlyPrimary() && !(fieldNode.isPrimary())) {
        return false;
      }
      if (!(fieldNode.getFieldAlias().isCommand())) {
        return false;
      }
      WriteableFieldNode writeableNode = (WriteableFieldNode) castIfInstance(fieldNode, WriteableFieldNode.class);
      if (writeableNode != null && !(writeableNode.isWriteAccessibleInProjects(this.getContext()))) {
        return false;
      }
      if (fieldNode.getField() == (IField)ServiceLocator.getBean("predefinedFieldProject")) {
        // Asks each selected issue's persistent class whether it can move to another project.
        return this.getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity it) {
            return ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(it, "Issue")).canChangeProject(it);
          }
        });
      }
      return fieldNode.getField().matchesCommandType(this.getCommandType());
    }
    public IField getField() {
      return null;
    }
    private static <T extends Object> T castIfInstance(Object o, Class<T> type) {
      return ((type.isInstance(o) ?
        (T)o :
        null
      ));
    }
  }
  /**
   * Reads the parser's live command type and context, and accepts primary nodes only.
   */
  static class FieldPredicate extends BaseFieldPredicate {
    private CommandParser cp;
    FieldPredicate(CommandParser cp) {
      super();
      this.cp = cp;
    }
    @Override
    public PredefinedCommandType getCommandType() {
      return (cp.currentCommandType == null ?
        null :
        cp.currentCommandType.getPredefinedCommandType()
      );
    }
    @Override
    public IContext getContext() {
      return cp.context;
    }
    @Override
    public boolean onlyPrimary() {
      return true;
    }
    public ICommandList getCommandList() {
      return cp.commandList;
    }
    public boolean isSuggest() {
      return false;
    }
  }
  /**
   * Uses a fixed context and command type given at construction, accepts non-primary nodes, and
   * has no command list.
   */
  static class SuggestFieldPredicate extends BaseFieldPredicate {
    private PredefinedCommandType type;
    private IContext context;
    SuggestFieldPredicate(IContext context, PredefinedCommandType type) {
      super();
      this.type = type;
      this.context = context;
    }
    @Override
    public PredefinedCommandType getCommandType() {
      return this.type;
    }
    @Override
    public IContext getContext() {
      return this.context;
    }
    @Override
    public boolean onlyPrimary() {
      return false;
    }
    public ICommandList getCommandList() {
      return null;
    }
    public boolean isSuggest() {
      return true;
    }
  }
  /**
   * A BaseFieldValue is rejected early if it is not primary when required, or not suggestible for
   * the command type. The final say belongs to canCreateExecutor, which receives this predicate to
   * query field, type and context. Anything that is not a factory is rejected.
   */
  abstract static class BaseFieldValuePredicate implements ICommandParserPredicate {
    public BaseFieldValuePredicate() {
    }
    public boolean matches(Object it) {
      if ((it instanceof BaseFieldValue)) {
        BaseFieldValue baseFieldValue = (BaseFieldValue) it;
        if ((onlyPrimary() && !(baseFieldValue.isPrimary())) || (isSuggest() && !(baseFieldValue.shouldSuggest(this.getCommandType())))) {
          return false;
        }
      }
      if ((it instanceof ICommandExecutorFactory)) {
        ICommandExecutorFactory commandFactory = (ICommandExecutorFactory) it;
        return commandFactory.canCreateExecutor(this);
      }
      return false;
    }
  }
  /**
   * Reads currentField, the command type and the context from the parser at match time, and
   * accepts primary values only.
   */
  static class FieldValuePredicate extends BaseFieldValuePredicate {
    private CommandParser cp;
    FieldValuePredicate(CommandParser cp) {
      super();
      this.cp = cp;
    }
    public IField getField() {
      return this.cp.currentField;
    }
    public boolean onlyPrimary() {
      return true;
    }
    public boolean isSuggest() {
      return false;
    }
    public PredefinedCommandType getCommandType() {
      return (cp.currentCommandType == null ?
        null :
        cp.currentCommandType.getPredefinedCommandType()
      );
    }
    public IContext getContext() {
      return this.cp.context;
    }
    public ICommandList getCommandList() {
      return this.cp.commandList;
    }
  }
  /**
   * Holds fixed values given at construction; it accepts non-primary values but applies the
   * shouldSuggest check.
   */
  static class SuggestFieldValuePredicate extends BaseFieldValuePredicate {
    private IContext ctx;
    private PredefinedCommandType type;
    private IField field;
    private ICommandList commandList;
    SuggestFieldValuePredicate(IContext ctx, PredefinedCommandType type, IField field, ICommandList commandList) {
      super();
      this.ctx = ctx;
      this.type = type;
      this.field = field;
      this.commandList = commandList;
    }
    public boolean onlyPrimary() {
      return false;
    }
    public IField getField() {
      return this.field;
    }
    public PredefinedCommandType getCommandType() {
      return this.type;
    }
    public IContext getContext() {
      return this.ctx;
    }
    public ICommandList getCommandList() {
      return this.commandList;
    }
    public boolean isSuggest() {
      return true;
    }
  }
}
