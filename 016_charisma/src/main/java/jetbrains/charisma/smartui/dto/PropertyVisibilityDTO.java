package jetbrains.charisma.smartui.dto;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

/**
 * A snapshot of a PropertyVisibility: the bits of the predefined fields shown, and the custom
 * field prototypes hidden (of those visible by default) or shown (of the others).
 */
public class PropertyVisibilityDTO {
  private final int mask;
  private final Set<Entity> hiddenFields;
  private final Set<Entity> shownFields;

  public PropertyVisibilityDTO(Integer mask, Set<Entity> hiddenFields, Set<Entity> shownFields) {
    this.mask = mask == null ? 0 : mask;
    this.hiddenFields = hiddenFields;
    this.shownFields = shownFields;
  }

  public int getMask() {
    return mask;
  }

  /**
   * Whether any of the predefined fields of the mask is shown.
   */
  public boolean isVisible(int mask) {
    return (this.mask & mask) != 0;
  }

  /**
   * Whether the custom field of the prototype is shown, given whether it is visible by default.
   */
  public boolean isVisible(Entity customFieldPrototype, boolean defaultVisibility) {
    return defaultVisibility ? !hiddenFields.contains(customFieldPrototype) : shownFields.contains(customFieldPrototype);
  }

  public Set<Entity> getHiddenFields() {
    return hiddenFields;
  }

  public Set<Entity> getShownFields() {
    return shownFields;
  }
}
