/*
 * A named template that supplies a ProjectBuilder for creating projects.
 */
package jetbrains.charisma.persistent;

public interface ProjectTemplate {
  String getName();

  ProjectBuilder getProjectBuilder();
}
