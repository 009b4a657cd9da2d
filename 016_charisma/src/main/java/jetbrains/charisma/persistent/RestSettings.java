/*
 * Holds the REST cross-origin settings kept on the originsSettings entity: an allow-all flag and a
 * to-many list of allowed origins. The list is cached in origins as URL authorities. The
 * constructor builds that cache, and an entity listener rebuilds it whenever allowedOrigins
 * changes. The flag and the raw origin strings are read from the entity on every call.
 * getAllAllowedOrigins merges the cache with the hub service origins, and close must be called to
 * detach the listener.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class RestSettings {
  /**
   * Replaced as a whole rather than changed in place, and volatile so that readers on other
   * threads see the latest list the listener built.
   */
  private volatile List<String> origins = null;
  private final IEntityListener<Entity> listener;

  public RestSettings() {
    // These set process-wide JAXP properties for external DTD, schema and stylesheet access, so
    // they apply to every XML parser created in the JVM afterwards, not just to this class.
    System.setProperty("javax.xml.accessExternalDTD", "");
    System.setProperty("javax.xml.accessExternalSchema", "");
    System.setProperty("javax.xml.accessExternalStylesheet", "");

    origins = Sequence.fromIterable(AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("originsSettings"), "allowedOrigins")).select(new ISelector<Entity, String>() {
      public String select(Entity o) {
        return getOrigin((String) PrimitiveAssociationSemantics.get(o, "origin", String.class, null));
      }
    }).toListSequence();
    listener = new EntityAdapter<Entity>() {
      // Rebuilds the cache from the updated entity only when the allowedOrigins link changed in
      // this transaction, so other edits of the settings entity leave it untouched.
      public void updatedSync(@NotNull Entity old, @NotNull Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "allowedOrigins")) {
          origins = Sequence.fromIterable(AssociationSemantics.getToMany(current, "allowedOrigins")).select(new ISelector<Entity, String>() {
            public String select(Entity o) {
              return getOrigin((String) PrimitiveAssociationSemantics.get(o, "origin", String.class, null));
            }
          }).toListSequence();
        }
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("AllowedOriginsSettings", listener);
  }

  public boolean isAllowAllOrigins() {
    return (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("originsSettings"), "allowAllOrigins", Boolean.class, null);
  }

  public void setAllowAllOrigins(boolean allowAllOrigins) {
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("originsSettings"), "allowAllOrigins", Boolean.valueOf(allowAllOrigins), Boolean.class);
  }

  /**
   * A null result means every origin is allowed. Otherwise the result is the hub service origins
   * plus the cached authorities, so callers must compare authorities such as "host:port", not full
   * URLs.
   */
  public Set<String> getAllAllowedOrigins() {
    if (isAllowAllOrigins()) {
      // no need to check <code>allowedOrigins</code> in this case,
      // as all origins are allowed anyway
      return null;
    }
    Set<String> serviceUrls = ((HubServiceAllowedOriginsProvider) ServiceLocator.getBean("hubServiceAllowedOriginsProvider")).getTrustedHubServiceOrigins();
    serviceUrls.addAll(origins);

    return serviceUrls;
  }

  public Set<String> getTrustedHubServiceOrigins() {
    return ((HubServiceAllowedOriginsProvider) ServiceLocator.getBean("hubServiceAllowedOriginsProvider")).getTrustedHubServiceOrigins();
  }

  /**
   * Reduces a URL to its authority: a URL with scheme https, host h, port 8443 and some path gives
   * "h:8443". A bare host string has no scheme, is not a valid URL and is returned unchanged.
   */
  private String getOrigin(String origin) {
    try {
      return new URL(origin).getAuthority();
    } catch (MalformedURLException e) {
      return origin;
    }
  }

  /**
   * Diffs the stored entities against the new values: matching entities stay, others are deleted,
   * and leftover values get new entities. For example, stored {a, b} and new [b, c, c] deletes a,
   * keeps b and creates one c. Strings are stored raw, and the cache is refreshed only through the
   * listener.
   */
  public void setAllowedOrigins(Iterable<String> origins) {
    Set<String> newOrigins = SetSequence.fromSetWithValues(new HashSet<String>(), origins);
    for (Entity allowedOrigin : Sequence.fromIterable(AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("originsSettings"), "allowedOrigins"))) {
      if (SetSequence.fromSet(newOrigins).contains(PrimitiveAssociationSemantics.get(allowedOrigin, "origin", String.class, null))) {
        SetSequence.fromSet(newOrigins).removeElement(PrimitiveAssociationSemantics.get(allowedOrigin, "origin", String.class, null));
      } else {
        EntityOperations.remove(allowedOrigin);
      }
    }
    for (String newOrigin : SetSequence.fromSet(newOrigins)) {
      AggregationAssociationSemantics.createOneToMany((Entity) ServiceLocator.getBean("originsSettings"), "allowedOrigins", "settings", AllowedOriginImpl.constructor(newOrigin));
    }
  }

  /**
   * Returns the raw stored strings, unlike the cached authorities that getAllAllowedOrigins uses.
   */
  public Set<String> getAllowedOriginNames() {
    return SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(AssociationSemantics.getToMany((Entity) ServiceLocator.getBean("originsSettings"), "allowedOrigins")).select(new ISelector<Entity, String>() {
      public String select(Entity o) {
        return (String) PrimitiveAssociationSemantics.get(o, "origin", String.class, null);
      }
    }));
  }

  /**
   * Detaches the listener registered in the constructor; without this call the multiplexer keeps
   * calling into this instance.
   */
  public void close() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("AllowedOriginsSettings", listener);
  }
}
