/*
 * Builds the list of named field values that describes one issue for export. Custom fields come
 * first, in the project's sorted order, each turned into a FieldBean by the entity-and-issue
 * constructor. Fixed issue properties follow under fixed names. All reads happen inside one
 * _Txn.run block, and the filled list is returned after it ends. addFieldBean decides which fixed
 * properties appear: required ones always do, optional ones only when every value is present.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ExportUtil {
  public ExportUtil() {
  }

  public static List<FieldBean> getFields(final Entity issue) {
    // The list is declared final outside the block so the anonymous class can fill it; it is
    // complete only after _Txn.run returns.
    final List<FieldBean> fieldBeans = ListSequence.fromList(new ArrayList<FieldBean>());

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The project is read twice: once to get its persistent class, and once as the argument to
        // getSortedFields.
        ListSequence.fromList(fieldBeans).addSequence(Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.getToOne(issue, "project"))).<FieldBean>select(new ISelector<Entity, FieldBean>() {
          @Override
          public FieldBean select(Entity it) {
            return new FieldBean(it, issue);
          }
        }));
        // Number in project, summary, created time and reporter are flagged as required. They are
        // emitted even when the value is null, and FieldBean then writes an empty string for it.
        addFieldBean(fieldBeans, "numberInProject", Sequence.singleton(PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)), true);
        addFieldBean(fieldBeans, "summary", Sequence.singleton(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)), true);
        addFieldBean(fieldBeans, "description", Sequence.singleton(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")), false);
        addFieldBean(fieldBeans, "created", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "created", null)), true);
        addFieldBean(fieldBeans, "updated", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), false);
        // A login that is absent falls back to "<no user>" instead of null.
        addFieldBean(fieldBeans, "reporterName", Sequence.singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>")), true);
        addFieldBean(fieldBeans, "updaterName", Sequence.singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>")), false);
        addFieldBean(fieldBeans, "resolved", Sequence.singleton((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)), false);
        // Voters give one value per voter. With no voters the sequence is empty and the field is
        // left out.
        addFieldBean(fieldBeans, "voterName", Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).<String>select(new ISelector<Entity, String>() {
          @Override
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), false);
        addFieldBean(fieldBeans, "watcherName", new IssueWatchers(issue).getWatchers(), false);
        // If the permitted group has no name, the localized all-users group name is exported.
        addFieldBean(fieldBeans, "permittedGroup", Sequence.singleton(PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPermittedGroup(issue), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())), false);
        addFieldBean(fieldBeans, "markdown", Sequence.singleton(PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)), false);
      }
    });
    return fieldBeans;
  }

  /**
   * An optional field is added only if value is non-null, non-empty and has no null element. For
   * example, a single null updated time is dropped, while a single null created time is kept
   * because created is required.
   */
  private static <T> void addFieldBean(List<FieldBean> fieldBeans, String name, Iterable<T> value, boolean required) {
    if (((value != null && Sequence.fromIterable(value).isNotEmpty() && Sequence.fromIterable(value).all(new IWhereFilter<T>() {
      public boolean accept(T it) {
        return it != null;
      }
    })) || required)) {
      ListSequence.fromList(fieldBeans).addElement(new FieldBean(name, value));
    }
  }
}
