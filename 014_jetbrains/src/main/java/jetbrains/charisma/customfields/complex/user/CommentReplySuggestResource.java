/*
 * Serves user suggestions for a comment reply over REST. A logged-in caller passes encoded issue
 * ids, a prefix and a limit, and gets back a JaxbSuggest of users. The command service decodes the
 * issues, the relevant-user service picks users for the prefix and issues, the list is cut to the
 * limit, and each user becomes a Suggestion. The class is marked to run each request in a
 * transaction.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.plugins.RelevantUserService;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.restInternal.JaxbSuggest;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.parser.Suggestion;

@Path("/comment/reply/suggest")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class CommentReplySuggestResource implements Resource {

  @GET
  public JaxbSuggest get(@QueryParam(value = "issueIds") String issueIds, @QueryParam(value = "optionsLimit") Integer optionsLimit, @QueryParam(value = "prefix") String prefix) {
    IsLoggedInSecurityConstraint.check();

    // A missing limit defaults to 10 and a missing prefix to the empty string, so toLowerCase
    // below never sees null.
    if (optionsLimit == null) {
      optionsLimit = 10;
    }
    if (prefix == null) {
      prefix = "";
    }
    // Lower-cased with the JVM default locale before the user lookup and before it is echoed in
    // the response.
    prefix = prefix.toLowerCase();
    Iterable<Entity> issues = ((CommandService) ServiceLocator.getBean("commandService")).decodeIssues(issueIds);
    // take caps the result after suggestUsers, so the limit bounds what is returned, not what is
    // searched.
    return this.getSuggestions(prefix, QueryOperations.take(((RelevantUserService) ServiceLocator.getBean("relevantUserService")).suggestUsers(prefix, issues), optionsLimit));
  }

  private JaxbSuggest getSuggestions(String prefix, Iterable<Entity> filteredUsers) {
    // Each user becomes a Suggestion of login and full name, and a missing login shows as "<no
    // user>". The second select only widens each Suggestion to SuggestItem for the JaxbSuggest
    // constructor.
    return new JaxbSuggest(prefix, prefix.length(), Sequence.fromIterable(filteredUsers).select(new ISelector<Entity, Suggestion>() {
      public Suggestion select(Entity user) {
        return new Suggestion(PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>"), PrimitiveAssociationSemantics.<String>get(user, "fullName", String.class, null));
      }
    }).select(new ISelector<Suggestion, SuggestItem>() {
      public SuggestItem select(Suggestion it) {
        return it;
      }
    }));
  }
}
