/*
 * Turns one issue parsed from XML into an IssueStub, recording every problem in an ItemReport
 * rather than stopping at the first one. parse reads each expected field by name through getString
 * or one of its typed wrappers. Each read removes the field from a lowercased name map, so
 * whatever is left at the end is reported as unknown. Project custom fields are matched by their
 * prototype name, and a few supplied fields also accept an alternate key. Comments are checked by
 * their own beans against the same report, and parse must run after unmarshalling has filled
 * fields and comments.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.admin.IssueCommentStub;
import jetbrains.youtrack.admin.IssueStub;
import jetbrains.youtrack.admin.IssueStubImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permissions;

@XmlRootElement(name = "issue")
public class IssueBean {
  /**
   * Resolves a group by name for getGroup; when no group is found, getField reports the value as
   * unknown.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> GROUP_CONVERTER = new _FunctionTypes._return_P1_E0<Entity, String>() {
    public Entity invoke(String value) {
      return UserGroupImpl.findUserGroup(value);
    }
  };

  @XmlAttribute(name = "id")
  private String id;

  @XmlElements({@XmlElement(name = "field")})
  private List<FieldBean> fields;

  @XmlElements({@XmlElement(name = "comment")})
  private List<CommentBean> comments;

  /**
   * Lazily built index of the fields by lowercased name. Readers remove entries as they consume
   * them, so the map also holds the fields not yet read.
   */
  private Map<String, FieldBean> fieldMap;
  private ItemReport itemReport;
  private IssueStub issueStub;

  public List<FieldBean> getFields() {
    return fields;
  }

  public String getId() {
    return id;
  }

  public Map<String, FieldBean> getFieldMap() {
    if (fieldMap == null) {
      // Insertion order is kept (the access-order flag is false), so leftover fields are reported
      // in document order. If two fields differ only in case, the later one replaces the earlier.
      fieldMap = MapSequence.fromMap(new LinkedHashMap<String, FieldBean>(16, (float) 0.75, false));
      for (FieldBean fieldBean : ListSequence.fromList(fields)) {
        MapSequence.fromMap(fieldMap).put(fieldBean.getName().toLowerCase(), fieldBean);
      }
    }
    return fieldMap;
  }

  /**
   * Created on first use, so issues with no problems can share the same code path without null
   * checks.
   */
  public ItemReport getItemReport() {
    if (itemReport == null) {
      itemReport = new ItemReport();
    }
    return itemReport;
  }

  public IssueStub getIssueStub() {
    return issueStub;
  }

  public void parse(Entity project, Set<Long> addedIssueNumbers) {
    IssueStubImpl issueStub = new IssueStubImpl();
    // numberInProject is optional; getLong returns -1 when it is absent or malformed, which skips
    // the uniqueness check below.
    long numberInProject = getLong("numberInProject", true);
    if (numberInProject >= 0) {
      this.getItemReport().setItemId(String.valueOf(numberInProject));
      // A number is a duplicate if an earlier issue in this batch used it, or if a live issue (not
      // draft, not deleted) in the project already has it. Duplicates are reported but are still
      // recorded and set on the stub.
      if (SetSequence.fromSet(addedIssueNumbers).contains(numberInProject) || !(EntityOperations.equals(project, null)) && !(QueryOperations.isEmpty(QueryOperations.query(((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted((AssociationSemantics.getToMany(project, "issues"))), "Issue", new PropertyEqual("numberInProject", numberInProject))))) {
        this.getItemReport().notUnique("numberInProject", String.valueOf(numberInProject));
      }
      SetSequence.fromSet(addedIssueNumbers).addElement(numberInProject);
      issueStub.setNumberInProject(numberInProject);
    }
    // Read only so the field leaves the map and is not reported as unknown.
    this.getString("projectShortName", false);
    issueStub.setSummary(this.getString("summary", true));
    issueStub.setDescription(this.getString("description", false));
    issueStub.setCreated(this.getInstant("created", true));
    issueStub.setUpdated(this.getInstant("updated", false));
    issueStub.setUpdater(this.getUser("updaterName", false));
    issueStub.setResovled(this.getInstant("resolved", false));
    issueStub.setReporter(this.getUser("reporterName", true));
    issueStub.setMarkdown(this.getBoolean("markdown", false));

    List<Entity> voters = this.getUsers("voterName");
    issueStub.setVoters(voters);

    // getInt gives -1 when votes is absent or malformed, and the voter count is used instead. For
    // example, voterName values a and b with no votes field give 2.
    int votes = this.getInt("votes", false);
    if (votes == -1) {
      votes = QueryOperations.getSize(voters);
    }
    issueStub.setVotes(votes);

    List<Entity> watchers = this.getUsers("watcherName");
    issueStub.setWatchers(watchers);

    issueStub.setPermittedGroup(this.getGroup("permittedGroup", false));

    // Only fields that produced at least one value are stored. Without a project the map stays
    // empty.
    Map<Entity, Iterable<Object>> customFields = MapSequence.fromMap(new HashMap<Entity, Iterable<Object>>());
    if (!(EntityOperations.equals(project, null))) {
      for (Entity field : Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project))) {
        Iterable<Object> values = getCustomField(field);
        if (Sequence.fromIterable(values).isNotEmpty()) {
          MapSequence.fromMap(customFields).put(field, values);
        }
      }
    }
    issueStub.setCustomFields(customFields);

    // Each comment validates itself and writes any problems into this issue's report.
    issueStub.setComments(ListSequence.fromList(this.comments).select(new ISelector<CommentBean, IssueCommentStub>() {
      public IssueCommentStub select(CommentBean it) {
        return it.check(getItemReport());
      }
    }).toListSequence());

    // Consumed only to keep it out of the unknown-field report.
    this.getInt("commentsCount", false);

    // Every entry still in the map was never read by parse, so it is reported under its original
    // spelling.
    for (String fieldName : SetSequence.fromSet(MapSequence.fromMap(this.getFieldMap()).keySet())) {
      this.getItemReport().unknownField((MapSequence.fromMap(this.getFieldMap()).get(fieldName)).getName());
    }

    // Published only at the end, so getIssueStub returns null until parse has run.
    this.issueStub = issueStub;

  }

  /**
   * Removes the field, so a second read of the same name finds nothing and, if required, reports
   * it as missing. Only the first value is used. An empty string counts as missing for the report
   * but is still returned.
   */
  public String getString(String fieldName, boolean required) {
    FieldBean bean = MapSequence.fromMap(this.getFieldMap()).removeKey(fieldName.toLowerCase());
    String value = (bean != null ? ListSequence.fromList(bean.getValues()).first() : null);
    if ((value == null || value.length() == 0) && required) {
      this.getItemReport().requireField(fieldName);
    }
    return value;
  }

  /**
   * Accepts only true or false, ignoring case. Text such as yes is reported as a bad format and
   * yields null. The NumberFormatException is thrown and caught here only to reach the report.
   */
  public Boolean getBoolean(String fieldName, boolean required) {
    String value = this.getString(fieldName, required);
    if (value != null && value.length() > 0) {
      try {
        if (!("true".equalsIgnoreCase(value)) && !("false".equalsIgnoreCase(value))) {
          throw new NumberFormatException(value);
        }
        return Boolean.parseBoolean(value);
      } catch (NumberFormatException e) {
        this.getItemReport().badFormat(fieldName, value, "boolean value");
      }
    }
    return null;
  }

  /**
   * Expects milliseconds since 1970. It returns null when the value is missing or unparsable, so
   * callers cannot tell those two cases apart.
   */
  public Long getInstant(String fieldName, boolean required) {
    String value = this.getString(fieldName, required);
    if (value != null && value.length() > 0) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        this.getItemReport().badFormat(fieldName, value, "number (64-bit) of millis from 1970");
      }
    }
    return null;
  }

  /**
   * Returns -1 for a missing or bad value, so an explicit -1 in the input looks the same as an
   * absent field.
   */
  public long getLong(String fieldName, boolean required) {
    String value = this.getString(fieldName, required);
    if (value != null && value.length() > 0) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        this.getItemReport().badFormat(fieldName, value, "number (64-bit)");
      }
    }
    return -1;
  }

  public int getInt(String fieldName, boolean required) {
    String value = this.getString(fieldName, required);
    if (value != null && value.length() > 0) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        this.getItemReport().badFormat(fieldName, value, "number (32-bit)");
      }
    }
    return -1;
  }

  public Entity getUser(String fieldName, boolean required) {
    String login = getString(fieldName, required);
    return this.getUser(fieldName, login);
  }

  /**
   * Uses all values of the field, not just the first. Logins that match no user are reported and
   * skipped, and null is returned when the field is absent or empty.
   */
  public List<Entity> getUsers(String fieldName) {
    FieldBean bean = MapSequence.fromMap(this.getFieldMap()).removeKey(fieldName.toLowerCase());
    List<String> logins = (bean != null ? bean.getValues() : null);
    if (ListSequence.fromList(logins).isNotEmpty()) {
      List<Entity> users = ListSequence.fromList(new ArrayList<Entity>(ListSequence.fromList(logins).count()));
      for (String login : ListSequence.fromList(logins)) {
        Entity user = this.getUser(fieldName, login);
        if (!(EntityOperations.equals(user, null))) {
          ListSequence.fromList(users).addElement(user);
        }
      }
      return users;
    }
    return null;
  }

  /**
   * Looks the login up as given first. Only if that fails and the login is not valid does it retry
   * with the fixed form. A null or empty login returns null without a report.
   */
  private Entity getUser(String fieldName, String login) {
    if (login != null && login.length() > 0) {
      Entity user = UserImpl.findUser(login);
      if (EntityOperations.equals(user, null) && !(LoginUtils.isValidLogin(login))) {
        user = UserImpl.findUser(LoginUtils.fix(login));
      }
      if (!(EntityOperations.equals(user, null))) {
        return user;
      } else {
        this.getItemReport().badFormat(fieldName, login, "user login");
      }
    }
    return null;
  }

  public Entity getGroup(String fieldName, boolean required) {
    return this.getField(fieldName, required, GROUP_CONVERTER);
  }

  /**
   * Finds values under the field's prototype name. For the supplied fix-version, affected-version,
   * fix-build and assignee fields, it falls back to an alternate key when nothing was found.
   */
  private Iterable<Object> getCustomField(Entity field) {
    String fieldName = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    FieldBean bean = MapSequence.fromMap(this.getFieldMap()).removeKey(fieldName.toLowerCase());
    Iterable<String> valueStrings = (bean != null ? bean.getValues() : null);
    List<Object> values = ListSequence.fromList(new ArrayList<Object>());
    // Each fallback removes its key only when the earlier lookups were empty and this field is the
    // matching supplied field. Otherwise the alternate key stays in the map and is later reported
    // as unknown.
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
      bean = MapSequence.fromMap(this.getFieldMap()).removeKey("fixedversion");
      valueStrings = (bean != null ? bean.getValues() : null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
      bean = MapSequence.fromMap(this.getFieldMap()).removeKey("affectsversion");
      valueStrings = (bean != null ? bean.getValues() : null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
      bean = MapSequence.fromMap(this.getFieldMap()).removeKey("fixedinbuild");
      valueStrings = (bean != null ? bean.getValues() : null);
    }
    if (Sequence.fromIterable(valueStrings).isEmpty() && EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
      bean = MapSequence.fromMap(this.getFieldMap()).removeKey("assigneename");
      valueStrings = (bean != null ? bean.getValues() : null);
    }
    for (String valueString : Sequence.fromIterable(valueStrings)) {
      try {
        // Assignee values become users. Every other field is converted from its text by the
        // priority service or by the custom field itself.
        if (EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
          // A value equal to the field's null-value text, ignoring case, means no assignee and
          // adds nothing.
          if (valueString != null && !(valueString.equalsIgnoreCase(PrimitiveAssociationSemantics.<String>get(field, "nullValueText", String.class, null)))) {
            // Bad logins are reported under the name Assignee, whatever the field's prototype name
            // is.
            Entity assignee = getUser("Assignee", valueString);
            if (!(EntityOperations.equals(assignee, null))) {
              ListSequence.fromList(values).addElement(assignee);
            }
          }
        } else {
          final Object actualValue;
          if (EntityOperations.equals(field, ((SuppliedField) ServiceLocator.getBean("issuePriority")).getProjectField(AssociationSemantics.getToOne(field, "project")))) {
            actualValue = IssuePriorityService.parsePriorityValue(AssociationSemantics.getToOne(field, "project"), valueString);
          } else {
            actualValue = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(valueString, field);
          }
          ListSequence.fromList(values).addElement(actualValue);
        }
      } catch (ConstraintsValidationException e) {
        // One unknown-value entry is written per violation cause, so a value with two causes is
        // reported twice. Only ConstraintsValidationException is caught here; other failures
        // propagate out of parse.
        for (DataIntegrityViolationException cause : SetSequence.fromSet(e.getCauses())) {
          this.getItemReport().unknownValue(fieldName, valueString);
        }
      }
    }
    return values;
  }

  /**
   * Converts a non-empty value with the given function and reports it as unknown when the result
   * is null. A missing or empty value returns null, and only the required check in getString
   * reports it.
   */
  protected <T> T getField(String fieldName, boolean required, _FunctionTypes._return_P1_E0<? extends T, ? super String> convert) {
    String valueS = this.getString(fieldName, required);
    T value = null;
    if (valueS != null && valueS.length() > 0) {
      value = convert.invoke(valueS);
      if (value == null) {
        this.getItemReport().unknownValue(fieldName, valueS);
      }
    }
    return value;
  }
}
