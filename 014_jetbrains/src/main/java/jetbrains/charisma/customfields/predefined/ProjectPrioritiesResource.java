/*
 * REST endpoint that gives any logged-in user the priority values of the priority field's bundle,
 * in the bundle's sorted order, as name and ordinal pairs. The request runs in a transaction, so a
 * bundle that getFieldBundle creates or renames is written within it.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.Priority;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/project/priorities")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ProjectPrioritiesResource implements Resource {

  @GET
  public List<Priority> get() {
    // Runs the logged-in check before any data is read.
    IsLoggedInSecurityConstraint.check();
    // Resolves the priority field's bundle, asks the bundle class for its sorted children, and
    // maps each child to a Priority built from its name and ordinal. getFieldBundle is called
    // twice here, once to find the persistent-class instance and once as the argument.
    return ListSequence.fromListWithValues(new ArrayList<Priority>(), Sequence.<Entity>fromIterable(((FieldBundleImpl)DnqUtils.getPersistentClassInstance(((BaseBundleSuppliedField)(SuppliedField)ServiceLocator.getBean("issuePriority")).getFieldBundle(), "FieldBundle")).getSorted(((BaseBundleSuppliedField)(SuppliedField)ServiceLocator.getBean("issuePriority")).getFieldBundle())).select(new ISelector<Entity, Priority>() {
      public Priority select(Entity it) {
        return new Priority((String)PrimitiveAssociationSemantics.get(it, "name", String.class, null), (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null));
      }
    }));
  }
}
