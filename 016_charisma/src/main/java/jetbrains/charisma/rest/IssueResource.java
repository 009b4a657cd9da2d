package jetbrains.charisma.rest;

import com.fasterxml.jackson.databind.util.JSONPObject;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.core.security.Operation;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.math.NumberUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;
import org.apache.commons.lang.StringUtils;

@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
@TrackIdePlugin
@Path("/issue")
public class IssueResource implements Resource {

    private static final Pattern JSONP_CALLBACK_PATTERN = Pattern.compile("[a-zA-Z_$][0-9a-zA-Z_$]*(\\.[a-zA-Z_$][0-9a-zA-Z_$]*)*");

    /**
     * Get information about the issue.
     *
     * @param issue               the specified issue
     * @param wikifyDescription   Set to true to apply text markup to the issue description
     * @param useGlobalLinks      If wikifyDescription is specified to true, setting this to true outputs absolute URLs in the description, otherwise relative
     * @param with                additional fields to complete the information about the issue (case-insensitive); all fields if empty
     * @return detailed information about the issue
     * @response.representation.200.qname Issue
     * @response.representation.200.doc Detailed information about the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @Path("/{issue}")
    public Issue get_Issue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("wikifyDescription") boolean wikifyDescription, @javax.ws.rs.QueryParam("useGlobalLinks") boolean useGlobalLinks, @javax.ws.rs.QueryParam("with") Set<String> with) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return new Issue(issue, wikifyDescription, useGlobalLinks, getShouldInclude(with));
    }

    /**
     * Get the description of the issue.
     *
     * @param issue               the specified issue
     * @param wikifyDescription   Set to true to apply text markup to the issue description; the rendered description always uses absolute links
     * @param useGlobalLinks      not used
     * @return the description of the issue, including markup
     * @response.representation.200.qname issueDescription
     * @response.representation.200.doc Issue description text
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/description")
    public String get_IssueDescription(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("wikifyDescription") boolean wikifyDescription, @javax.ws.rs.QueryParam("useGlobalLinks") boolean useGlobalLinks) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        if (wikifyDescription) {
            final MarkupRenderFactory factory = ((MarkupRenderFactory) (ServiceLocator.getBean("markupRenderFactory")));
            return factory.createBuilder().contextIssue(issue).expandStacktraces(true).absoluteLinks().noJs().markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).render(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
        } else {
            return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
        }
    }


    @GET
    @Path("/count")
    @Produces({"application/x-javascript;charset=UTF-8"})
    public JSONPObject get_Count(@javax.ws.rs.QueryParam("filter") String filter, @javax.ws.rs.QueryParam("callback") String callback, @javax.ws.rs.QueryParam("rough") java.lang.Boolean rough, @javax.ws.rs.QueryParam("sync") java.lang.Boolean sync) {
        IsLoggedInSecurityConstraint.check();
        final Int i = new Int(RestUtil.getFilteredCount(filter, rough, sync));
        callback = callback != null && callback.length() > 0 ? callback : "callback";
        if (!JSONP_CALLBACK_PATTERN.matcher(callback).matches()) {
            throw new BadRequestException("Invalid callback name");
        }
        final JSONPObject jsonWithPadding = new JSONPObject(callback, i);
        return jsonWithPadding;
    }

    @GET
    @Path("/count")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Int get_Count_1(@javax.ws.rs.QueryParam("filter") String filter, @javax.ws.rs.QueryParam("rough") java.lang.Boolean rough, @javax.ws.rs.QueryParam("sync") java.lang.Boolean sync) {
        IsLoggedInSecurityConstraint.check();
        return new Int(RestUtil.getFilteredCount(filter, rough, sync));
    }

    /**
     * The filters in array returns counts in array.
     *
     * @param countRequest query and filters
     * @return counts
     * @response.representation.200.qname QueryCount
     * @response.representation.200.doc Count of issues
     * @response.representation.200.mediaType application/xml, application/json
     */
    @POST
    @Path("/counts")
    public CountResponse post_Counts(@javax.ws.rs.QueryParam("rough") java.lang.Boolean rough, @javax.ws.rs.QueryParam("sync") java.lang.Boolean sync, CountRequest countRequest) {
        IsLoggedInSecurityConstraint.check();
        List<Integer> counts = ListSequence.fromList(new ArrayList<Integer>(ListSequence.fromList(countRequest.getQuery()).count()));
        for (String query : ListSequence.fromList(countRequest.getQuery())) {
            ListSequence.fromList(counts).addElement(RestUtil.getFilteredCount(query, rough, sync));
        }
        return new CountResponse(counts);
    }

