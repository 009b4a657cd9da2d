/*
 * Decides whether a parsed query is one positive "field: me" condition and, if it is, pulls from a
 * given issue the users that field holds. The AST is checked step by step, and each failed check
 * returns the shared NoMeUserData, which leaves watch rules unfiltered and accepts any user. A
 * match yields SingleMeUserData for single-user fields or MultiMeUserData for multi-user ones.
 * These narrow watch rules to the issue's users or test whether a given user is among them.
 */
package jetbrains.youtrack.search.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.MeUserAnalyzer;
import jetbrains.charisma.smartui.parser.search.MeUserData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

import org.jetbrains.annotations.NotNull;

public class MeUserAnalyzerImpl implements MeUserAnalyzer {

  /**
   * Holds no state, so one instance is shared by every caller.
   */
  private static final NoMeUserData NO_ME_USER_DATA = new NoMeUserData();

  public MeUserAnalyzerImpl() {
  }

  // Only a single positive, non-range "field: me" search term yields user data
  @NotNull
  public MeUserData getMeData(IParseResult parseResult, Entity issue) {
    // Any other IParseResult implementation falls through to no data.
    if (parseResult instanceof ParseResult) {
      ASTNode term = ASTUtilExtensions.findSingleTerm(((ParseResult) parseResult).getAST());
      // The query must reduce to a single term that holds exactly one item.
      if (term == null || Sequence.fromIterable(ASTNode.getChildren(term, "item")).count() != 1) {
        return NO_ME_USER_DATA;
      }
      ASTNode termItem = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "item")).first();
      if (Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).isEmpty()) {
        return NO_ME_USER_DATA;
      }
      ASTNode categorized = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(termItem, "categorized")).first();
      // The category head must be of the SEARCH type.
      if (((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).type != CategoryType.SEARCH) {
        return NO_ME_USER_DATA;
      }
      // A tail after the first value means the term lists several values, which is rejected.
      if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail")).isNotEmpty()) {
        return NO_ME_USER_DATA;
      }

      CategoryParser.CategoryValueASTNode catValue = (CategoryParser.CategoryValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).first();
      // Negated terms and ranges, which are those with a right value, are rejected.
      if (!catValue.pos || Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catValue, "rangeEnd"), "rightValue")).isNotEmpty()) {
        return NO_ME_USER_DATA;
      }
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(catValue, "leftValue")).first();
      if (ListSequence.fromList(categoryField.fieldValues).count() > 1) {
        return NO_ME_USER_DATA;
      }
      IFieldValue filterField = (IFieldValue) ListSequence.fromList(categoryField.fieldValues).first();
      // Only values of the IMyFieldValue type qualify.
      if (!(filterField instanceof IMyFieldValue)) {
        return NO_ME_USER_DATA;
      }
      IField field = categoryField.field;
      // Predefined fields are matched against their beans: reporter and updatedBy give one user,
      // while comment authors and voters give many.
      if (((IField) ServiceLocator.getBean("predefinedFieldBy")).equals(field)) {
        return new SingleMeUserData(AssociationSemantics.getToOne(issue, "reporter"));
      } else if (((IField) ServiceLocator.getBean("predefinedFieldUpdatedBy")).equals(field)) {
        return new SingleMeUserData(AssociationSemantics.getToOne(issue, "updatedBy"));
      } else if (((IField) ServiceLocator.getBean("predefinedFieldCommentedBy")).equals(field)) {
        // Each comment author is counted once, however many comments they wrote.
        return new MultiMeUserData(QueryOperations.selectDistinct(((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue), "author"));
      } else if (((IField) ServiceLocator.getBean("predefinedFieldVotedBy")).equals(field)) {
        return new MultiMeUserData(AssociationSemantics.getToMany(issue, "voters"));
      } else {
        Entity customFieldPrototype = field.getCustomFieldPrototype();
        // A custom field qualifies only when it has a prototype whose type holds User values; any
        // other field ends with no data.
        if (!EntityOperations.equals(customFieldPrototype, null) && nullSafeEquals(((AbstractCustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getType(customFieldPrototype).getValueType(), "User")) {
          Object value = ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getValue(issue, customFieldPrototype);
          // Multivalue fields hand over the whole value iterable, and single-value fields cast the
          // value to User.
          return ((CustomFieldPrototypeImpl) (Object) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).isMultivalue(customFieldPrototype) ? new MultiMeUserData(((Iterable) value)) : new SingleMeUserData(DnqUtils.cast(value, "User"));
        }
      }
    }
    return NO_ME_USER_DATA;
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Applies no restriction: every watch rule is kept and every user counts as present.
   */
  public static class NoMeUserData implements MeUserData {
    private NoMeUserData() {
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules) {
      return watchRules;
    }

    public boolean hasUser(Entity user) {
      return true;
    }
  }

  public static class SingleMeUserData implements MeUserData {
    private final Entity user;

    private SingleMeUserData(Entity user) {
      this.user = user;
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules) {
      // A field with no user, such as an empty single-user field, matches no watch rules.
      if (user == null) {
        return QueryOperations.empty("WatchRule");
      }
      // Keeps the rules whose owner link points to this user.
      return QueryOperations.query(watchRules, "WatchRule", new LinkEqual("owner", user));
    }

    public Entity getUser() {
      return user;
    }

    public boolean hasUser(Entity user) {
      return EntityOperations.equals(this.user, user);
    }
  }

  public static class MultiMeUserData implements MeUserData {
    private final Iterable<Entity> users;

    private MultiMeUserData(Iterable<Entity> users) {
      this.users = users;
    }

    public Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules) {
      // Keeps the given rules that belong to any of the users, each rule counted once.
      return QueryOperations.intersect(QueryOperations.selectManyDistinct(users, "watchRules"), watchRules);
    }

    public Iterable<Entity> getUsers() {
      return users;
    }

    public boolean hasUser(Entity user) {
      return QueryOperations.contains(users, user);
    }
  }
}
