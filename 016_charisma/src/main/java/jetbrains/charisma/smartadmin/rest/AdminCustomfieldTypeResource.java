/*
 * Lists the custom field types from the customTypesManager bean, leaving out hidden ones, and
 * returns a single type by its exact name; both handlers only require a logged-in caller.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/admin/customfield/type")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class AdminCustomfieldTypeResource implements Resource {
  public AdminCustomfieldTypeResource() {
  }

  @GET
  public List<CustomFieldTypeRef> get() {
    IsLoggedInSecurityConstraint.check();

    // Types reporting isHidden are dropped before each one is wrapped as a CustomFieldTypeRef.
    return ListSequence.fromListWithValues(new ArrayList<CustomFieldTypeRef>(), ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return !(it.isHidden());
      }
    }).select(new ISelector<CustomFieldType, CustomFieldTypeRef>() {
      public CustomFieldTypeRef select(CustomFieldType it) {
        return new CustomFieldTypeRef(it);
      }
    }));
  }

  @Path("/{typeName}")
  @GET
  public CustomFieldTypeBean get_TypeName(@PathParam("typeName") final String typeName) {
    IsLoggedInSecurityConstraint.check();

    // The lookup by name searches every type, hidden ones included, and takes the first match.
    CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return isEqual(it.getName(), typeName);
      }
    }).first();
    // A missing type is reported through assertExist under the label "Custom field type" together
    // with the requested name.
    ResponseUtil.assertExist("Custom field type", type, typeName, true);
    return new CustomFieldTypeBean(type);
  }

  // Null-safe equality, so a type whose name is null matches only a null typeName.
  private static boolean isEqual(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