    /**
     * Get the specific issue by its ID.
     *
     * @param issue               ID of the issue. Can be specified in two formats:
     *                            <ul>
     *                            <li> as a long entity ID, a numeric part of the entity ID,
     *                            for example, issue <code>3-38</code> has its ID <code>38</code>
     *                            <li> as an internal issue ID, for example, <code>AI-603</code>
     *                            </ul>
     * @return detailed information about the issue
     * @response.representation.200.qname OldIssue
     * @response.representation.200.doc Detailed information about the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/byid/{issue}")
    public IssueOld get_ByidIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return new IssueOld(issue);
    }

    /**
     * Get the list of issues of the specified project.
     *
     * @param project    ID of the project. Can be specified as a numeric part of the project entity ID or as a project short name
     * @param filter     optionally limits the response to the issues that satisfy the filter
     * @param after      skip <i>N</i> issues (used for paging)
     * @param max        output <i>N</i> issues max (used for paging)
     * @param updatedAfter optionally limits the response to the issues that were last modified after that moment. Specified in milliseconds since the epoch
     * @param with       additional fields to complete the information about the issue (case-insensitive); all fields if empty
     * @param wikifyDescription specifies that the marked up description of the issue is returned
     * @param useImplicitSort whether the implicit sort order is used
     *
     * @return a list of issues. If there are no issues with the specified parameters, empty response is returned
     * @response.representation.200.qname java.util.List<Issue>
     * @response.representation.200.doc A list of issues
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the project does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/byproject/{project}")
    public java.util.List<Issue> get_ByprojectProject(@Transformer("projectByIdForIssues") @javax.ws.rs.PathParam("project") Entity project, @javax.ws.rs.QueryParam("filter") String filter, @javax.ws.rs.QueryParam("after") Integer after, @javax.ws.rs.QueryParam("max") Integer max, @javax.ws.rs.QueryParam("updatedAfter") java.lang.Long updatedAfter, @javax.ws.rs.QueryParam("with") java.util.Set<String> with, @javax.ws.rs.QueryParam("wikifyDescription") boolean wikifyDescription, @javax.ws.rs.QueryParam("useImplicitSort") boolean useImplicitSort) {
        IsLoggedInSecurityConstraint.check();
        final Iterable<Entity> result = RestUtil.getFilteredIssues(project, filter, after, max, updatedAfter, useImplicitSort);
        return ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(result).select(new ISelector<Entity, Issue>() {
            @Override
            public Issue select(Entity it) {
                return new Issue(it, wikifyDescription, false, getShouldInclude(with));
            }
        }));
    }

    /**
     * Get the list of the issues that match a request.
     *
     * @param filter     search request
     * @param after      skip <i>N</i> issues (used for paging)
     * @param max        output <i>N</i> issues max (used for paging)
     * @param updatedAfter optionally limits the response to the issues that were last modified after that moment. Specified in milliseconds since the epoch
     * @param useImplicitSort whether the implicit sort order is used
     *
     * @return a list of issues that match the request.
     * If there are no issues satisfying the request, empty response is returned
     * @response.representation.200.qname java.util.List<Issue>
     * @response.representation.200.doc The list of issues that match a request
     * @response.representation.200.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/search")
    public IssueList get_Search(@javax.ws.rs.QueryParam("filter") String filter, @javax.ws.rs.QueryParam("after") Integer after, @javax.ws.rs.QueryParam("max") Integer max, @javax.ws.rs.QueryParam("updatedAfter") java.lang.Long updatedAfter, @javax.ws.rs.QueryParam("useImplicitSort") boolean useImplicitSort) {
        IsLoggedInSecurityConstraint.check();
        return getIssuesForSearch(filter, after, max, updatedAfter, null, useImplicitSort, false);
    }

    /**
     * Get the list of the issues that match a request.
     *
     * @param filter     search requests (several)
     * @param after      skip <i>N</i> issues (used for paging)
     * @param max        output <i>N</i> issues max (used for paging)
     * @param updatedAfter optionally limits the response to the issues that were last modified after that moment. Specified in milliseconds since the epoch
     * @param with       additional fields to complete the information about the issue (case-insensitive); all fields if empty
     * @param hierarchy  If set to true, the issues matching the first filter are returned as a hierarchy including their subtasks
     * @param useImplicitSort whether the implicit sort order is used
     * @param wikifyDescription specifies that the marked up description of the issue is returned
     *
     * @return a list of search results.
     * If there are no issues satisfying the request, empty response is returned.
     * @response.representation.200.qname SearchResult
     * @response.representation.200.doc The list of issues that match a request
     * @response.representation.200.mediaType application/xml, application/json
     */
    @GET
    public Response get(@javax.ws.rs.QueryParam("filter") java.util.List<String> filter, @javax.ws.rs.QueryParam("after") Integer after, @javax.ws.rs.QueryParam("max") Integer max, @javax.ws.rs.QueryParam("updatedAfter") java.lang.Long updatedAfter, @javax.ws.rs.QueryParam("with") java.util.Set<String> with, @javax.ws.rs.QueryParam("hierarchy") Boolean hierarchy, @javax.ws.rs.QueryParam("useImplicitSort") boolean useImplicitSort, @javax.ws.rs.QueryParam("wikifyDescription") boolean wikifyDescription) {
        IsLoggedInSecurityConstraint.check();
        hierarchy = hierarchy == null ? false : hierarchy;
        if (hierarchy) {
            final Iterable<Entity> filteredIssues = RestUtil.getFilteredIssues(null, ListSequence.fromList(filter).first(), after, max, updatedAfter, useImplicitSort);
            return Response.ok().entity(new HierarchyNode(IssueHierarchyNode.buildHierarchy(filteredIssues, new FilterData(null, ListSequence.fromList(filter).first(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), 0), null), wikifyDescription, false, getShouldInclude(with))).build();
        } else if (ListSequence.fromList(filter).count() <= 1) {
            return Response.ok().entity(getIssuesForSearch(ListSequence.fromList(filter).first(), after, max, updatedAfter, with, useImplicitSort, wikifyDescription)).build();
        } else {
            return Response.ok().entity(new SearchResultList(ListSequence.fromList(filter).select(new ISelector<String, SearchResult>() {
                @Override
                public SearchResult select(String it) {
                    return new SearchResult(it, RestUtil.getFilteredIssues(null, it, after, max, updatedAfter, useImplicitSort), wikifyDescription, getShouldInclude(with));
                }
            }))).build();
        }
    }


