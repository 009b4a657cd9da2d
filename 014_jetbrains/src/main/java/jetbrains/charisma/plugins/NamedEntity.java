package jetbrains.charisma.plugins;

/**
 * A value paired with the name it is shown and sorted by.
 */
public class NamedEntity<T> {
  private final T entity;
  private final String name;

  public NamedEntity(T entity, String name) {
    this.entity = entity;
    this.name = name;
  }

  public T getEntity() {
    return entity;
  }

  public String getName() {
    return name;
  }
}
