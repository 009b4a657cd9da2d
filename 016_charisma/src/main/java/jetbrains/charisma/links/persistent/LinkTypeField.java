package jetbrains.charisma.links.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.charisma.persistent.BaseIssueIdFieldValue;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * The query field of one side of a link type (e.g. "subtask of"): its values are issues, and it
 * finds the issues linked with that side of the type to the given issue.
 */
public class LinkTypeField extends BaseField {
  /**
   * Link fields come after the predefined fields in lists of fields.
   */
  private static final int ORDINAL = 1000;
  private static final String ISSUE_ID_TREE = "ISSUE_ID";

  private final DirectedLink link;

  public LinkTypeField(DirectedLink link) {
    this.link = link;
  }

  public DirectedLink getLink() {
    return link;
  }

  private boolean isOutward() {
    return link.getDirection() != LinkDirection.INWARD;
  }

  private IssueLinkPrototypeImpl getPrototypeClass() {
    return DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype");
  }

  @Override
  public String getPresentation() {
    return link.getRole();
  }

  /**
   * The role name in the current locale and, when the link type is localized, its role name in
   * the default locale too.
   */
  @Override
  public Iterable<FieldAlias> getAliases() {
    List<FieldAlias> aliases = ListSequence.fromList(new ArrayList<FieldAlias>());
    Entity prototype = link.getPrototype();
    String roleName = getPrototypeClass().getRoleName(isOutward(), prototype);
    ListSequence.fromList(aliases).addElement(new FieldAlias(ORDINAL, roleName));
    String defaultLocaleRoleName = getPrototypeClass().getDefaultLocaleRoleName(isOutward(), prototype);
    if (defaultLocaleRoleName != null && defaultLocaleRoleName.length() > 0 && !(defaultLocaleRoleName.equals(roleName))) {
      ListSequence.fromList(aliases).addElement(new FieldAlias(ORDINAL, defaultLocaleRoleName));
    }
    return aliases;
  }

  /**
   * The values are issues, given by their ids.
   */
  @Override
  public Iterable<String> getTreeKeys() {
    List<String> keys = ListSequence.fromList(new ArrayList<String>());
    ListSequence.fromList(keys).addElement(ISSUE_ID_TREE);
    return keys;
  }

  @Override
  public int getOrdinal() {
    return ORDINAL;
  }

  /**
   * An issue can be linked with one type to many issues.
   */
  @Override
  public boolean isMultivalue() {
    return true;
  }

  @Override
  public boolean acceptsFieldValue(IContext context, IContext.Activity activity, Collection<Entity> folders, IFieldValue value) {
    return value instanceof BaseIssueIdFieldValue;
  }

  /**
   * The issues that have this side of the link to the issue of the value.
   */
  @Override
  public Iterable<Entity> filter(IFieldValue value, IContext context, Entity me) {
    if (!(value instanceof BaseIssueIdFieldValue)) {
      return null;
    }
    return IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"), link, ((BaseIssueIdFieldValue) value).getFieldValue());
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue value, IContext context, Entity me) {
    if (!(value instanceof BaseIssueIdFieldValue)) {
      return null;
    }
    return QueryOperations.contains(IssueLinkPrototypeUtil.getLinkedIssues(issue, link), ((BaseIssueIdFieldValue) value).getFieldValue());
  }

  /**
   * The issues that have this side of the link to any issue.
   */
  @Override
  public Iterable<Entity> filterHasField(IContext context, Entity me) {
    return IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"), link);
  }

  @Override
  public Boolean matchesHasField(Entity issue, IContext context, Entity me) {
    return !(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getLinkedIssues(issue, link)));
  }
}
