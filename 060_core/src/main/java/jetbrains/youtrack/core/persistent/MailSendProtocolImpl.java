/*
 * Declares the persistent enumeration "MailSendProtocol" with three constants: SMTP, SMTPS and
 * SMTP_TLS. They are grouped in __CONTAINER__, which run registers together with the class
 * instance. Each constant's update writes its name, value and id through updateConstructor, but
 * only into a newly created entity. fromString resolves a stored protocol entity by comparing the
 * id property.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailSendProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";
  private static final String __CLASS_SIMPLE_NAME__ = "MailSendProtocol";
  public static final String SMTP_PROTOCOL = "smtp";
  /**
   * Lists all three constants and references no other enumerations; no static variables need
   * initialising.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        MailSendProtocolImpl.SMTP,
        MailSendProtocolImpl.SMTPS,
        MailSendProtocolImpl.SMTP_TLS
      };
    }
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
    public void initStaticVariables() {
    }
  };
  public static final EnumConst SMTP = new EnumConst("SMTP", "MailSendProtocol", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("SMTP", "smtp", "smtp", entity);
    }
  };
  public static final EnumConst SMTPS = new EnumConst("SMTPS", "MailSendProtocol", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("SMTP+SSL", "smtps", "smtps", entity);
    }
  };
  /**
   * Shares the value "smtp" with SMTP and differs only in id "smtp_tls", so value alone cannot
   * tell the two apart; fromString therefore matches on id.
   */
  public static final EnumConst SMTP_TLS = new EnumConst("SMTP_TLS", "MailSendProtocol", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("SMTP+TLS", "smtp", "smtp_tls", entity);
    }
  };
  
  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }
  
  /**
   * The superclass result is discarded; the displayed name is the stored "__ENUM_CONST_NAME__"
   * property.
   */
  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.<String>get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }
  /**
   * The isNew guard leaves existing entities untouched, so any name, value or id already stored
   * survives later update calls.
   */
  private static void updateConstructor(final String name, final String value, final String id, final Entity entity) {
    if (EntityOperations.isNew(entity)) {
      PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
      PrimitiveAssociationSemantics.set(entity, "value", value, String.class);
      PrimitiveAssociationSemantics.set(entity, "id", id, String.class);
    }
  }
  
  /**
   * Scans every MailSendProtocol entity and returns the first whose id equals value ignoring case,
   * so "SMTPS" finds the "smtps" entity. An entity without an id is compared as "smtp". A null
   * value matches nothing, because equalsIgnoreCase returns false for null.
   */
  public static Entity fromString(final String value) {
    return QueryOperations.<Entity>getFirst(Sequence.fromIterable(((Iterable<Entity>)QueryOperations.queryGetAll(__CLASS_SIMPLE_NAME__))).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "id", String.class, SMTP_PROTOCOL).equalsIgnoreCase(value);
      }
    }));
  }
}
