package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Export form of issues, in the shape the issue import reads: per issue its readable id, its
 * fields (ExportUtil.getFields) and its comments that are not deleted. Built when constructed, so
 * it must be made inside the request's transaction.
 */
@XmlRootElement(name = "issues")
public class IssuesList {
  @XmlElements({@XmlElement(name = "issue")})
  private List<ExportedIssue> issues = new ArrayList<ExportedIssue>();

  public IssuesList() {
  }

  public IssuesList(Iterable<Entity> issues) {
    for (Entity issue : issues) {
      this.issues.add(new ExportedIssue(issue));
    }
  }

  public List<ExportedIssue> getIssues() {
    return issues;
  }

  @XmlType(name = "exportedIssue")
  public static class ExportedIssue {
    @XmlAttribute(name = "id")
    private String id;
    @XmlElements({@XmlElement(name = "field")})
    private List<FieldBean> fields;
    @XmlElements({@XmlElement(name = "comment")})
    private List<CommentBean> comments = new ArrayList<CommentBean>();

    public ExportedIssue() {
    }

    public ExportedIssue(Entity issue) {
      IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
      this.id = issueImpl.getId(issue);
      this.fields = ExportUtil.getFields(issue);
      for (Entity comment : issueImpl.getComments(issue)) {
        this.comments.add(new CommentBean(comment));
      }
    }

    public String getId() {
      return id;
    }

    public List<FieldBean> getFields() {
      return fields;
    }

    public List<CommentBean> getComments() {
      return comments;
    }
  }
}
