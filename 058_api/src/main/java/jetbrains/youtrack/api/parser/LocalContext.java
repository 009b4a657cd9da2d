/*
 * Wraps a global IContext with mutable projects and fields for one local step. Both start as null
 * until their setters are called, and the global context never changes.
 */
package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

public class LocalContext {
  private IContext global;
  private Iterable<Entity> projects;
  private Iterable<IField> fields;

  public LocalContext(IContext global) {
    this.global = global;
  }

  public IContext getGlobalContext() {
    return this.global;
  }

  public Iterable<Entity> getProjects() {
    return this.projects;
  }

  public void setProjects(Iterable<Entity> projects) {
    this.projects = projects;
  }

  public Iterable<IField> getFields() {
    return this.fields;
  }

  public void setFields(Iterable<IField> fields) {
    this.fields = fields;
  }
}
