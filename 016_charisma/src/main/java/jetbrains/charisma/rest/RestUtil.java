/*
 * Static helpers behind the REST endpoints for issues and attachments. Services are fetched from
 * ServiceLocator by bean name on each call, and the logger is the only shared state. Issue queries
 * parse a filter string, build an issue query, then narrow it by update time, sort, apply
 * permissions and page it. Issue creation checks the current user's project permissions first,
 * then writes the supplied custom fields, build, attachments and visible group. Attachment helpers
 * turn uploaded files or Base64 payloads into attachment entities, give each a name unique within
 * its issue, and set its visibility through getPermittedOptions.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Base64Attach;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.core.security.Security;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

public class RestUtil {
  /**
   * Written to only by createIssue, as a warning when a fixed-in build value is rejected.
   */
  protected static Log log = LogFactory.getLog(RestUtil.class);

  /**
   * Every member is static, so the class is never instantiated.
   */
  private RestUtil() {
  }


  /**
   * Callers may append detail; assertCanCreateIssue adds the project name to this prefix.
   */
  public static String createSecurityErrorMessage(Permission p) {
    return "You do not have permissions to " + p.getVisibleName();
  }

  /**
   * Flushes the current transient session first, then blocks until the security service finishes
   * recalculating its permission cache.
   */
  public static void waitForPermissionCacheRecalculation() {
    DnqUtils.getCurrentTransientSession().flush();
    (((Security) ServiceLocator.getBean("security"))).waitForPermissionCacheRecalculation();
  }

  /**
   * A null folder is passed to the parser as null, so the filter is parsed with no folder context.
   * The query is narrowed in a fixed order: update time, optional sort, permissions, skip, take. A
   * null filter is parsed as an empty string.
   */
  public static Iterable<Entity> getFilteredIssues(final Entity folder, String filter, final Integer after, final Integer max, final Long updatedAfter, final boolean useImplicitSort) {
    filter = (filter == null ? "" : filter);
    Entity me = (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get();
    Context context = new Context();
    IParseResult parseResult = (((Parser) ServiceLocator.getBean("parser"))).parse((EntityOperations.equals(folder, null) ? null : QueryOperations.singleton(folder)), filter, context);
    Iterable<Entity> result = (((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory"))).newRequestBuilder(parseResult, context).me(me).issues();
    if (updatedAfter != null) {
      // Keeps issues whose updated value is strictly greater than updatedAfter, with no upper
      // bound.
      result = QueryOperations.query(result, "Issue", new PropertyRange("updated", PrimitiveAssociationSemantics.nextGreater(updatedAfter, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)));
    }
    // The query is sorted only when the caller asks for implicit sort or the parse result carries
    // an explicit sort. Otherwise the query's own order is kept.
    if (useImplicitSort || (((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).hasExplicitSort(parseResult, folder, false))) {
      result = (((ParseResultUtil) ServiceLocator.getBean("parseResultUtil")).sort(result, parseResult, context));
    }
    // Permissions are applied before skip and take, so the after offset and the page size count
    // only issues the user may see.
    result = (((Permissions) ServiceLocator.getBean("permissions")).apply(me, result));
    // A null after, or any value below zero, skips nothing; zero also skips nothing.
    if (after != null && after > -1) {
      result = QueryOperations.skip(result, after);
    }
    // Page size is 10 when max is null, otherwise at least 1, and never above the application's
    // maxExportItems. For example, max 0 gives 1, and max 500 with maxExportItems 100 gives 100.
    result = QueryOperations.take(result, Math.min((max == null ? 10 : Math.max(1, max)), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null))));
    return result;
  }

  /**
   * Counts issues matching the filter with no folder context, through the secured request builder.
   * sync defaults to false and rough to true, so with neither given roughCount is used. The four
   * flag combinations pick roughSize, getSize, roughCount or count.
   */
  public static int getFilteredCount(String filter, Boolean rough, Boolean sync) {
    filter = (filter == null ? "" : filter);
    Context context = new Context();
    IParseResult parseResult = (((Parser) ServiceLocator.getBean("parser"))).parse(null, filter, context);
    Iterable<Entity> result = ((RequestBuilderFactory) ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, context).secure().issues();
    sync = (sync != null ? sync : false);
    rough = (rough != null ? rough : true);
    if (sync) {
      if (rough) {
        return QueryOperations.roughSize(result);
      } else {
        return QueryOperations.getSize(result);
      }
    } else {
      if (rough) {
        return QueryOperations.roughCount(result);
      } else {
        return QueryOperations.count(result);
      }
    }
  }

  /**
   * Only attachments that pass IssueAttachmentImpl.applyPermissions are returned, each as its
   * persistent file URL paired with its stored name.
   */
  public static List<FileUrl> getAttachmentFiles(final Entity issue) {
    return Sequence.fromIterable(IssueAttachmentImpl.applyPermissions((((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)))).select(new ISelector<Entity, FileUrl>() {
      public FileUrl select(Entity it) {
        return new FileUrl((UrlUtil.getPersistentFileUrl(it, null, null, false, false)), ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)));
      }
    }).toListSequence();
  }

  /**
   * Checks the project and the CREATE_ISSUE permission before anything is created, so a rejected
   * call creates no issue.
   */
  public static Entity createIssue(String project, String summary, String description, boolean markdown) {
    Entity p = ProjectImpl.findProject(project);
    assertCanCreateIssue(p, project);
    return doCreateIssue(p, summary, description, markdown);
  }

  /**
   * Builds the issue for the current user in the given project. The description goes through
   * setBlobWithFixedNewlines rather than a plain property set.
   */
  private static Entity doCreateIssue(final Entity project, String summary, String description, boolean markdown) {
    Entity i = (IssueImpl.constructor((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), project));
    PrimitiveAssociationSemantics.set(i, "summary", summary, String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(i, "description", description);
    PrimitiveAssociationSemantics.set(i, "usesMarkdown", markdown, Boolean.class);
    return i;
  }

  /**
   * Throws ForbiddenException both when the project lookup returned null and when the current user
   * lacks CREATE_ISSUE there; one message covers both cases.
   */
  private static void assertCanCreateIssue(final Entity p, String projectName) throws ForbiddenException {
    if (EntityOperations.equals(p, null) || !((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), "User")).hasPermission(Permission.CREATE_ISSUE, p, (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get())) {
      throw new ForbiddenException(createSecurityErrorMessage(Permission.CREATE_ISSUE) + ", or project [" + projectName + "] does not exist.");
    }
  }

  /**
   * A null source returns null.
   */
  public static String removeInvalidXmlChars(String source) {
    if (source == null) {
      return null;
    }
    String pattern = "";
    return source.replaceAll(pattern, "");
  }

  /**
   * Checks the project permission, then the attachment permission, then builds the issue and
   * writes each optional field. A field whose value is null or blank, that the project lacks, or
   * that the user cannot write is skipped without error. Versions and priority are parsed into
   * values; type, subsystem and state go in as plain strings.
   */
  public static Entity createIssue(String project, String assignee, String summary, String description, boolean markdown, String priority, String type, String subsystem, String state, final String affectsVersion, final String fixedVersions, Iterable<DiskFileItem> attachments, String fixedInBuild, String permittedGroup) {
    final Entity p = ProjectImpl.findProject(project);
    assertCanCreateIssue(p, project);
    // The attachment permission is checked against the request's uploaded file items, not the
    // attachments argument. Any uploaded file without CREATE_ATTACHMENT_ISSUE in this project
    // stops creation before the issue is built.
    if ((Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) && !((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, p, (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get())) {
      throw new ForbiddenException(createSecurityErrorMessage(Permission.CREATE_ATTACHMENT_ISSUE));
    }
    final Entity i = doCreateIssue(p, summary, description, markdown);
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueAssignee")), assignee, new _FunctionTypes._return_P1_E0<Iterable<Object>, String>() {
      public Iterable<Object> invoke(String it) {
        return Sequence.<Object>singleton(UserImpl.findUser(assignee));
      }
    });
    // The priority string is resolved against this project by IssuePriorityService.
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issuePriority")), priority, new _FunctionTypes._return_P1_E0<Iterable<Object>, String>() {
      public Iterable<Object> invoke(String it) {
        return Sequence.<Object>singleton(IssuePriorityService.parsePriorityValue(p, it));
      }
    });
    // A null resolver makes processFieldValue pass the trimmed string to setValueString.
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueType")), type, null);
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueSubsystem")), subsystem, null);
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueState")), state, null);
    // Both version resolvers look up the field for the issue's project and split the raw string on
    // commas through parseVersion.
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")), affectsVersion, new _FunctionTypes._return_P1_E0<List<Object>, String>() {
      public List<Object> invoke(String it) {
        return parseVersion(((SuppliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(AssociationSemantics.<Entity>getToOne(i, "project")), affectsVersion);
      }
    });
    processFieldValue(i, ((SuppliedField) ServiceLocator.getBean("issueFixVersions")), fixedVersions, new _FunctionTypes._return_P1_E0<List<Object>, String>() {
      public List<Object> invoke(String it) {
        return parseVersion(((SuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(AssociationSemantics.<Entity>getToOne(i, "project")), fixedVersions);
      }
    });
    // The build is set only for a non-empty string; whether the build bundle is accessible in the
    // project is passed along.
    if ((fixedInBuild != null) && (fixedInBuild != null) && fixedInBuild.length() > 0) {
      try {
        IssueBuildService.setFixedInBuild(i, fixedInBuild, IssueBuildService.isFixedInBuildBundleAccessible(p));
      } catch (ConstraintsValidationException exception) {
        if (log.isWarnEnabled()) {
          log.warn("Tried to set unknown build " + fixedInBuild);
        }
      }
    }
    // Each uploaded item becomes a new attachment added to the issue.
    Sequence.fromIterable(attachments).visitAll(new IVisitor<DiskFileItem>() {
      public void visit(DiskFileItem it) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).addAttachment(IssueAttachmentImpl.constructor(it), i);
      }
    });
    ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).setPermittedGroup(getUserGroup(permittedGroup, "permitted group"), i);
    // getUserGroup returns null for a blank name or the all-users group, and that null is what
    // setPermittedGroup receives in those cases.
    return i;
  }

  /**
   * Writes one supplied field. It returns silently when the value is null or blank after trimming,
   * when the project has no such field, or when the user cannot write it. For example, "  " trims
   * to "" and nothing is written.
   */
  private static void processFieldValue(Entity issue, SuppliedField field, String value, _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super String> getValues) {
    if (value == null) {
      return;
    }
    value = (value == null ? null : value.trim());
    if ((value == null) || (value.length() == 0)) {
      return;
    }
    // The field is looked up for the issue's own project, so a field not attached to that project
    // yields null.
    Entity projectField = field.getProjectField(AssociationSemantics.<Entity>getToOne(issue, "project"));
    if (EntityOperations.equals(projectField, null)) {
      return;
    }
    if (!((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isWriteAccessible(issue, projectField)) {
      return;
    }
    // With no resolver the project field parses the string itself. With one, the resolver's values
    // are set through the field's prototype.
    if (getValues == null) {
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).setValueString(issue, value, projectField);
    } else {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(projectField, "prototype"), "CustomFieldPrototype")).setValues(issue, (Iterable) getValues.invoke(value), AssociationSemantics.<Entity>getToOne(projectField, "prototype"));
    }
  }

  /**
   * Splits the string on commas and keeps each piece the project field can turn into a value,
   * dropping the rest. For example, "1.0,2.0" yields two values if both are known. The string must
   * be non-null, since it is split before the pcf check. A null pcf gives an empty list.
   */
  public static List<Object> parseVersion(Entity pcf, String versions) {
    String[] splitedVersions = versions.split(",");
    List<Object> result = ListSequence.fromList(new ArrayList<Object>());
    if (EntityOperations.equals(pcf, null)) {
      return result;
    }
    for (String versionName : splitedVersions) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).canCreateValueFromString(versionName, pcf)) {
        ListSequence.fromList(result).addElement(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).createValueFromString(versionName, pcf));
      }
    }
    return result;
  }

  /**
   * Returns the named group, or null for a blank name. The all-users group also maps to null, so
   * it is treated like no group. The found entity and the parameter name are passed to
   * ResponseUtil.isRequired before the group's allUsersGroup flag is read.
   */
  public static Entity getUserGroup(String groupName, String groupParameterName) {
    Entity group;
    if ((groupName != null) && groupName.length() > 0) {
      group = UserGroupImpl.findUserGroup(groupName);
      ResponseUtil.isRequired(groupParameterName, group);
      if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
        return group;
      }
    }
    return null;
  }

  /**
   * Returns a pair of permitted groups and users. A named group other than all-users wins outright
   * and gives that group with no users. Otherwise comma-separated entity ids are converted to
   * groups and users. With no usable name and no ids, both parts are empty.
   */
  public static Tuples._2<Iterable<Entity>, Iterable<Entity>> getPermittedOptions(String groupName, String groupIds, String userIds, String groupParameterName) {
    if ((groupName != null) && groupName.length() > 0) {
      Entity group = UserGroupImpl.findUserGroup(groupName);
      ResponseUtil.isRequired(groupParameterName, group);
      if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
        return new MultiTuple._2<Iterable<Entity>, Iterable<Entity>>(QueryOperations.singleton(group), QueryOperations.empty("User"));
      }
    }
    if (((((groupIds != null) && groupIds.length() > 0)) || ((userIds != null) && userIds.length() > 0))) {
      // Each side starts as an empty list, so a missing id string leaves that side empty.
      Iterable<Entity> userGroupResult = new ArrayList<Entity>();
      if ((groupIds != null) && groupIds.length() > 0) {
        userGroupResult = QueryOperations.concat(userGroupResult, Sequence.fromIterable(Sequence.fromArray(groupIds.split(","))).select(new ISelector<String, Entity>() {
          public Entity select(String it) {
            // Each id string is converted to an entity by the type converter and cast to the
            // expected entity type.
            return DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(it, Entity.class.getName()), "UserGroup");
          }
        }));
      }
      Iterable<Entity> userResult = new ArrayList<Entity>();
      if ((userIds != null) && userIds.length() > 0) {
        userResult = QueryOperations.concat(userResult, Sequence.fromIterable(Sequence.fromArray(userIds.split(","))).select(new ISelector<String, Entity>() {
          public Entity select(String it) {
            return DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(it, Entity.class.getName()), "User");
          }
        }));
      }
      // Ids were given but both lists came out empty, as with groupIds ",", which splits to no
      // elements. Visibility then falls back to the all-users group.
      if ((QueryOperations.isEmpty(userGroupResult)) && (QueryOperations.isEmpty(userResult))) {
        return new MultiTuple._2<Iterable<Entity>, Iterable<Entity>>(QueryOperations.singleton(UserGroupImpl.getAllUsersGroup()), userResult);
      } else {
        return new MultiTuple._2<Iterable<Entity>, Iterable<Entity>>(userGroupResult, userResult);
      }
    } else {
      return new MultiTuple._2<Iterable<Entity>, Iterable<Entity>>(QueryOperations.<Entity>empty("UserGroup"), QueryOperations.<Entity>empty("User"));
    }
  }

  /**
   * Wraps each uploaded file in a new attachment and hands the sequence to doAttachFile.
   */
  public static Entity attachFile(Entity issue, String name, Iterable<DiskFileItem> files, String group, String groupIds, String userIds, Long created) {
    return doAttachFile(issue, name, Sequence.fromIterable(files).select(new ISelector<DiskFileItem, Entity>() {
      public Entity select(DiskFileItem it) {
        return IssueAttachmentImpl.constructor(it);
      }
    }), group, groupIds, userIds, created);
  }

  /**
   * Every file gets the same name, visibility and created values and is added to the issue. Only
   * the last attachment is returned, and null when files is empty.
   */
  public static Entity doAttachFile(Entity issue, String name, Iterable<Entity> files, String group, String groupIds, String userIds, Long created) {
    Entity issueAttachment = null;
    for (Entity it : Sequence.fromIterable(files)) {
      issueAttachment = setupAttachmentProperties(it, issue, name, group, groupIds, userIds, created);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
    }
    return issueAttachment;
  }

  /**
   * The name is used only when non-empty. Its base name is combined with the attachment's stored
   * extension if that is non-empty, else with the name's own extension. For example, "report.pdf"
   * with no stored extension gives base "report" and extension "pdf", made unique within the
   * issue.
   */
  public static Entity setupAttachmentProperties(Entity attachment, Entity issue, String name, String group, String groupIds, String userIds, Long created) {
    if ((name != null) && name.length() > 0) {
      String fileExtension = (isNotEmptyExtension(((String) PrimitiveAssociationSemantics.get(attachment, "extension", String.class, null))) ? ((String) PrimitiveAssociationSemantics.get(attachment, "extension", String.class, null)) : FilenameUtils.getExtension(name));
      String baseName = FilenameUtils.getBaseName(name);
      ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).setName(AttachmentUtil.getUniqueAttachmentName(issue, baseName, fileExtension), attachment);
    }
    // Visibility is always written here; with every option blank, getPermittedOptions returns two
    // empty sequences and those are set.
    Tuples._2<Iterable<Entity>, Iterable<Entity>> pair = getPermittedOptions(group, groupIds, userIds, "group");
    ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setPermitted((Iterable) pair._0(), (Iterable) pair._1(), attachment);
    // created is written only when a value was supplied.
    if (DateTimeOperations.compare(created, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(attachment, "created", created);
    }
    return attachment;
  }

  /**
   * The group is the name of the first permitted group, or the localized all-users group name when
   * there is none. A missing created value becomes 0.
   */
  public static Base64String attachmentToBase64(Entity attachment) {
    Base64Obj result = new Base64Obj();
    result.setValue(Base64Attach.createFromIssueAttachment(attachment).toBase64String());
    result.setGroup(((String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.<Entity>getToMany(attachment, "permittedGroup")), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
    result.setCreated(((Long) PrimitiveAssociationSemantics.get(attachment, "created", (Object) 0)));
    result.setName(((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
    return new Base64String(result);
  }

  /**
   * Same as the three-argument form with no attachment to replace.
   */
  @Nullable
  public static Entity attachmentFromBase64(Base64String obj, Entity issue) {
    return attachmentFromBase64(obj, issue, null);
  }

  @Nullable
  public static Entity attachmentFromBase64(Base64String obj, Entity issue, @Nullable Entity replaceableAttachment) {
    Base64Attach base64Attach = Base64Attach.createFromString(obj.getValue());
    if (base64Attach == null) {
      return ((!EntityOperations.equals(replaceableAttachment, null) ? updateAttachmentFields(replaceableAttachment, obj, issue) : replaceableAttachment));
    }
    Entity attachment;
    if (!EntityOperations.equals(replaceableAttachment, null)) {
      attachment = replaceableAttachment;
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).updateFromBase64(base64Attach, attachment);
    } else {
      attachment = IssueAttachmentImpl.fromBase64(base64Attach);
    }
    updateAttachmentFields(attachment, obj, issue);
    return attachment;
  }

  /**
   * Renames only when a name is given. The extension comes from the mime type with "/" turned into
   * ".", so "image/png" gives "png"; the name's own extension is used when that yields nothing.
   */
  private static Entity updateAttachmentFields(Entity attachment, final Base64String obj, Entity issue) {
    if (isNotEmptyName(obj.getName())) {
      String extension = FilenameUtils.getExtension(((String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null)).replaceAll("/", "."));
      if ((extension == null) || extension.length() == 0) {
        extension = FilenameUtils.getExtension(obj.getName());
      }
      PrimitiveAssociationSemantics.set(attachment, "name", AttachmentUtil.getUniqueAttachmentName(issue, FilenameUtils.getBaseName(obj.getName()), extension), String.class);
    }
    // Unlike setupAttachmentProperties, visibility is changed only when at least one of group,
    // user ids or group ids is non-empty, so omitting all three keeps the current setting.
    if (isNotEmptyGroup(obj.getGroup()) || isNotEmptyUserIds(obj.getUserIds()) || isNotEmptyGroupIds(obj.getGroupIds())) {
      Tuples._2<Iterable<Entity>, Iterable<Entity>> pair = getPermittedOptions(obj.getGroup(), obj.getGroupIds(), obj.getUserIds(), "group");
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setPermitted((Iterable) pair._0(), (Iterable) pair._1(), attachment);
    }
    if (DateTimeOperations.compare(obj.getCreated(), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(attachment, "created", obj.getCreated());
    }
    return attachment;
  }

  /**
   * The value supplier is invoked only when the predicate accepts the key, and its result then
   * replaces any existing map entry.
   */
  public static void setNameIfNeeded(String projectShortName, _FunctionTypes._return_P0_E0<? extends String> getFieldValue, Map<String, String> simpleFields, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    if (shouldIncludeField.invoke(projectShortName)) {
      MapSequence.fromMap(simpleFields).put(projectShortName, getFieldValue.invoke());
    }
  }

  /**
   * A non-null attachment gives 201 Created, with the file URL as location and the attachment as
   * body; null gives 204 No Content. A malformed URL is rethrown unchecked.
   */
  public static Response responseOnAttachIssue(Entity issueAttachment) throws RuntimeException {
    Response.ResponseBuilder builder;
    if (!EntityOperations.equals(issueAttachment, null)) {
      try {
        builder = Response.created(new URI(UrlUtil.getPersistentFileUrl(issueAttachment, null, null, false, false)));
        builder.entity(new IssueAttachment(issueAttachment));
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    } else {
      builder = Response.noContent();
    }
    return builder.build();
  }

  /**
   * Both the target issue and the link prototype must exist. A role equal to the prototype's
   * sourceToTarget name makes this issue the source; one equal to targetToSource makes it the
   * target. Any other role is a bad request.
   */
  public static void linkIssues(Entity issue, LinkFieldValue linkValue) {
    Entity linkTo = IssueImpl.fromId(linkValue.getValue());
    ResponseUtil.assertExist("Target issue not found", linkTo, "target issue", true);
    Entity prototype = IssueLinkPrototypeImpl.find(linkValue.getType());
    ResponseUtil.assertExist("Issue link prototype not found", prototype, "issue link prototype", true);
    Entity source;
    Entity target;
    if ((equalsSourceToTarget(PrimitiveAssociationSemantics.get(prototype, "sourceToTarget", String.class, null), linkValue.getRole()))) {
      source = issue;
      target = linkTo;
    } else if ((equalsTargetToSource(PrimitiveAssociationSemantics.get(prototype, "targetToSource", String.class, null), linkValue.getRole()))) {
      source = linkTo;
      target = issue;
    } else {
      throw new BadRequestException("Link field role not found");
    }
    ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).link(source, target, prototype);
  }

  /**
   * Returns null, not an empty list, when the user lacks READ_ISSUE, the project has no subsystem
   * field, or that field has no bundle. Otherwise it returns the bundle's value presentations
   * sorted ascending.
   */
  public static List<Sub> getProjectSubsystems(Entity project) {
    List<Sub> result = null;
    if (((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), "User")).hasPermission(Permission.READ_ISSUE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get())) {
      Entity field = ((SuppliedField) ServiceLocator.getBean("issueSubsystem")).getProjectField(project);
      if (!EntityOperations.equals(field, null)) {
        Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
        if (!EntityOperations.equals(bundle, null)) {
          result = Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getValuePresentations(bundle)).sort(new ISelector<String, Comparable<?>>() {
            public Comparable<?> select(String value) {
              return value;
            }
          }, true).select(new ISelector<String, Sub>() {
            public Sub select(String value) {
              return new Sub(value);
            }
          }).toListSequence();
        }
      }
    }
    return result;
  }

  /**
   * Null without PRIVATE_UPDATE_ISSUE; an assignee with no login appears as "<no user>".
   */
  public static List<Sub> getProjectAssigneeLogins(final Entity project) {
    List<Sub> result = null;
    if (((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get())) {
      result = Sequence.fromIterable(((UserFields) ServiceLocator.getBean("userFields")).getAssignees(project)).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          return new Sub(((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>")));
        }
      }).toListSequence();
    }
    return result;
  }


  /**
   * Same permission rule as getProjectAssigneeLogins, but the full name has no default and may be
   * null.
   */
  public static List<Sub> getProjectAssigneeFullNames(final Entity project) {
    List<Sub> result = null;
    if (((UserImpl) DnqUtils.getPersistentClassInstance((((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, (((CurrentUserProvider) ServiceLocator.getBean("currentUser"))).get())) {
      result = Sequence.fromIterable(((UserFields) ServiceLocator.getBean("userFields")).getAssignees(project)).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          return new Sub(((String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null)));
        }
      }).toListSequence();
    }
    return result;
  }


  /**
   * Null when the project has no versions; otherwise the string form of the versions sequence,
   * which is queried a second time to build it.
   */
  public static String getProjectVersions(Entity project) {
    String versions = null;
    if ((Sequence.fromIterable(IssueVersionsService.getProjectVersions(project)).isNotEmpty())) {
      versions = (Sequence.fromIterable(IssueVersionsService.getProjectVersions(project)).select(new ISelector<String, String>() {
        public String select(String it) {
          return it;
        }
      })).toString();
    }
    return versions;
  }

  /**
   * All five isNotEmpty checks are the same test: non-null with length above zero, so a
   * whitespace-only string counts as non-empty.
   */
  public static boolean isNotEmptyExtension(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyName(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyGroupIds(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyGroup(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyUserIds(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Equality where two nulls match, so a null prototype name matches a null role in linkIssues.
   */
  private static boolean equalsSourceToTarget(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsTargetToSource(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
