/*
 * Describes how an Issue entity becomes text for the full-text index. The constructor registers
 * seven named extractors, each producing the text of one part of the issue when the index calls it
 * with an entity. MyTextIndexMetaData later copies these extractors onto Issue's subtypes by field
 * name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaDataImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTextProvider extends TextIndexEntityMetaDataImpl {
  public IssueTextProvider() {
    // The type name that MyTextIndexMetaData uses to look up subtypes in the model.
    super("Issue");
    addTextExtractor("issue id", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return ((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).getId(entity);
      }
    });
    addTextExtractor("summary", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return TextUtils.getSummary(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).self(entity));
      }
    });
    addTextExtractor("description", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // The description is read straight from its blob property rather than through IssueImpl.
        return PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
      }
    });
    addTextExtractor("attachments", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return TextUtils.aggregateFiles(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).getAttachments(entity));
      }
    });
    addTextExtractor("comments", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return TextUtils.aggregateComments(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).getComments(entity));
      }
    });
    addTextExtractor("fields", new FieldTextExtractor() {
      public String getText(Entity entity) {
        return TextUtils.aggregateFields(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).self(entity));
      }
    });
    addTextExtractor("work items", new FieldTextExtractor() {
      public String getText(Entity entity) {
        // Work-item text is built by the "workItemsTextProvider" bean from the issue returned by
        // self.
        return ((WorkItemsTextProvider) ServiceLocator.getBean("workItemsTextProvider")).getWorkItemsText(((IssueImpl) DnqUtils.<Entity>getPersistentClassInstance(entity, "Issue")).self(entity));
      }
    });
  }
}
