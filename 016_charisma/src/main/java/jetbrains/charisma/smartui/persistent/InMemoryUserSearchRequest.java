package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

/**
 * Search settings of the guest, kept in memory only (one per guest session), so nothing is stored
 * in the database: page size, detail level, the fields shown and the hierarchy flag. It starts as a
 * new stored request does (page size 25, the "by", comments and tags fields shown, no custom-field
 * exceptions). The owner is always the guest. The guest has no saved searches and cannot save one.
 */
public class InMemoryUserSearchRequest extends UserSearchRequest {
  private volatile int resultsPerPage = DEFAULT_PAGE_SIZE;
  private volatile Entity detailLevel;
  private volatile boolean showHierarchy;
  private int mask;
  private final Set<Entity> hiddenFields = new HashSet<Entity>();
  private final Set<Entity> shownFields = new HashSet<Entity>();

  public InMemoryUserSearchRequest() {
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldBy")).getVisibilityMask(), true);
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldComments")).getVisibilityMask(), true);
    setVisible(((IField) ServiceLocator.getBean("predefinedFieldTag")).getVisibilityMask(), true);
  }

  @Override
  public int getResultsPerPage() {
    return resultsPerPage;
  }

  @Override
  public void setResultsPerPage(int resultsPerPage) {
    this.resultsPerPage = resultsPerPage;
  }

  @Override
  public Entity getOwner() {
    return ((UserService) ServiceLocator.getBean("userService")).getGuest();
  }

  /**
   * DetailLevelImpl.PROPERTIES until another level is set, as for a stored request.
   */
  @Override
  public Entity getDetailLevel() {
    Entity level = detailLevel;
    return EntityOperations.equals(level, null) ? DetailLevelImpl.PROPERTIES.get() : level;
  }

  @Override
  public void setDetailLevel(Entity detailLevel) {
    this.detailLevel = detailLevel;
  }

  @Override
  public Iterable<Entity> getSavedQueries() {
    return Collections.<Entity>emptyList();
  }

  /**
   * True if any bit of the mask is shown.
   */
  @Override
  public synchronized boolean isVisible(int propertyMask) {
    return (mask & propertyMask) != 0;
  }

  @Override
  public synchronized void setVisible(int propertyMask, boolean visible) {
    mask = visible ? mask | propertyMask : mask & ~propertyMask;
  }

  /**
   * A field visible by default is listed only when hidden; any other field only when shown.
   */
  @Override
  public synchronized boolean isVisible(Entity customFieldPrototype) {
    return isVisibleByDefault(customFieldPrototype) ? !hiddenFields.contains(customFieldPrototype) : shownFields.contains(customFieldPrototype);
  }

  @Override
  public synchronized void setVisible(Entity customFieldPrototype, boolean visible) {
    Set<Entity> exceptions = isVisibleByDefault(customFieldPrototype) ? hiddenFields : shownFields;
    // for a field visible by default the exception is hiding it, for the others showing it
    if (visible != isVisibleByDefault(customFieldPrototype)) {
      exceptions.add(customFieldPrototype);
    } else {
      exceptions.remove(customFieldPrototype);
    }
  }

  @Override
  public boolean isShowHierarchy() {
    return showHierarchy;
  }

  @Override
  public void setShowHierarchy(boolean showHierarchy) {
    this.showHierarchy = showHierarchy;
  }

  /**
   * A snapshot: later changes of these settings do not show in it.
   */
  @Override
  public synchronized PropertyVisibilityDTO asDto() {
    return new PropertyVisibilityDTO(mask, new HashSet<Entity>(hiddenFields), new HashSet<Entity>(shownFields));
  }

  @Override
  public Entity save(String name, String query) {
    throw new IllegalStateException("The searches of the guest are not saved");
  }

  @Override
  public Entity save(String name, Entity contextFolder, String query) {
    throw new IllegalStateException("The searches of the guest are not saved");
  }

  private static boolean isVisibleByDefault(Entity customFieldPrototype) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null));
  }
}
