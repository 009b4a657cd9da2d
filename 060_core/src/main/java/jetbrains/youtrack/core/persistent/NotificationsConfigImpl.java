/*
 * Persistent behaviour for the "NotificationsConfig" entity: run registers this object under the
 * type name, and the static constructor retrieves it to create the entity. isPropertyRequired ties
 * the Jabber fields to the enableJabber flag and the SMTP fields to the enableSmtp flag. The
 * public constants supply default sender, server and port values.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationsConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "NotificationsConfig";
  public static final String DEFAULT_FROM_PERSONAL = "Server";
  public static final String DEFAULT_JABBER_SERVER = "talk.google.com";
  /**
   * 25 is the standard SMTP port and 5222 the standard XMPP client port.
   */
  public static final int DEFAULT_SMTP_PORT = 25;
  public static final int DEFAULT_JABBER_PORT = 5222;
  
  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  
  protected Entity _constructor(final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }
  /**
   * A property is required only when its protocol is enabled: with enableSmtp false, "smtpHost"
   * returns false. Names outside the seven listed also return false, and a null propertyName
   * throws NullPointerException at the first equals call.
   */
  public boolean isPropertyRequired(final String propertyName, final Entity entity) {
    if (propertyName.equals("jabberLogin")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableJabber", Boolean.class, null);
    }
    if (propertyName.equals("jabberPassword")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableJabber", Boolean.class, null);
    }
    if (propertyName.equals("jabberPort")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableJabber", Boolean.class, null);
    }
    if (propertyName.equals("jabberServer")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableJabber", Boolean.class, null);
    }
    
    if (propertyName.equals("smtpFrom")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableSmtp", Boolean.class, null);
    }
    
    if (propertyName.equals("smtpHost")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableSmtp", Boolean.class, null);
    }
    if (propertyName.equals("smtpPort")) {
      return PrimitiveAssociationSemantics.<Boolean>get(entity, "enableSmtp", Boolean.class, null);
    }
    return false;
  }
  
  /**
   * Depends on run having registered the instance for "NotificationsConfig".
   */
  public static Entity constructor() {
    return ((NotificationsConfigImpl)DnqUtils.getPersistentClassInstance(((Entity)null), __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