    /**
     * Get suggestions for a search.
     *
     * @param project           search scope if present.
     * @param filter            current query text  for smart search.
     * @param caret             optional cursor position in the query string, by default it's the length of the query string.
     * @param optionsLimit      max number of query suggests to return; if not specified or less than 1, 15 is used.
     * @response.representation.200.qname IntelliSense
     * @response.representation.200.doc Suggestions for a search.
     * @response.representation.200.mediaType application/xml, application/json
     * @return suggestions for a search.
     */
    @GET
    @javax.ws.rs.Path("/intellisense")
    public IntelliSense get_Intellisense(@javax.ws.rs.QueryParam("project") String project, @javax.ws.rs.QueryParam("filter") String filter, @javax.ws.rs.QueryParam("caret") Integer caret, @javax.ws.rs.QueryParam("optionsLimit") Integer optionsLimit) {
        IsLoggedInSecurityConstraint.check();
        final Entity folder = IssueFolderUtil.findById(project);
        final Context context = new Context();
        if (filter == null) {
            filter = "";
        }
        if (caret == null) {
            caret = filter.length();
        }
        if (optionsLimit == null || optionsLimit < 1) {
            optionsLimit = 15;
        }
        final Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> items = ((Parser) ServiceLocator.getBean("parser")).suggest(QueryOperations.<Entity>singleton(folder), filter, context, caret, optionsLimit);
        final Iterable<jetbrains.mps.parser.runtime.base.SuggestItem> recentSuggestions = RecentQueryCache.getSuggests(filter, caret);
        final Iterable<StyleRange> ranges = ((Parser) ServiceLocator.getBean("parser")).getStyleRanges(QueryOperations.<Entity>singleton(folder), filter, context);
        return new IntelliSense(items, recentSuggestions, ranges);
    }

