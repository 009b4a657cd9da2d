/*
 * Keeps a changes processor entity that links a project to a resource key on an Upsource server,
 * building on the shared VCS changes processor. run registers this instance under the entity type,
 * and the static constructor later fetches it to call _constructor, so run must come first.
 * findOrCreate goes through a querying creator: its query narrows candidates to the requested
 * fields, and created fills project and key on a new entity. isAccessible asks the linked server
 * for a read-revisions permission id, then checks which projects the user may read in the ring
 * permission cache. getLogPrefix and getChangeHref build text from the entity's stored properties.
 */
package jetbrains.youtrack.upsource.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingDataStore;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.upsource.dto.UpsourceChangeDTO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UpsourceChangesProcessorImpl extends ChangesProcessorImpl {
      private static String __ENTITY_TYPE__ = "UpsourceChangesProcessor";
      protected static Log log = LogFactory.getLog(UpsourceChangesProcessorImpl.class);

  /**
   * The static constructor depends on this registration, since it fetches this instance by entity
   * type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, String upsourceHubResourceKey, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "upsourceHubResourceKey", upsourceHubResourceKey, String.class);
    return entity;
  }

  public boolean isAccessible(Entity user, Entity changesProcessor) {
    // The permission id is read from the processor's linked server. A null id leaves access
    // undecidable, so it logs an error and denies access.
    String readRevisionsPermissionId = ((UpsourceServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(changesProcessor, "server"), "UpsourceServer"), "UpsourceServer")).getReadRevisionsPermissionId(DnqUtils.cast(AssociationSemantics.getToOne(changesProcessor, "server"), "UpsourceServer"));
    if(readRevisionsPermissionId == null) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(changesProcessor, "ChangesProcessor")).logError("Failed to find id of a permission that defines if a user has access to an Upsource project", changesProcessor);
      return false;
    }
    // A user with no ring id is denied. The warning names their login, or "<no user>" if the login
    // is unset.
    String userRingId = ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getUserRingId(user);
    if(userRingId == null) {
      if(log.isWarnEnabled()) {
        log.warn("ring id is not specified for " + ((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")));
      }
      return false;
    }
    Set<String> accessibleProjects = new HashSet<String>();
    // Copies into a set the project ids where the user holds the read-revisions permission, as
    // reported by the permission cache.
    for (String p : ((RingAPI) ServiceLocator.getBean("ringApi")).getPermissionCache().user(userRingId, true).withPermission(readRevisionsPermissionId).getAccessibleProjects()) accessibleProjects.add(p);
    String globalProjectId = ((RingAPI) ServiceLocator.getBean("ringApi")).getProjectDAO().getGlobal().getId();
    String upsourceProjectRingId = UpsourceServerImpl.getProjectRingId(AssociationSemantics.getToOne(changesProcessor, "project"));
    // Access is granted if the set holds either the ring id of the processor's project or the
    // global project id. A grant on the global project therefore covers every project.
    return accessibleProjects.contains(upsourceProjectRingId) || accessibleProjects.contains(globalProjectId);
  }

  protected String getLogPrefix(Entity changesProcessor) {
    // With shortName ABC, upsourceProjectName core and key k1 this yields "Upsource Integration
    // [ABC<-core(k1)]: ". Any unset property shows as "null" through string concatenation.
    return "Upsource Integration [" + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(changesProcessor, "project"), "shortName", String.class, null)) + "<-" + ((String) PrimitiveAssociationSemantics.get(changesProcessor, "upsourceProjectName", String.class, null)) + "(" + ((String) PrimitiveAssociationSemantics.get(changesProcessor, "upsourceHubResourceKey", String.class, null)) + ")]: ";
  }

  public String getChangeHref(CommonChangeDTO changeDTO, Entity changesProcessor) {
    Entity server = AssociationSemantics.getToOne(changesProcessor, "server");
    // With server url U, key k1 and change version 42 this gives "U/k1/revision/42". The url is
    // joined as stored.
    return ((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null)) + "/" + ((String) PrimitiveAssociationSemantics.get(changesProcessor, "upsourceHubResourceKey", String.class, null)) + "/revision/" + changeDTO.version;
  }

  public CommonChangeDTO toDto(Entity change, Entity changesProcessor) {
    return new UpsourceChangeDTO(change);
  }
static public Entity constructor(Entity project, String upsourceHubResourceKey) {
          // Relies on the instance that run registered under the entity type.
          return ((UpsourceChangesProcessorImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, upsourceHubResourceKey, __ENTITY_TYPE__);
        }

/**
 * project and upsourceHubResourceKey are captured as final, so the anonymous creator can use them
 * both when querying and when filling a new entity.
 */
protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final Entity project, final String upsourceHubResourceKey, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
        @Override
        public Iterable<Entity> query() {
            Iterable<Entity> result = parent.query();
            // A field that is not listed in queriedParams does not filter the lookup. With an
            // empty set, the result is just the parent's query.
            if (queriedParams.contains("project")) {
                result = QueryOperations.query(result, "UpsourceChangesProcessor", new LinkEqual("project", project));
            }
            if (queriedParams.contains("upsourceHubResourceKey")) {
                result = QueryOperations.query(result, "UpsourceChangesProcessor", new PropertyEqual("upsourceHubResourceKey", upsourceHubResourceKey));
            }
            return result;
        }

        @Override
        public void created(@NotNull Entity e) {
            // The parent's setup runs first, and then this creator's own fields are set on the new
            // entity.
            parent.created(e);
            DirectedAssociationSemantics.setToOne(e, "project", project);
            PrimitiveAssociationSemantics.set(e, "upsourceHubResourceKey", upsourceHubResourceKey, String.class);
        }
      };
}

static public Entity findOrCreate(Entity project, String upsourceHubResourceKey, String[] queriedParams) {
        // Only the fields named in queriedParams, turned into a set, are matched when looking for
        // an existing entity.
        return getEntityCreator(__ENTITY_TYPE__, project, upsourceHubResourceKey, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
      }

}
