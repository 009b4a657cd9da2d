/*
 * Describes one filter field for the REST API as an element named `str`. `presentation` and
 * `aggregateable` are read from the `IField`, and `projects` holds one `ProjectShort` for each
 * project entity passed in. A null field leaves both the presentation and the aggregate flag null.
 * A null or empty project iterable leaves the project list null, so JAXB omits those elements.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.parser.IField;

@XmlRootElement(name = "str")
@XmlType(name = "FilterField")
public class FilterField {

  @XmlElement(name = "presentation")
  private String presentation;
  @XmlElement(name = "aggregateable")
  private Boolean aggregateable;
  @XmlElement(name = "projects")
  private List<ProjectShort> projects;

  public FilterField() {
  }

  public FilterField(IField field, Iterable<Entity> projects) {
    presentation = evalPresentation(field, projects);
    aggregateable = evalAggregateable(field, projects);
    this.projects = ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), evalProjects(field, projects));
  }

  public String getPresentation() {
    return presentation;
  }

  public Boolean getAggregateable() {
    return aggregateable;
  }

  public List<ProjectShort> getProjects() {
    return projects;
  }

  private String evalPresentation(final IField field, final Iterable<Entity> projects) {
    return (field == null ? null : field.getPresentation());
  }

  private Boolean evalAggregateable(final IField field, final Iterable<Entity> projects) {
    return (field == null ? null : Boolean.valueOf(field.isAggregateable()));
  }

  /**
   * `FilterFieldsResource` passes null here for unprototyped fields, or when usage details are not
   * requested.
   */
  private List<ProjectShort> evalProjects(final IField field, final Iterable<Entity> projects) {
    // The null check comes first because `QueryOperations.isEmpty` is applied to `projects` only
    // when it is non-null. Each project entity becomes a new `ProjectShort`, and the result is
    // copied into an `ArrayList`.
    return (projects != null && !(QueryOperations.isEmpty(projects)) ? ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), Sequence.fromIterable((projects)).select(new ISelector<Entity, ProjectShort>() {
      public ProjectShort select(Entity it) {
        return new ProjectShort(it);
      }
    })) : null);
  }
}
