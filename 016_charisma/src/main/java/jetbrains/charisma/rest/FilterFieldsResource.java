/*
 * Serves GET /filterFields with the filter fields the current user may access, as JSON, inside a
 * transaction. It first checks that a user is logged in. It then asks `FieldPoolUtil` for the
 * user's accessible fields of the given `type`, and gathers the projects of the folders whose ids
 * are given in `fld`. Each field is mapped to a `FilterField`, prototyped fields are narrowed to
 * the projects where they are used, and fields left with no project are dropped.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.smartui.keyword.FieldPoolUtil;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

@Path("/filterFields")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class FilterFieldsResource implements Resource {

  @GET
  @Produces("application/json")
  public Response get(@QueryParam("type") final String type, @QueryParam("usage") final boolean usage, @QueryParam("includeNonFilterFields") final boolean includeNonFilterFields, @QueryParam("fld") final Set<String> fld) {
    // The login check runs before any field or folder lookup.
    IsLoggedInSecurityConstraint.check();

    Iterable<IField> filterFields = FieldPoolUtil.getAccessibleFilterFields(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), type, includeNonFilterFields);
    // When `fld` names no folders with projects, this iterable is empty and no project narrowing
    // happens below.
    final Iterable<Entity> projects = SpecialFolders.getProjects(IssueFolderUtil.findByIds(fld));

    Iterable<FilterField> filterFieldBeans = Sequence.fromIterable(filterFields).select(new ISelector<IField, FilterField>() {
      public FilterField select(final IField it) {
        // Fields without a custom field prototype are always kept, and they carry no project list.
        if (!(it.isPrototyped())) {
          return new FilterField(it, null);
        } else {
          // These are the projects in which the prototype is used, before any folder filter is
          // applied.
          Iterable<Entity> usedIn = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it.getCustomFieldPrototype(), "CustomFieldPrototype")).getProjects(it.getCustomFieldPrototype());
          // For example, if the prototype is used in projects A, B and C and the folders map to B
          // and D, `usedIn` becomes just B.
          if (!(QueryOperations.isEmpty(projects))) {
            usedIn = QueryOperations.intersect(usedIn, projects);
          }
          // A prototyped field with no remaining project maps to null and is removed by the filter
          // below. The `usage` flag only decides whether the matching projects are attached to the
          // result.
          return (!(QueryOperations.isEmpty(usedIn)) ? new FilterField(it, (usage ? usedIn : null)) : null);
        }
      }
    }).where(new IWhereFilter<FilterField>() {
      public boolean accept(FilterField it) {
        return it != null;
      }
    });

    // The selected beans are copied into an `ArrayList` so that the response entity is a concrete
    // list.
    return Response.ok(ListSequence.fromListWithValues(new ArrayList<FilterField>(), filterFieldBeans)).build();
  }
}
