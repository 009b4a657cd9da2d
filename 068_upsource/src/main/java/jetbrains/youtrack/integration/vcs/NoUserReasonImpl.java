package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Why a change from a version control or build server has no user of this tracker: the hints
 * shown with the change explain it, and commands in the change are not applied for such changes.
 */
public class NoUserReasonImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "NoUserReason";
  /**
   * getAll lists every constant; add new constants here too or they are not part of the enum.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        NoUserReasonImpl.LEGACY_CHANGE,
        NoUserReasonImpl.HUB_NULL_USER,
        NoUserReasonImpl.HUB_ERROR_FORCE_SYNC,
        NoUserReasonImpl.UPSOURCE_NO_USER,
        NoUserReasonImpl.TEAMCITY_NO_USER_INFO_PROVIDED,
        NoUserReasonImpl.TEAMCITY_NO_USER,
        NoUserReasonImpl.TEAMCITY_NO_EMAIL_FOR_THAT_USER,
        NoUserReasonImpl.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL,
        NoUserReasonImpl.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL,
        NoUserReasonImpl.TEAMCITY_ERROR_RETRIEVING_USER
      };
    }
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
    public void initStaticVariables() {
    }
  };
  /** A change stored before the reasons were recorded. */
  public static final EnumConst LEGACY_CHANGE = new Reason("LEGACY_CHANGE", "The change was stored before its author was recorded");
  /** The user service knows no user with the author's id. */
  public static final EnumConst HUB_NULL_USER = new Reason("HUB_NULL_USER", "No user with the author's id was found in the user service");
  /** The user service could not be asked for the author. */
  public static final EnumConst HUB_ERROR_FORCE_SYNC = new Reason("HUB_ERROR_FORCE_SYNC", "The author could not be looked up in the user service");
  /** The code review server sent an author id that it does not link to a user. */
  public static final EnumConst UPSOURCE_NO_USER = new Reason("UPSOURCE_NO_USER", "The code review server knows no user for the author");
  public static final EnumConst TEAMCITY_NO_USER_INFO_PROVIDED = new Reason("TEAMCITY_NO_USER_INFO_PROVIDED", "The build server sent no user for the change");
  public static final EnumConst TEAMCITY_NO_USER = new Reason("TEAMCITY_NO_USER", "The build server knows no user with the change's user name");
  public static final EnumConst TEAMCITY_NO_EMAIL_FOR_THAT_USER = new Reason("TEAMCITY_NO_EMAIL_FOR_THAT_USER", "The build server user has no email address");
  public static final EnumConst TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL = new Reason("TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL", "No user has the email address of the build server user");
  public static final EnumConst TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL = new Reason("TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL", "Several users have the email address of the build server user");
  public static final EnumConst TEAMCITY_ERROR_RETRIEVING_USER = new Reason("TEAMCITY_ERROR_RETRIEVING_USER", "The user could not be read from the build server");

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getDisplayName(Entity entity) {
    return PrimitiveAssociationSemantics.<String>get(entity, "description", String.class, null);
  }

  /**
   * Writes the description only on a new entity.
   */
  private static final class Reason extends EnumConst {
    private final String description;

    Reason(String name, String description) {
      super(name, "NoUserReason", __CONTAINER__);
      this.description = description;
    }

    public void update(Entity entity) {
      if (EntityOperations.isNew(entity)) {
        PrimitiveAssociationSemantics.set(entity, "description", description, String.class);
      }
    }
  }
}
