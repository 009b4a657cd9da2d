/*
 * Holds one attachment from an import request and checks it. parse resolves the issue id, the
 * author login and an optional group name to entities, and stores the creation time and the
 * uploaded file. Each missing or unresolved value is recorded in the ItemReport instead of
 * throwing, so a caller can inspect the report before handing the bean to an import as an
 * IssueAttachmentStub.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.youtrack.admin.IssueAttachmentStub;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.joda.time.DateTimeFieldType;

public class AttachmentBean implements IssueAttachmentStub {
  private Long created;
  private Entity permittedGroup;
  private Entity author;
  private DiskFileItem file;
  private Entity issue;
  /**
   * Receives the problems found by parse; this bean never resets it.
   */
  private ItemReport itemReport = new ItemReport();

  public AttachmentBean() {
  }

  /**
   * Every check runs even after an earlier one fails, so a single call reports all problems at
   * once. Values that fail to resolve are left null.
   */
  public void parse(String issue, String authorLogin, String group, Long created, DiskFileItem file) {
    if (issue == null || issue.length() == 0) {
      itemReport.requireField("issue");
    } else {
      this.issue = IssueImpl.fromId(issue);
      if (EntityOperations.equals(this.issue, null)) {
        itemReport.unknownValue("issue", issue);
      }
    }

    if (authorLogin == null || authorLogin.length() == 0) {
      itemReport.requireField("authorLogin");
    } else {
      // A login that fails isValidLogin is looked up in its fixed form, the same form
      // ImportUtil.importUsers stores. The report still shows the login as given.
      if (LoginUtils.isValidLogin(authorLogin)) {
        author = UserImpl.findUser(authorLogin);
      } else {
        author = UserImpl.findUser(LoginUtils.fix(authorLogin));
      }

      if (EntityOperations.equals(author, null)) {
        itemReport.unknownValue("authorLogin", authorLogin);
      }
    }

    // The group is optional: a null or empty name leaves permittedGroup null and adds nothing to
    // the report.
    if (group != null && group.length() > 0) {
      permittedGroup = UserGroupImpl.findUserGroup(group);
      if (EntityOperations.equals(permittedGroup, null)) {
        itemReport.unknownValue("group", group);
      }
    }

    this.created = created;
    // Comparing with null at millisecond precision marks a missing creation time as a required
    // field.
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("created");
    }

    this.file = file;
    // A file without a name is reported separately from a missing file.
    if (file == null) {
      itemReport.requireField("MIME attachment");
    } else if (isEmpty(file.getName())) {
      itemReport.requireField("MIME attachment.filename");
    }
  }


  @Override
  public Long getCreated() {
    return created;
  }

  @Override
  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  @Override
  public Entity getAuthor() {
    return author;
  }

  @Override
  public DiskFileItem getFile() {
    return file;
  }

  @Override
  public Entity getIssue() {
    return issue;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }


  public static boolean isEmpty(String value) {
    return value == null ? true : value.length() == 0;
  }
}
