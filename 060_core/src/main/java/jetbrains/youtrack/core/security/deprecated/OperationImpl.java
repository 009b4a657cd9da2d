/*
 * Defines the persistent Operation enumeration: eighteen named constants, each tied to a stored
 * entity whose ordinal property is filled in when that entity is first created. The shared
 * container lists the constants for the persistence layer. run registers both this class instance
 * and that container under the Operation type. The remaining methods read the stored ordinal and
 * constant name back, and classify an operation as an edit or not.
 */
package jetbrains.youtrack.core.security.deprecated;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OperationImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Operation";
  /**
   * Lists the constants in ordinal order, so a constant's index in getAll equals the number it
   * passes to updateConstructor; for example CREATE sits at index 4 and stores ordinal 4. The
   * container is declared ahead of the constants because each constant's initializer passes it in.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ADMIN, READ, READ_NOT_OWN, PRIVATE_READ, CREATE, UPDATE, UPDATE_NOT_OWN, PRIVATE_UPDATE, SHARE, LINK, DELETE, DELETE_NOT_OWN, UPDATE_ATTACHMENT, DELETE_ATTACHMENT, VIEW_WATCHERS, UPDATE_WATCHES, VIEW_VOTERS, READ_HIDDEN};
    }
    // No other enum containers are referenced, so an empty array is returned.
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }
    public void initStaticVariables() {
    }
  };

  /**
   * Each constant's update hook hands its fixed ordinal to updateConstructor. ADMIN stores 0, and
   * the numbers rise by one down the list to READ_HIDDEN at 17.
   */
  public static final EnumConst ADMIN = new EnumConst("ADMIN", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(0, __e__);
    }
  };
  public static final EnumConst READ = new EnumConst("READ", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(1, __e__);
    }
  };
  public static final EnumConst READ_NOT_OWN = new EnumConst("READ_NOT_OWN", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(2, __e__);
    }
  };
  public static final EnumConst PRIVATE_READ = new EnumConst("PRIVATE_READ", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(3, __e__);
    }
  };
  public static final EnumConst CREATE = new EnumConst("CREATE", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(4, __e__);
    }
  };
  public static final EnumConst UPDATE = new EnumConst("UPDATE", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(5, __e__);
    }
  };
  public static final EnumConst UPDATE_NOT_OWN = new EnumConst("UPDATE_NOT_OWN", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(6, __e__);
    }
  };
  public static final EnumConst PRIVATE_UPDATE = new EnumConst("PRIVATE_UPDATE", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(7, __e__);
    }
  };
  public static final EnumConst SHARE = new EnumConst("SHARE", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(8, __e__);
    }
  };
  public static final EnumConst LINK = new EnumConst("LINK", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(9, __e__);
    }
  };
  public static final EnumConst DELETE = new EnumConst("DELETE", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(10, __e__);
    }
  };
  public static final EnumConst DELETE_NOT_OWN = new EnumConst("DELETE_NOT_OWN", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(11, __e__);
    }
  };
  public static final EnumConst UPDATE_ATTACHMENT = new EnumConst("UPDATE_ATTACHMENT", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(12, __e__);
    }
  };
  public static final EnumConst DELETE_ATTACHMENT = new EnumConst("DELETE_ATTACHMENT", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(13, __e__);
    }
  };
  public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(14, __e__);
    }
  };
  public static final EnumConst UPDATE_WATCHES = new EnumConst("UPDATE_WATCHES", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(15, __e__);
    }
  };
  public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(16, __e__);
    }
  };
  public static final EnumConst READ_HIDDEN = new EnumConst("READ_HIDDEN", "Operation", __CONTAINER__) {
    public final void update(Entity __e__) {
      updateConstructor(17, __e__);
    }
  };
  
  private final static String __CLASS_SIMPLE_NAME__ = "Operation";
  /**
   * Registers this instance and the constant container under the Operation entity type, so code
   * that resolves that type through DnqUtils finds them.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }
  

  
  /**
   * True only for the CREATE, DELETE and UPDATE constants; variants such as UPDATE_NOT_OWN,
   * DELETE_NOT_OWN and PRIVATE_UPDATE do not count as edits. Each check compares the argument with
   * the entity returned by that constant's get, using EntityOperations.equals.
   */
  public boolean isEditOperation(Entity operation) {

    return (
      EntityOperations.equals(operation, CREATE.get()) || 
      EntityOperations.equals(operation, DELETE.get()) || 
      EntityOperations.equals(operation, UPDATE.get())
    );
    
  }
  
      
  /**
   * Reads the stored ordinal property and unboxes it to int, so the entity must already have its
   * ordinal set by updateConstructor.
   */
  public int getOrdinal(Entity e) {
    return (Integer)PrimitiveAssociationSemantics.get(e, "ordinal", Integer.class, null);
  }
  
  /**
   * The returned name comes from the __ENUM_CONST_NAME__ property, for example READ_HIDDEN; the
   * superclass call's result is not used.
   */
  public String getDisplayName(Entity e) {
    super.getDisplayName(e);
    
    return (String)PrimitiveAssociationSemantics.get(e, "__ENUM_CONST_NAME__", String.class, null);
  }
  
  /**
   * Writes the ordinal only while the entity is new, so running update again on an already stored
   * entity leaves its ordinal unchanged.
   */
  private static void updateConstructor( int ordinal, Entity __result__) {
    if (EntityOperations.isNew(__result__))
    {
      PrimitiveAssociationSemantics.set(__result__, "ordinal", ordinal, Integer.class);
      
      
      
      
    }
    
    
  }
  
}
