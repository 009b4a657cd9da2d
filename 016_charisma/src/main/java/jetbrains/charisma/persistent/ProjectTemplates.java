/*
 * Holds an externally set list of project templates and finds one by name.
 */
package jetbrains.charisma.persistent;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.jetbrains.annotations.Nullable;

public class ProjectTemplates {
  private List<ProjectTemplate> myTemplates;

  /**
   * Returns the first template whose name equals the given one, where a null name matches only
   * templates with a null name. setTemplates must have been called first, because the list field
   * starts out null.
   */
  @Nullable
  public ProjectTemplate findTemplateByName(final String name) {
    return ListSequence.fromList(getTemplates()).where(new IWhereFilter<ProjectTemplate>() {
      public boolean accept(ProjectTemplate t) {
        return equalsNullSafe(t.getName(), name);
      }
    }).first();
  }

  public List<ProjectTemplate> getTemplates() {
    return myTemplates;
  }

  public void setTemplates(List<ProjectTemplate> value) {
    myTemplates = value;
  }

  private static boolean equalsNullSafe(Object o1, Object o2) {
    // Two nulls compare equal; a null and a non-null value do not.
    return (o1 != null) ? o1.equals(o2) : (o1 == o2);
  }

}
