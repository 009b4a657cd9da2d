/*
 * Builds a JAXB-serialisable snapshot of one issue entity for the REST layer. The constructor
 * reads everything up front through the private eval methods, so the finished object holds only
 * strings and lists. The shouldIncludeField predicate is asked by name before each optional part
 * is added: scalar fields, links, custom fields, voters, attachments, comments and tags. Within
 * the field list, simple fields come first in a fixed order, followed by links, custom fields,
 * sprints, voters and attachments. The wikifyDescription flag reaches both the description and
 * every Comment, while useGlobalLinks is used only when building comments.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.SprintFieldMarshaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Operation;

import org.joda.time.DateTimeFieldType;

@XmlRootElement(name = "issue")
@XmlType(name = "Issue")
public class Issue  {

  /**
   * Human-readable issue id taken from the persistent Issue class.
   */
  @XmlAttribute(name = "id")
  private String id;

  /**
   * String form of the entity produced by the typeConvertManager bean. IssueByIdRestStringReader
   * can read this same form back through that bean.
   */
  @XmlAttribute(name = "entityId")
  private String entityId;

  @XmlAttribute(name = "jiraId")
  private String jiraId;

  @XmlElement(name = "field")
  private List<IssueField> field;

  @XmlElement(name = "comment")
  private List<Comment> comment;

  @XmlElement(name = "tag")
  private List<IssueTag> tag;

  public Issue() {
  }

  /**
   * Every part is computed here from the entity, so the entity must be readable (in a transaction)
   * while this runs. The shouldIncludeField predicate receives field names such as "summary",
   * "links", "voterName", "attachments", "comment" or "tag", and returns whether that part should
   * be emitted.
   */
  public Issue(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    this.id = evalId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);
    this.entityId = evalEntityId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);
    this.jiraId = evalJiraId(issue, wikifyDescription, useGlobalLinks, shouldIncludeField);
    this.field = ListSequence.fromListWithValues(new ArrayList<IssueField>(), evalField(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
    this.comment = ListSequence.fromListWithValues(new ArrayList<Comment>(), evalComment(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
    this.tag = ListSequence.fromListWithValues(new ArrayList<IssueTag>(), evalTag(issue, wikifyDescription, useGlobalLinks, shouldIncludeField));
  }

  public String getId() {
    return id;
  }

  public String getEntityId() {
    return entityId;
  }

  public String getJiraId() {
    return jiraId;
  }

  public List<IssueField> getField() {
    return field;
  }

  public List<Comment> getComment() {
    return comment;
  }

  public List<IssueTag> getTag() {
    return tag;
  }

  private String evalId(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getId(issue);
  }

  private String evalEntityId(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").<Entity>toString(issue);
  }

  private String evalJiraId(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    return PrimitiveAssociationSemantics.get(issue, "jiraId", String.class, null);
  }

  /**
   * Collects output fields in a fixed order. Scalar values are gathered into an ordered map, and
   * each is turned into a SingleField only if it is non-empty and its name is accepted. After
   * that, the structured fields are appended one kind at a time, each behind its own emptiness,
   * permission or predicate check.
   */
  private List<IssueField> evalField(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<IssueField> result = ListSequence.fromList(new ArrayList<IssueField>());
    // A LinkedHashMap keeps insertion order, so the SingleFields appear in the order the calls
    // below register them.
    Map<String, String> simpleFields = MapSequence.fromMap(new LinkedHashMap<String, String>());

    // Each value is wrapped in a closure, so RestUtil decides whether to compute it at all.
    // Expensive reads such as rendering the description are therefore deferred to that call.
    RestUtil.setNameIfNeeded("projectShortName", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "project"), "shortName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("numberInProject", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("summary", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("description", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // When wikifying, the description blob is rendered with the issue as context: stack traces
        // expanded, links absolute, no JavaScript, and markdown mode taken from the issue's
        // usesMarkdown flag. Otherwise the raw blob text is returned unchanged.
        return (wikifyDescription ? ServiceLocator.<MarkupRenderFactory>getBean("markupRenderFactory").createBuilder().contextIssue(issue).expandStacktraces(true).absoluteLinks().noJs().markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).render(PrimitiveAssociationSemantics.<String>getBlobAsString(issue, "description")) : PrimitiveAssociationSemantics.<String>getBlobAsString(issue, "description"));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("wikified", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // Echoes the flag, so a client can tell whether the description above is rendered or raw.
        return String.valueOf(wikifyDescription);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("created", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(PrimitiveAssociationSemantics.get(issue, "created", (Long) null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("updated", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(PrimitiveAssociationSemantics.get(issue, "updated", (Long) null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("updaterName", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // "<no user>" is passed as the fallback value for the login, so the updater name never
        // depends on the user being set.
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"), "login", String.class, "<no user>");
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("updaterFullName", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"), "fullName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("resolved", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // Yields the timestamp text only when resolved is set. An unresolved issue gives null,
        // which the isNotEmpty filter below drops, so the field is simply absent.
        return (DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(issue, "resolved", (Long) null), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) ? String.valueOf(PrimitiveAssociationSemantics.get(issue, "resolved", (Long) null)) : null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("reporterName", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "reporter"), "login", String.class, "<no user>");
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("reporterFullName", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "reporter"), "fullName", String.class, null);
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("commentsCount", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getCommentsCount(issue));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("votes", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("permittedGroup", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // With no permitted group the value is null and the field is dropped. Otherwise the
        // group's name is used, with the localised all-users group name as its fallback.
        return (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(issue, "permittedGroup")) ? null : (String) PrimitiveAssociationSemantics.get(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getPermittedGroup(issue), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      }
    }, simpleFields, shouldIncludeField);
    RestUtil.setNameIfNeeded("markdown", new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return String.valueOf(PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null));
      }
    }, simpleFields, shouldIncludeField);

    // The predicate is checked again here, on top of whatever RestUtil did, and empty or null
    // values are removed. Each surviving map entry becomes a SingleField, in map order.
    ListSequence.fromList(result).addSequence(MapSequence.fromMap(simpleFields).where(new IWhereFilter<IMapping<String, String>>() {
      public boolean accept(IMapping<String, String> f) {
        return isNotEmpty((String) f.value()) && shouldIncludeField.invoke(f.key());
      }
    }).select(new ISelector<IMapping<String, String>, SingleField>() {
      public SingleField select(IMapping<String, String> f) {
        return new SingleField(f.key(), f.value());
      }
    }));

    // A LinkField is added only when links are requested and the issue has at least one
    // accessible, non-draft link.
    if (shouldIncludeField.invoke("links") && Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).isNotEmpty()) {
      ListSequence.fromList(result).addElement(new LinkField(issue));
    }

    // A custom field is kept only if its prototype returns at least one value for this issue and
    // the prototype's name passes the predicate. Fields with no value are therefore omitted
    // instead of being emitted empty.
    ListSequence.fromList(result).addSequence(Sequence.fromIterable(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getAccessibleCustomFields(issue)).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity field) {
        return Sequence.fromIterable((Iterable<Object>) DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype").getValues(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"))).isNotEmpty() && shouldIncludeField.invoke(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null));
      }
    }).select(new ISelector<Entity, IssueField>() {
      public IssueField select(final Entity field) {
        Iterable<Object> values = DnqUtils.<AbstractCustomFieldPrototypeImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype").getValues(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"));
        // Only the type of the first value decides the representation. If it is a User, all values
        // are cast to User and emitted as a MultiUserField; any other type goes through
        // CustomFieldValue.
        if (!(Sequence.fromIterable(values).isEmpty()) && DnqUtils._instanceOf(Sequence.fromIterable(values).first(), "User")) {
          return new MultiUserField((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable((Iterable<Object>) values).<Entity>select(new ISelector<Object, Entity>() {
            public Entity select(Object e) {
              return DnqUtils.cast(e, "User");
            }
          }));
        } else {
          return new CustomFieldValue(issue, field);
        }
      }
    }));
    // The sprint marshaller may return null, for example when there is nothing to report. In that
    // case no sprint field is added.
    IssueField sprints = ServiceLocator.<SprintFieldMarshaller>getBean("sprintFieldMarshaller").marshall(issue);
    if (sprints != null) {
      ListSequence.fromList(result).addElement(sprints);
    }
    final String voterName = "voterName";
    // Voters are listed only with the VIEW_VOTERS permission, a non-empty voter set and the
    // predicate's consent. The same constant serves as both the predicate key and the field name.
    if (DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").isAccessible(Operation.VIEW_VOTERS, issue) && !(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(issue, "voters"))) && shouldIncludeField.invoke(voterName)) {
      ListSequence.fromList(result).addElement(new MultiUserField(voterName, AssociationSemantics.<Entity>getToMany(issue, "voters")));
    }
    if (shouldIncludeField.invoke("attachments")) {
      // Attachments are first filtered through IssueAttachmentImpl.applyPermissions. The field is
      // added only if something remains after that filtering.
      Iterable<Entity> attachments = IssueAttachmentImpl.applyPermissions(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getAttachments(issue));
      if (!(QueryOperations.isEmpty(attachments))) {
        ListSequence.fromList(result).addElement(new AttachmentField(attachments));
      }
    }

    return result;
  }

  /**
   * Returns null rather than an empty list when "comment" is not requested. Otherwise it starts
   * from the issue's accessible comments and applies a second, per-comment isAccessible check.
   * Each survivor becomes a Comment built with both the wikify flag and useGlobalLinks.
   */
  private List<Comment> evalComment(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<Comment> result = null;
    if (shouldIncludeField.invoke("comment")) {
      result = ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable((Iterable<Entity>) DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getAccessibleComments(false, issue)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity admitted) {
          return DnqUtils.<IssueCommentImpl>getPersistentClassInstance(admitted, "IssueComment").isAccessible(admitted);
        }
      }).select(new ISelector<Entity, Comment>() {
        public Comment select(Entity comment) {
          return new Comment(comment, wikifyDescription, useGlobalLinks);
        }
      }));
    }
    return result;
  }

  /**
   * Like evalComment, this returns null unless "tag" is requested. Otherwise it wraps every tag
   * from the Issue class's getTags in an IssueTag, keeping their order.
   */
  private List<IssueTag> evalTag(final Entity issue, final boolean wikifyDescription, final boolean useGlobalLinks, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField) {
    List<IssueTag> result = null;
    if (shouldIncludeField.invoke("tag")) {
      result = ListSequence.fromListWithValues(new ArrayList<IssueTag>(), Sequence.fromIterable(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getTags(issue)).<IssueTag>select(new ISelector<Entity, IssueTag>() {
        public IssueTag select(Entity tag) {
          return new IssueTag(tag);
        }
      }));
    }
    return result;
  }

  /**
   * Returns false for null and for "", but true for whitespace such as " ". This is the non-empty
   * test applied to simple fields.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