    /**
     * Check whether the issue exists or not.
     *
     * @param issue ID of the issue.
     * Can be specified in two formats:
     * <ul>
     * <li> as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * <li> as an internal issue ID, for example, <code>AI-603</code>
     * </ul>
     * @return 'issue exists' if the issue exists
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc Success.
     * @response.representation.200.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/has/{issue}")
    public String get_HasIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        return "issue exists";
    }

    @GET
    @Path("/{issue}/exists")
    public Response get_IssueExists(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        return Response.ok().build();
    }

    @GET
    @javax.ws.rs.Path("/attachments/{issue}")
    public java.util.List<FileUrl> get_AttachmentsIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return RestUtil.getAttachmentFiles(issue);
    }

    /**
     * Get the list of attachments of the issue.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @return attachments of the issue
     * @response.representation.200.qname tmp_issueAttachments
     * @response.representation.200.doc attachment of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/attachment")
    public IssueAttachments get_IssueAttachment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return new IssueAttachments(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)));
    }

    /**
     * Get the information about the attachment of the issue by its unique identifier.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @param attachment ID of the attachment.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, attachment <code>2-155</code> has its Id <code>155</code>
     * @return the attachment of the issue
     * @response.representation.200.qname tmp_issueAttachment
     * @response.representation.200.doc attachment of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist or the attachment does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/attachment/{attachment}")
    public IssueAttachment get_IssueAttachmentAttachment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @Transformer("attachmentById") @javax.ws.rs.PathParam("attachment") Entity attachment) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, Operation.READ);
        return new IssueAttachment(attachment);
    }

    /**
     * Get the information about comments of the specified issue by its unique identifier.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @return information about the comment of the issue
     * @response.representation.200.qname tmp_issueComments
     * @response.representation.200.doc comments of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/comments/{issue}")
    public java.util.List<Comment> get_CommentsIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
            @Override
            public Comment select(Entity it) {
                return new Comment(it, false, false);
            }
        }));
    }

    /**
     * Get comments of the specified issue.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @return information about the comment of the issue
     * @response.representation.200.qname tmp_issueComments
     * @response.representation.200.doc comments of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/comment")
    public java.util.List<Comment> get_IssueComment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @QueryParam("wikifyDescription") boolean wikifyDescription, @QueryParam("useGlobalLinks") boolean useGlobalLinks) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ListSequence.fromListWithValues(new ArrayList<Comment>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleComments(true, issue)).select(new ISelector<Entity, Comment>() {
            @Override
            public Comment select(Entity it) {
                return new Comment(it, wikifyDescription, useGlobalLinks);
            }
        }));
    }

    /**
     * Get the information about links of the specified issue by its unique identifier.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @return information about the link of the issue
     * @response.representation.200.qname tmp_issueLinks
     * @response.representation.200.doc linked issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/links/{issue}")
    public java.util.List<IssueLink> get_LinksIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
            @Override
            public IssueLink select(LinkImpl it) {
                return new IssueLink(it);
            }
        }));
    }

    /**
     * Get the list of the links of the specified issue.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @return a list of links of the specified issue
     * @response.representation.200.qname tmp_issueLink
     * @response.representation.200.doc links of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/link")
    public java.util.List<IssueLink> get_IssueLink(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ListSequence.fromListWithValues(new ArrayList<IssueLink>(), Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, IssueLink>() {
            @Override
            public IssueLink select(LinkImpl it) {
                return new IssueLink(it);
            }
        }));
    }

    /**
     * Get the users watching the issue.
     * @param issue ID of the issue.
     * @return Users are watching on the issue
     * @response.representation.200.qname WatchersList
     * @response.representation.200.doc Users are watching on the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @Path("/{issue}/watcher")
    public WatchersList get_IssueWatcher(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.VIEW_WATCHERS);
        final IssueWatchers watchers = new IssueWatchers(issue);
        watchers.calculate();
        return new WatchersList(watchers);
    }

    /**
     * Add a link of the specified type to another issue.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, issue <code>3-38</code> has its ID <code>38</code>
     * @param linkValue value of the link to add
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc If the link is added successfully
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the first issue does not exist, if the second issue to be linked does not exist or the link does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @PUT
    @javax.ws.rs.Path("/{issue}/link")
    @Consumes({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Response put_IssueLink(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, LinkFieldValue linkValue) {
        IsLoggedInSecurityConstraint.check();
        RestUtil.linkIssues(issue, linkValue);
        return Response.ok().build();
    }

    /**
     * Create a new issue in the specified project.
     * @param project the project of the issue being reported
     * @param assignee login of the user who should be assigned to fixing the issue
     * @param summary brief description of the issue
     * @param description description of the issue
     * @param markdown If this parameter is set to <code>true</code>, description can be marked up by means
     * of the markdown markup syntax, otherwise, it is a plain text
     * @param priority priority of the issue being reported
     * @param type type of the issue being reported
     * @param subsystem subsystem of the issue being reported
     * @param state state of the issue being reported
     * @param affectsVersion version(s) affected by the issue being reported
     * @param fixedVersions version(s) being specified in the fix available in field
     * @param disableNotifications if <code>true</code>, notification about the reported issue is not sent to subscribers
     * @param fixedInBuild fixed in build value of the issue being reported
     * @param permittedGroup permitted group
     *
     * @return the newly created issue
     * @response.representation.200.qname OldIssue
     * @response.representation.200.doc Newly created issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the specified project does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */

