/*
 * Applies one group of build-mapping actions to a finished CI build, stored as an "ActionGroup"
 * entity linked to a build processor. apply decides from three boolean flags which steps run:
 * registering the build in the builds bundle, finding issues through a search query with time
 * placeholders filled in, and handling issue ids the build reports as related. Each chosen issue
 * goes through processIssue, which sets the build field and then runs the mapping command as the
 * configured CI user, inside an event marker. One build entity is threaded through the steps so it
 * is created at most once, and lazily, when issues need it.
 */
package jetbrains.charisma.teamcity.action;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.ui.BadMappingCommand_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

public class ActionGroupImpl extends BasePersistentClassImpl {
  /**
   * Entity type name shared by run and the static constructor, so the instance stored and the
   * instance looked up use the same key.
   */
  private static String __ENTITY_TYPE__ = "ActionGroup";
  private static final String NOTIFICATION_SUBJECT = "";

  public ActionGroupImpl() {
    super();
  }
  /**
   * Stores this object via DnqUtils.setPersistentClassInstance under "ActionGroup"; the static
   * constructor fetches the instance for that same name through getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  /**
   * Creates the entity and links it to its owning build processor; every later method reads the
   * processor's server, project, log and flags through this "buildProcessor" link.
   */
  protected Entity _constructor(Entity buildProcessor, String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(_this, "buildProcessor", buildProcessor);
    return _this;
  }
  /**
   * Runs before each flush and trims surrounding whitespace from the stored command and query; a
   * null value stays null.
   */
  public void executeBeforeFlushTrigger(Entity _this) {
    super.executeBeforeFlushTrigger(_this);
    PrimitiveAssociationSemantics.set(_this, "command", trim_1g9ubo_a2a1a2(((String)PrimitiveAssociationSemantics.get(_this, "command", String.class, null))), String.class);
    PrimitiveAssociationSemantics.set(_this, "query", trim_1g9ubo_a2a2a2(((String)PrimitiveAssociationSemantics.get(_this, "query", String.class, null))), String.class);
  }
  /**
   * Steps run in a fixed order and hand on the same build entity: a build made by the addEachBuild
   * step is reused by the query step, and whatever that step returns (possibly still null) is
   * passed to the related-issues step.
   */
  public void apply(CommonBuildDTO build, Entity _this) {
    Entity youTrackBuild = null;
    if (((Boolean)PrimitiveAssociationSemantics.get(_this, "addEachBuild", Boolean.class, null))) {
      youTrackBuild = findOrCreateBuild(build, _this);
    }
    if (((Boolean)PrimitiveAssociationSemantics.get(_this, "processMatchingIssues", Boolean.class, null))) {
      youTrackBuild = processIssuesMatchingQuery(build, youTrackBuild, _this);
    }
    if (((Boolean)PrimitiveAssociationSemantics.get(_this, "processRelatedIssues", Boolean.class, null))) {
      processRelatedIssues(build, youTrackBuild, _this);
    }
  }
  /**
   * Returns null when no build field is configured; callers carry that null on, and
   * addOrReplaceBuild returns early for the same reason.
   */
  @Nullable
  private Entity findOrCreateBuild(final CommonBuildDTO buildDto, Entity _this) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "buildField"), null)) {
      return null;
    }
    final Entity bundle = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildField"), "bundle"), "BuildsBundle");
    String buildName = Constraints.unforbidPath(buildDto.number);
    // The element is found or created by name in the build field's bundle, so a build number seen
    // twice maps to one element whose date and CI attributes are overwritten by the latest call.
    Entity build = ((BuildsBundleImpl)(Object)DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).findOrCreateElement(buildName, bundle);
    PrimitiveAssociationSemantics.set(build, "assembleDate", buildDto.start);
    TeamcityBuild tb = TeamcityBuild.get(build);
    tb.setServer(DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildProcessor"), "server"), "BuildServer"));
    // The numeric build id is stored as a string by concatenation with an empty string.
    tb.setBuildId(buildDto.id + "");
    tb.setBuildTypeId(buildDto.type.id);
    tb.setBuildTypeName(buildDto.type.name);
    tb.setBranch(buildDto.branch);
    return build;
  }
  private Entity processIssuesMatchingQuery(final CommonBuildDTO buildDto, Entity youTrackBuild, final Entity _this) {
    // Held in a wrapper so the anonymous visitor below can see the build that is created lazily
    // inside this method.
    final Wrappers._T<Entity> _youTrackBuild = new Wrappers._T<Entity>(youTrackBuild);
    // The stored last-assembled time is shifted forward by 1000 milliseconds before it fills
    // ${prev.build.time}; a stored value T gives T + 1000.
    String query = transformQuery(((Long)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "buildProcessor"), "teamcityLastBuildAssembled", null)) + 1000L, buildDto, _this);
    ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).setProgressMessage(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_resolved_issues_for_build_{0}", new Object[]{buildDto.number}), AssociationSemantics.getToOne(_this, "buildProcessor"));
    // A blank template makes transformQuery return an empty string, so nothing is searched and the
    // incoming build, possibly null, is returned as is.
    if (isEmpty_1g9ubo_a0d0f((query == null ? null : query.trim()))) {
      return _youTrackBuild.value;
    }
    Iterable<Entity> issues;
    try {
      ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((Entity)ServiceLocator.getBean("teamcityUser")));
      issues = ((RequestBuilderFactory)ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(query, AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildProcessor"), "project")).secure().issues();
    } finally {
      ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    if (!(QueryOperations.isEmpty(issues))) {
      ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).logInfo("Processing issues matching query '" + query + "': " + IterableUtils.join(Sequence.fromIterable(((Iterable<Entity>)issues)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((IssueImpl)(Object)DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it);
        }
      }), " "), AssociationSemantics.getToOne(_this, "buildProcessor"));
      // A build is only created once at least one issue matches, so a query with no hits leaves no
      // new build behind.
      if (EntityOperations.equals(_youTrackBuild.value, null)) {
        _youTrackBuild.value = findOrCreateBuild(buildDto, _this);
      }
      // Each issue is processed after a session flush, so changes made for the previous issue are
      // written before the next one is handled.
      Sequence.fromIterable(((Iterable<Entity>)issues)).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(Entity issue) {
          DnqUtils.getCurrentTransientSession().flush();
          processIssue(issue, _youTrackBuild.value, buildDto, _this);
        }
      });
    }
    return _youTrackBuild.value;
  }
  private String transformQuery(Long prevBuildDate, CommonBuildDTO buildDto, Entity _this) {
    String query = (String)PrimitiveAssociationSemantics.get(_this, "query", String.class, null);
    // A blank template gives an empty string, which the caller treats as "no query".
    if (isEmpty_1g9ubo_a0b0g((query == null ? null : query.trim()))) {
      return "";
    }
    // Both times are converted to the application's default time zone before formatting.
    DateTimeZone timeZone = DateTimeZone.forID(((ApplicationMetaDataImpl)(Object)DnqUtils.getPersistentClassInstance(((Entity)ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity)ServiceLocator.getBean("applicationMetaData"))));
    // String.replace swaps every occurrence of each placeholder; both times use the
    // "parsableTimeFormat" formatter and the localizer's locale.
    return query.replace("${build.time}", DateTimeOperations.print(DateTimeOperations.convert(buildDto.start, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())).replace("${prev.build.time}", DateTimeOperations.print(DateTimeOperations.convert(prevBuildDate, timeZone), DateFormats.INSTANCE.getFormatter("parsableTimeFormat"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()));
  }
  private void processRelatedIssues(final CommonBuildDTO buildDto, Entity youTrackBuild, final Entity _this) {
    ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).setProgressMessage(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TeamcityBuildConfMapping.Process_teamcity_related_issues_for_build_{0}", new Object[]{buildDto.number}), AssociationSemantics.getToOne(_this, "buildProcessor"));
    // The progress message is set before this check, so it is shown even when the build lists no
    // related issues.
    if (SetSequence.fromSet(buildDto.relatedIssues).isEmpty()) {
      return;
    }
    // Reuses the build from the earlier steps when there is one, otherwise finds or creates it;
    // the result is still null when no build field is set.
    final Entity build = (EntityOperations.equals(youTrackBuild, null) ? findOrCreateBuild(buildDto, _this) : youTrackBuild);
    ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).logInfo("Processing related issues :" + IterableUtils.join(SetSequence.fromSet(buildDto.relatedIssues), " "), AssociationSemantics.getToOne(_this, "buildProcessor"));
    SetSequence.fromSet(buildDto.relatedIssues).visitAll(new IVisitor<String>() {
      public void visit(String relatedIssueId) {
        Entity issue = IssueImpl.fromId(relatedIssueId);
        // Ids that resolve to no issue, or to an issue in another project than the processor's,
        // are skipped without logging.
        if (!(EntityOperations.equals(issue, null)) && EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildProcessor"), "project"))) {
          DnqUtils.getCurrentTransientSession().flush();
          // Only resolved issues are processed; unresolved related issues are left untouched.
          if (((IssueImpl)(Object)DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
            processIssue(issue, build, buildDto, _this);
          }
        }
      }
    });
  }
  /**
   * Writes the build into the issue's build field; with no build field configured it does nothing.
   */
  private void addOrReplaceBuild(Entity issue, final Entity build, Entity _this) {
    Entity buildField = AssociationSemantics.getToOne(_this, "buildField");
    if (EntityOperations.equals(buildField, null)) {
      return;
    }
    Entity prototype = AssociationSemantics.getToOne(buildField, "prototype");
    // The field type is compared by identity with the multi-build type bean to pick between the
    // multi-value and single-value branches.
    if (((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(buildField, "prototype")) == ((CustomFieldType)ServiceLocator.getBean("multiBuildFieldType"))) {
      Iterable<Entity> builds = Sequence.fromIterable(((Iterable<?>)((CustomFieldType)ServiceLocator.getBean("multiBuildFieldType")).getValues(issue, prototype))).select(new ISelector<Object, Entity>() {
        public Entity select(Object it) {
          return DnqUtils.cast(it, "Build");
        }
      });
      // Builds are matched by build type id, not by the build itself.
      final String buildTypeId = TeamcityBuild.get(build).getBuildTypeId();
      // If the issue already holds a build of the same type, the field is left unchanged: with
      // existing types "A" and "B", a new build of type "B" is ignored, while one of type "C" is
      // appended, giving three builds.
      if (!(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>)builds)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return equalsNullSafe(TeamcityBuild.get(it).getBuildTypeId(), buildTypeId);
        }
      })))) {
        return;
      }
      ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, Sequence.fromIterable(QueryOperations.concat(builds, QueryOperations.singleton(build))).toListSequence(), prototype);
    } else if (((AbstractCustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getValue(issue, prototype) == null) {
      ((CustomFieldPrototypeImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(buildField, "prototype"), "CustomFieldPrototype")).setValue(issue, build, AssociationSemantics.getToOne(buildField, "prototype"));
    }
  }
  /**
   * Sets the build field and applies the mapping command for one issue; any exception reverts the
   * session's pending changes and is logged on the processor instead of stopping the loop in the
   * caller.
   */
  private void processIssue(Entity issue, Entity youtrackBuild, CommonBuildDTO buildDto, Entity _this) {
    // Taxidermy mode selects a different event marker and, below, skips the command while still
    // setting the build field.
    EventMarker marker = (((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "buildProcessor"), "buildTaxidermy", Boolean.class, null)) ? (EventMarker)ServiceLocator.getBean("teamcityTaxidermyEventMarker") : (EventMarker)ServiceLocator.getBean("teamcityChangeEventMarker"));
    try {
      try {
        ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((Entity)ServiceLocator.getBean("teamcityUser")));
        // The marker is added before any change and removed in the outer finally on every path,
        // including failures.
        marker.add();
        ((ActionGroupImpl)DnqUtils.getPersistentClassInstance(_this, "ActionGroup")).addOrReplaceBuild(issue, youtrackBuild, _this);
        if (((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "buildProcessor"), "buildTaxidermy", Boolean.class, null))) {
          ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).logInfo("Skipping mapping command application because running in taxidermy mode", AssociationSemantics.getToOne(_this, "buildProcessor"));
        } else {
          String cmd = (String)PrimitiveAssociationSemantics.get(_this, "command", String.class, null);
          if (isNotEmpty_1g9ubo_a0b0a2a1a0a0a1a9((cmd == null ? null : cmd.trim()))) {
            // Every ${build} in the command is replaced by the build number, so a command
            // containing "${build}" for build "123" is run with "123" in its place.
            String command = cmd.replace("${build}", buildDto.number);
            ICommandList commandList = ((CommandService)ServiceLocator.getBean("commandService")).parse(command, issue);
            commandList.execute(false);
            // On command errors the project leader gets two renderings of the same notice: an HTML
            // one and a Jabber one with the flag set and a "<br/>" prefix; the flag for the
            // default branch is true when this group is the processor's defaultBranchActions.
            if (commandList.hasErrors()) {
              VcsChangeImpl.notifyUser(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"), new BadMappingCommand_HtmlTemplateComponent(new HashMap()).append$Issue(issue).append$Mapping(AssociationSemantics.getToOne(_this, "buildProcessor")).append$IsForJabber(false).append$Command(cmd).append$DefaultBranch(EntityOperations.equals(_this, AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildProcessor"), "defaultBranchActions"))).asString(), "<br/>" + new BadMappingCommand_HtmlTemplateComponent(new HashMap()).append$Issue(issue).append$Mapping(AssociationSemantics.getToOne(_this, "buildProcessor")).append$IsForJabber(true).append$Command(cmd).append$DefaultBranch(EntityOperations.equals(_this, AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "buildProcessor"), "defaultBranchActions"))).asString());
            }
          }
        }
        // Flushing inside the try means a failure while writing is also caught and reverted below.
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      // Runs after the inner finally has already unset the temporary principal, and discards this
      // issue's pending changes only.
      DnqUtils.getCurrentTransientSession().revert();
      ((ChangesProcessorImpl)(Object)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "buildProcessor"), "ChangesProcessor")).logException(e, "Failed to set Fixed in Build field or apply command from mapping", false, false, AssociationSemantics.getToOne(_this, "buildProcessor"));
    } finally {
      marker.remove();
    }
  }

  /**
   * Static factory: fetches the instance stored under "ActionGroup" and builds a new entity bound
   * to the given build processor.
   */
  public static Entity constructor(Entity buildProcessor) {
    return ((ActionGroupImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(buildProcessor, __ENTITY_TYPE__);
  }

  /**
   * Null-tolerant trim used for the command in the flush trigger.
   */
  public static String trim_1g9ubo_a2a1a2(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * Same null-tolerant trim, used for the query.
   */
  public static String trim_1g9ubo_a2a2a2(String str) {
    return (str == null ? null : str.trim());
  }

  /**
   * True for null or zero length; callers trim first, so an all-space query counts as empty.
   */
  public static boolean isEmpty_1g9ubo_a0d0f(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same emptiness test, used by transformQuery on the trimmed template.
   */
  public static boolean isEmpty_1g9ubo_a0b0g(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null equals only null; otherwise equals decides, so two builds with no build type id match
   * each other.
   */
  private static boolean equalsNullSafe(Object l, Object r) {
    return l != null ? l.equals(r) : l == r;
  }

  /**
   * True only for a non-null string of length above zero; applied to the trimmed command, so an
   * all-space command is not run.
   */
  public static boolean isNotEmpty_1g9ubo_a0b0a2a1a0a0a1a9(String str) {
    return str != null && str.length() > 0;
  }

}
