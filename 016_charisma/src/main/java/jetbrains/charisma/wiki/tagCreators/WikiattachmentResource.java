/*
 * Serves the stored content of an issue attachment for GET /wikiattachment/{issue}/{name}. The
 * "issueById" transformer turns the issue path segment into an entity, and the attachment is
 * looked up by name among that issue's attachments. The request's code query parameter must equal
 * the attachment's non-empty access code, or the request is refused. The response carries the
 * attachment's mime type and a filename header, and the blob is streamed only when the body is
 * written.
 */
package jetbrains.charisma.wiki.tagCreators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

@Path("/wikiattachment")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class WikiattachmentResource implements Resource {

  @GET
  @Path("/{issue}/{name}")
  public Response get_IssueName(@Transformer("issueById") @PathParam("issue") final Entity issue, @PathParam("name") final String name, @QueryParam("code") final String code) {
    // If several attachments share the name, the first one returned by the query is used.
    final Entity attachment = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "attachments"), "IssueAttachment", new PropertyEqual("name", name)));
    // A stored access code that is null or empty is always refused, so attachments without a code
    // cannot be fetched here. Otherwise the match is exact and case-sensitive, and a missing code
    // parameter (null) fails it.
    if (!(isNotEmpty_okqec0_a0a1a0((String) PrimitiveAssociationSemantics.get(attachment, "accessCode", String.class, null))) || !((String) PrimitiveAssociationSemantics.get(attachment, "accessCode", String.class, null)).equals(code)) {
      throw new ForbiddenException();
    }

    final Response.ResponseBuilder builder = Response.ok();
    builder.type(MediaType.valueOf((String) PrimitiveAssociationSemantics.get(attachment, "mimeType", String.class, null)));

    builder.header("Content-Disposition", "filename=\"" + name + "\"");
    // The blob is opened only when the framework writes the body, after this method has returned.
    builder.entity(new StreamingOutput() {
      public void write(@NotNull OutputStream out) throws IOException, WebApplicationException {

        java.io.InputStream in = (java.io.InputStream) (PrimitiveAssociationSemantics.getBlob(attachment, "content"));
        try {
          IOUtils.copy(in, out);
        } finally {
          // The input stream is closed even if copying fails. The output stream is left to the
          // container.
          IOUtils.closeQuietly(in);
        }

      }
    });
    return builder.build();
  }

  // True only for a non-null string of length at least one.
  public static boolean isNotEmpty_okqec0_a0a1a0(String str) {
    return str != null && str.length() > 0;
  }

}