    @POST
    public IssueOld post(@javax.ws.rs.QueryParam("project") String project, @javax.ws.rs.QueryParam("assignee") String assignee, @javax.ws.rs.QueryParam("summary") String summary, @javax.ws.rs.QueryParam("description") String description, @javax.ws.rs.QueryParam("markdown") boolean markdown, @javax.ws.rs.QueryParam("priority") String priority, @javax.ws.rs.QueryParam("type") String type, @javax.ws.rs.QueryParam("subsystem") String subsystem, @javax.ws.rs.QueryParam("state") String state, @javax.ws.rs.QueryParam("affectsVersion") String affectsVersion, @javax.ws.rs.QueryParam("fixedVersions") String fixedVersions, @javax.ws.rs.QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("fixedInBuild") String fixedInBuild, @QueryParam("permittedGroup") String permittedGroup) {
        IsLoggedInSecurityConstraint.check();
        final Entity issue = RestUtil.createIssue(project, assignee, summary, description, markdown, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
        if (disableNotifications) {
            ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
        }
        try {
            DnqUtils.getCurrentTransientSession().flush();
        } finally {
            if (disableNotifications) {
                ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
            }
        }
        return new IssueOld(issue);
    }

    @PUT
    public Response put(@javax.ws.rs.QueryParam("project") String project, @javax.ws.rs.QueryParam("assignee") String assignee, @javax.ws.rs.QueryParam("summary") String summary, @javax.ws.rs.QueryParam("description") String description, @javax.ws.rs.QueryParam("markdown") boolean markdown, @javax.ws.rs.QueryParam("priority") String priority, @javax.ws.rs.QueryParam("type") String type, @javax.ws.rs.QueryParam("subsystem") String subsystem, @javax.ws.rs.QueryParam("state") String state, @javax.ws.rs.QueryParam("affectsVersion") String affectsVersion, @javax.ws.rs.QueryParam("fixedVersions") String fixedVersions, @javax.ws.rs.QueryParam("disableNotifications") boolean disableNotifications, @QueryParam("fixedInBuild") String fixedInBuild, @QueryParam("permittedGroup") String permittedGroup) {
        IsLoggedInSecurityConstraint.check();
        final Entity issue = RestUtil.createIssue(project, assignee, summary, description, markdown, priority, type, subsystem, state, affectsVersion, fixedVersions, FileUploadRequestProcessor.getFileItems(), fixedInBuild, permittedGroup);
        if (disableNotifications) {
            ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).add();
        }
        try {
            DnqUtils.getCurrentTransientSession().flush();
        } finally {
            if (disableNotifications) {
                ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).remove();
            }
        }
        return Response.created(UrlUtil.getRestPathUri("issue").addPathElements(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).addQueryParameters().toURI()).build();
    }

    /**
     * Change the issue properties.
     *
     * @param issue ID of the issue
     * @param summary brief description of the issue
     * @param description full description of the issue
     * @param markdown if set to null, unchanged, otherwise
     * If markdown is set to <code>true</code>, description can be modified by means of the markdown markup syntax, otherwise, it becomes a plain text
     *
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc If the update was successful
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the specified issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     * @response.representation.500.qname errors
     * @response.representation.500.doc If the updated data is incorrect
     * @response.representation.500.mediaType application/xml, application/json
     */
    @POST
    @javax.ws.rs.Path("/{issue}")
    public Response post_Issue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("summary") String summary, @javax.ws.rs.QueryParam("description") String description, @javax.ws.rs.QueryParam("markdown") Boolean markdown) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);
        if (summary == null || summary.length() == 0) {
            throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException("Summary can't be empty"))
                    : new ConstraintsValidationException(new UserConstraintValidationException("Summary can't be empty", (TransientEntity) issue));
        }
        PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
        if (description != null) {
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
        }
        if (markdown != null) {
            PrimitiveAssociationSemantics.set(issue, "usesMarkdown", markdown, Boolean.class);
        }
        DnqUtils.getCurrentTransientSession().flush();
        return Response.ok().type(MediaType.TEXT_PLAIN_TYPE + ";charset=UTF-8").build();
    }

    /**
     * Attach one or several files to the issue that has been specified.
     *
     * @param issue ID of the issue
     * @param group the user group permitted to view the attachments
     * @param name the name for the future attachment. If there are multiple attachments, they get unique names with a numeric suffix. If not set, each attachment has its default unchanged name
     *
     * @return a message indicating that the files have been attached to the issue
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc Message indicating that the files have been attached
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @POST
    @javax.ws.rs.Path("/attachment/{issue}")
    public String post_AttachmentIssue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("group") String group, @javax.ws.rs.QueryParam("name") String name) {
        IsLoggedInSecurityConstraint.check();
        CanAttachSecurityConstraint.check(issue, null, null);
        if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) {
            String prevExtension = FilenameUtils.getExtension(Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first().getName());
            int attachmentIndex = AttachmentUtil.getUniqueAttachmentIndex(issue, name, prevExtension);
            for (final DiskFileItem it : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
                final Entity issueAttachment = IssueAttachmentImpl.constructor(it);
                if (name != null && name.length() > 0) {
                    String extension = FilenameUtils.getExtension(it.getName());
                    if (!isEqualNullSafe(extension, prevExtension)) {
                        prevExtension = extension;
                        attachmentIndex = AttachmentUtil.getUniqueAttachmentIndex(issue, name, prevExtension);
                    }
                    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "PersistentFile")).setName(AttachmentUtil.getUniqueAttachmentName(issue, attachmentIndex, name, extension), issueAttachment);
                    attachmentIndex++;
                }
                ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(issueAttachment, "IssueAttachment")).setPermittedGroup(RestUtil.getUserGroup(group, "group"), issueAttachment);
                ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
            }
        }
        return "files attached";
    }

    @POST
    @javax.ws.rs.Path("/{issue}/attachment")
    public Response post_IssueAttachment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("group") String group, @javax.ws.rs.QueryParam("groupIds") String groupIds, @javax.ws.rs.QueryParam("userIds") String userIds, @javax.ws.rs.QueryParam("name") String name, @javax.ws.rs.QueryParam("authorLogin") String authorLogin, @javax.ws.rs.QueryParam("created") Long created, @javax.ws.rs.QueryParam("window_id") String windowId) {
        IsLoggedInSecurityConstraint.check();
        CanAttachSecurityConstraint.check(issue, authorLogin, created);
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis());
        final Entity author = (authorLogin == null || authorLogin.length() == 0) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : UserImpl.findUser(authorLogin);
        Entity issueAttachment;
        try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author);
            issueAttachment = RestUtil.attachFile(issue, name, FileUploadRequestProcessor.getFileItems(), group, groupIds, userIds, created);
            DnqUtils.getCurrentTransientSession().flush();
        } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
        return RestUtil.responseOnAttachIssue(issueAttachment);
    }

    /**
     * Upload one attachment to the current issue from a base64 string.
     *
     * @param issue ID of the issue
     * @param authorLogin attachment author
     * @param data contains information of the attachment and content of attachment in the base64 format
     *
     * @return the response on the attached file
     */
    @POST
    @javax.ws.rs.Path("/{issue}/base64img")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response post_IssueBase64img(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @javax.ws.rs.QueryParam("authorLogin") String authorLogin, @javax.ws.rs.QueryParam("window_id") String windowId, Base64String data) {
        IsLoggedInSecurityConstraint.check();
        CanAttachSecurityConstraint.check(issue, authorLogin, null);
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis());
        final Entity author = (authorLogin == null || authorLogin.length() == 0) ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : UserImpl.findUser(authorLogin);
        Entity issueAttachment = null;
        try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author);
            issueAttachment = RestUtil.attachmentFromBase64(data, issue);
            ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(issueAttachment, issue);
            DnqUtils.getCurrentTransientSession().flush();
        } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
        return RestUtil.responseOnAttachIssue(issueAttachment);
    }

    /**
     * Delete an existing comment.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, if there is issue <code>3-38</code>, its ID is <code>38</code>
     * @param comment ID of the comment.
     * ID of the comment should be specified in the same format as the issue ID.
     * @param permanently if set to <code>true</code>, the comment is actually removed from the database.
     * Otherwise, the comment is marked as removed, but it is still possible to get information about it
     * @response.representation.200.qname comment
     * @response.representation.200.doc If the comment has been deleted successfully
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist or the comment does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @DELETE
    @javax.ws.rs.Path("/{issue}/comment/{comment}")
    public Response delete_IssueCommentComment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @Transformer("commentByid") @javax.ws.rs.PathParam("comment") Entity comment, @javax.ws.rs.QueryParam("permanently") boolean permanently) {
        IsLoggedInSecurityConstraint.check();
        IsNotGuestSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        IsCommentAccessibleSecurityConstraint.check(comment, Operation.DELETE);
        if (!permanently) {
            ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).delete(comment);
        } else {
            IsCommentAccessibleSecurityConstraint.check(comment, Operation.DELETE_NOT_OWN);
            ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).deletePermanently(comment);
        }
        return Response.ok().build();
    }

    /**
     * Delete an existing attachment of the issue by its unique identifier.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, if there is issue <code>3-38</code>, its ID is <code>38</code>
     * @param attachment ID of the attachment.
     * ID of the attachment should be specified in the same format as the issue ID.
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc If the attachment has been successfully deleted
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist or the attachment does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @DELETE
    @javax.ws.rs.Path("/{issue}/attachment/{attachment}")
    public Response delete_IssueAttachmentAttachment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @Transformer("attachmentById") @javax.ws.rs.PathParam("attachment") Entity attachment, @javax.ws.rs.QueryParam("window_id") String windowId) {
        IsLoggedInSecurityConstraint.check();
        IsNotGuestSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        IsAttachmentAccessibleSecurityConstraint.check(issue, attachment, Operation.DELETE);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);
        return Response.ok().build();
    }

    /**
     * Update an existing comment.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, if there is issue <code>3-38</code>, its ID is <code>38</code>
     * @param comment ID of the comment. ID of the comment should be specified in the same format as the issue ID.
     * @param newComment a comment that replaces the message being updated
     * @response.representation.200.qname java.lang.String
     * @response.representation.200.doc If the comment has been edited successfully
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist or the comment does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @PUT
    @javax.ws.rs.Path("/{issue}/comment/{comment}")
    public Response put_IssueCommentComment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @Transformer("commentByid") @javax.ws.rs.PathParam("comment") Entity comment, Comment newComment) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        IsCommentAccessibleSecurityConstraint.check(comment, Operation.UPDATE);
        if (newComment == null) {
            throw new BadRequestException("Comment content is missing");
        }
        if (newComment.getText() != null) {
            PrimitiveAssociationSemantics.setBlobWithFixedNewlines(comment, "text", newComment.getText());
        }
        if (newComment.getPermittedGroup() != null) {
            UndirectedAssociationSemantics.createManyToMany(comment, "permittedGroup", "securedComments", RestUtil.getUserGroup(newComment.getPermittedGroup(), "permittedGroup"));
        }
        DnqUtils.getCurrentTransientSession().flush();
        return Response.ok().build();
    }

    /**
     * Get the information about issue comment.
     * @param issue ID of the issue.
     * Should be specified as a long entity ID, a numeric part of the entity ID,
     * for example, if there is issue <code>3-38</code>, its ID is <code>38</code>
     * @param comment ID of the specified comment.
     * ID of the comment should be specified in the same format as the issue ID.
     * @return information about the comment
     * @response.representation.200.qname comment
     * @response.representation.200.doc A comment of an issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist or the comment does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/comment/{comment}")
    public Comment get_IssueCommentComment(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue, @Transformer("commentByid") @javax.ws.rs.PathParam("comment") Entity comment, @javax.ws.rs.QueryParam("wikifyDescription") Boolean wikifyDescription, @javax.ws.rs.QueryParam("useGlobalLinks") boolean useGlobalLinks) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        IsCommentAccessibleSecurityConstraint.check(comment, Operation.READ);
        return new Comment(comment, wikifyDescription == null ? false : wikifyDescription, useGlobalLinks);
    }

    @POST
    @javax.ws.rs.Path("/customField/{issue}/{fieldName}")
    public String post_CustomFieldIssueFieldName(@Transformer("issueById") @javax.ws.rs.PathParam("issue") final Entity issue, @javax.ws.rs.PathParam("fieldName") String fieldName, @javax.ws.rs.QueryParam("value") List<String> value) {
        IsLoggedInSecurityConstraint.check();
        CanWriteCustomFieldSecurityConstraint.check(issue, fieldName);
        final Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", fieldName), "CustomFieldPrototype")));
        if (EntityOperations.equals(field, null)) {
            throw new RESTNotFoundException("No such field " + fieldName);
        }
        Iterable<Object> targetFieldValue = ListSequence.fromList(value).<Object>select(new ISelector<String, Object>() {
            @Override
            public Object select(String it) {
                try {
                    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(it, field);
                } catch (ConstraintsValidationException e) {
                    throw new BadRequestException("Field " + fieldName + " has no such value " + it);
                }
            }
        });
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, targetFieldValue, AssociationSemantics.getToOne(field, "prototype"));
        DnqUtils.getCurrentTransientSession().flush();
        return "Field " + fieldName + " is set";
    }

    /**
     * Mark the issue as deleted.
     *
     * @param issue        the issue ID. This can be specified either in its entity ID version
     *                     (similar to <code>1-47</code>), or in its project short name ID version (similar to
     *                     <code>YT-312</code>).
     * @response.representation.200.qname Message
     * @response.representation.200.doc If the deletion was successful
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname Message
     * @response.representation.404.doc If the issue does not exist
     * @response.representation.404.mediaType application/xml, application/json
     */
    @DELETE
    @javax.ws.rs.Path("/{issue}")
    public Response delete_Issue(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.DELETE);
        return ResponseUtil.markDeleted(issue);
    }

    @GET
    @javax.ws.rs.Path("/{issue}/tags")
    public java.util.List<IssueTag> get_IssueTags(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ListSequence.fromListWithValues(new ArrayList<IssueTag>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTags(issue)).select(new ISelector<Entity, IssueTag>() {
            @Override
            public IssueTag select(Entity it) {
                return new IssueTag(it);
            }
        }));
    }

    /**
     * Get the description of the issue stripped from the markup.
     *
     * @param issue ID of the specified issue.
     * @return the description of the issue represented as a plain text.
     * @response.representation.200.qname String
     * @response.representation.200.doc a plain text description of the issue
     * @response.representation.200.mediaType application/xml, application/json
     * @response.representation.404.qname ResponseError
     * @response.representation.404.doc If the issue does not exist.
     * @response.representation.404.mediaType application/xml, application/json
     */
    @GET
    @javax.ws.rs.Path("/{issue}/descriptionWithRemovedMarkup")
    public String get_IssueDescriptionWithRemovedMarkup(@Transformer("issueById") @javax.ws.rs.PathParam("issue") Entity issue) {
        IsLoggedInSecurityConstraint.check();
        IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
        return ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().markdown((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)).removeMarkup(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
    }

    private int getUniqueAttachmentIndex(Entity issue, final String desiredName) {
        int attachmentIndex = 1;
        if (desiredName != null && desiredName.length() > 0) {
            Iterable<String> existingAttachmentNames = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
                @Override
                public String select(Entity it) {
                    return FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
                }
            });
            for (String fileName : existingAttachmentNames) {
                if (fileName.startsWith(desiredName)) {
                    String fileNameTail = StringUtils.substring(fileName, desiredName.length());
                    int fileNumericTail = fileNameTail == null || fileNameTail.length() == 0 ? 0 : NumberUtils.toInt(fileNameTail, -1);
                    if (fileNumericTail >= attachmentIndex) {
                        attachmentIndex = fileNumericTail + 1;
                    }
                }
            }
        }
        return attachmentIndex;
    }

    private IssueList getIssuesForSearch(String filter, Integer after, Integer max, Long updatedAfter, Set<String> with, boolean useImplicitSort, boolean wikifyDescription) {
        final Iterable<Entity> result = RestUtil.getFilteredIssues(null, filter, after, max, updatedAfter, useImplicitSort);
        return new IssueList(result, wikifyDescription, getShouldInclude(with));
    }

    // Field names are matched case-insensitively; an empty set includes every field.
    private _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> getShouldInclude(Set<String> with) {
        final Wrappers._T<Set<String>> withRef = new Wrappers._T<Set<String>>(with);

        _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldIncludeField = null;
        if (SetSequence.fromSet(withRef.value).isNotEmpty()) {
            withRef.value = SetSequence.fromSetWithValues(new HashSet<String>(), SetSequence.fromSet(withRef.value).select(new ISelector<String, String>() {
                @Override
                public String select(String it) {
                    return it.toLowerCase();
                }
            }));
            shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
                @Override
                public Boolean invoke(String name) {
                    return SetSequence.fromSet(withRef.value).contains(name.toLowerCase());
                }
            };
        } else {
            shouldIncludeField = new _FunctionTypes._return_P1_E0<Boolean, String>() {
                @Override
                public Boolean invoke(String fieldName) {
                    return true;
                }
            };
        }
        return shouldIncludeField;
    }

    private static boolean isEqualNullSafe(Object first, Object second) {
        return (first != null ? first.equals(second) : first == second);
    }


}
