/*
 * Exposes a user's search settings by reading and writing them on a persistent search entity,
 * while the owner entity is held beside it. Page size, hierarchy flag and detail level are stored
 * on the search entity. Visibility checks and the DTO go to the entity linked as
 * propertyVisibility, through its PropertyVisibility class logic. Saving creates a saved query
 * owned by the search entity and pins it for the owner. The folder-aware save puts the folder's
 * own query in front of the user's query text.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PersistentSearchRequest extends UserSearchRequest {

  /**
   * Only used in getOwner, and by save to pin each new saved query for this user.
   */
  private final Entity owner;
  private final Entity search;

  public PersistentSearchRequest(Entity owner, Entity search) {
    this.owner = owner;
    this.search = search;
  }

  @Override
  public int getResultsPerPage() {
    // Reads the stored resultsPerPage property and unboxes it to int.
    return (Integer) PrimitiveAssociationSemantics.get(search, "resultsPerPage", Integer.class, null);
  }

  @Override
  public void setResultsPerPage(int pageSize) {
    PrimitiveAssociationSemantics.set(search, "resultsPerPage", Integer.valueOf(pageSize), Integer.class);
  }

  @Override
  public Entity getOwner() {
    return owner;
  }

  @Override
  public Entity getDetailLevel() {
    // Delegates to the SearchRequest persistent class, passing the search entity as the target
    // instance.
    return (Entity) ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(search, "SearchRequest")).getDetailLevel(search);
  }

  @Override
  public void setDetailLevel(Entity level) {
    DirectedAssociationSemantics.setToOne(search, "detailLevel", level);
  }

  @Override
  public Iterable<Entity> getSavedQueries() {
    return AssociationSemantics.getToMany(search, "savedQueries");
  }

  @Override
  public boolean isVisible(int mask) {
    // Each visibility method looks up the linked propertyVisibility entity twice: once to resolve
    // its class logic and once as the entity that logic acts on.
    return (boolean) ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(search, "propertyVisibility"), "PropertyVisibility")).isVisible(mask, AssociationSemantics.getToOne(search, "propertyVisibility"));
  }

  @Override
  public void setVisible(int mask, boolean value) {
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(search, "propertyVisibility"), "PropertyVisibility")).setVisible(mask, value, AssociationSemantics.getToOne(search, "propertyVisibility"));
  }

  @Override
  public boolean isVisible(Entity customFieldPrototype) {
    return (boolean) ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(search, "propertyVisibility"), "PropertyVisibility")).isVisible(customFieldPrototype, AssociationSemantics.getToOne(search, "propertyVisibility"));
  }

  @Override
  public void setVisible(Entity customFieldPrototype, boolean value) {
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(search, "propertyVisibility"), "PropertyVisibility")).setVisible(customFieldPrototype, value, AssociationSemantics.getToOne(search, "propertyVisibility"));
  }

  @Override
  public void setShowHierarchy(boolean show) {
    PrimitiveAssociationSemantics.set(search, "showHierarchy", Boolean.valueOf(show), Boolean.class);
  }

  @Override
  public boolean isShowHierarchy() {
    return (Boolean) PrimitiveAssociationSemantics.get(search, "showHierarchy", Boolean.class, null);
  }

  @Override
  public PropertyVisibilityDTO asDto() {
    // Builds the DTO from the same linked visibility entity, so it reflects the current mask and
    // custom-field settings.
    return (PropertyVisibilityDTO) ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(search, "propertyVisibility"), "PropertyVisibility")).asDTO(AssociationSemantics.getToOne(search, "propertyVisibility"));
  }

  @Override
  public Entity save(String name, String query) {
    // Creates the saved query entity from the name and final query text.
    final Entity savedQuery = SavedQueryImpl.constructor(name, query);
    // Adds the saved query to this search's savedQueries, with searchRequest as the reverse link.
    AggregationAssociationSemantics.createOneToMany(search, "savedQueries", "searchRequest", savedQuery);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setPinned(getOwner(), true, savedQuery);
    return savedQuery;
  }

  @Override
  public Entity save(String name, Entity contextFolder, String query) {
    // A null folder gives an empty prefix; otherwise the folder's ordered-issues query is used.
    String folderQuery = (EntityOperations.equals(contextFolder, null) ? "" : IssueFolderUtil.getOrderedIssuesProvider(contextFolder).getQuery());
    // Adds a separating space only when the prefix is non-empty. For example, prefix "in: Foo" and
    // query "#Bug" give "in: Foo #Bug", while a null or empty prefix leaves just "#Bug".
    folderQuery = (folderQuery == null || folderQuery.length() == 0 ? "" : folderQuery + " ");
    return save(name, folderQuery + query);
  }
}
