/*
 * Writes imported users, issue links and attachments into the entity store. Users are created
 * directly, with text indexing paused. Links and attachments go through doImport, which pauses
 * indexing, registers the current thread to be ignored by the rule engine and the event issue
 * listener, and turns off issue update tracking while the supplied work runs. Each import flushes
 * the current transient session itself before returning. doImport undoes each setting it changes
 * in nested finally blocks, in the reverse order they were applied.
 */
package jetbrains.youtrack.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.EventImporter;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.core.user.PasswordGenerator;

public class ImportUtil {
  public ImportUtil() {
  }

  public void importUsers(final Iterable<UserStub> users) {
    // Indexing is paused for the whole batch and resumed in the finally block, so an exception
    // while creating one user still leaves indexing running.
    TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      for (UserStub userStub : Sequence.fromIterable(users)) {
        // The login from the stub is passed through LoginUtils.fix before the user is built, so
        // the stored login can differ from the one supplied.
        Entity user = UserImpl.constructor(LoginUtils.fix(userStub.getLogin()), true);
        PrimitiveAssociationSemantics.set(user, "fullName", userStub.getFullName(), String.class);
        PrimitiveAssociationSemantics.set(user, "email", userStub.getEmail(), String.class);
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", userStub.getJabber(), String.class);
        // The stub carries no password, so each imported user gets a generated one, stored through
        // setHashed.
        PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
      }
      // A single flush after the loop writes every user created in the session.
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }

  public void importLinks(final Iterable<IssueLinkStub> links) {
    doImport(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Each link is created by the prototype's own IssueLinkPrototypeImpl.link, which is given
        // the source, the target and the prototype entity.
        for (IssueLinkStub linkStub : Sequence.fromIterable(links)) {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkStub.getLinkPrototype(), "IssueLinkPrototype")).link(linkStub.getSource(), linkStub.getTarget(), linkStub.getLinkPrototype());
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }

  public void importAttachment(final IssueAttachmentStub attachment) {
    doImport(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The attachment entity is built from the uploaded file and added to the issue before its
        // author, group and creation time are set.
        Entity newAttachment = IssueAttachmentImpl.constructor(attachment.getFile());
        Entity issue = attachment.getIssue();
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(newAttachment, issue);
        DirectedAssociationSemantics.setToOne(newAttachment, "author", attachment.getAuthor());
        ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(newAttachment, "IssueAttachment")).setPermittedGroup(attachment.getPermittedGroup(), newAttachment);
        // The creation time is stored before the event import, which reads it back from the entity
        // (0 if absent) and records the add event under the stored author.
        PrimitiveAssociationSemantics.set(newAttachment, "created", attachment.getCreated());
        ((EventImporter) ServiceLocator.getBean("eventImporter")).importAddEvent(issue, newAttachment, AssociationSemantics.getToOne(newAttachment, "author"), (Long) PrimitiveAssociationSemantics.get(newAttachment, "created", 0L));
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }

  /**
   * Runs process with indexing paused, the current thread ignored by the rule engine and the event
   * listener, and issue updates disabled. Each setting is reverted in its own finally block,
   * innermost first, so an exception from process still restores every setting that was applied
   * before it.
   */
  public static void doImport(_FunctionTypes._void_P0_E0 process) {
    TextIndexOperations.getTextIndexManager().suspendIndexing();
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      try {
        IssueImpl.setUpdateEnabled(false);
        try {
          // doImport does not flush, so each process passed in flushes the session itself.
          process.invoke();
        } finally {
          IssueImpl.setUpdateEnabled(true);
        }
      } finally {
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }
}
