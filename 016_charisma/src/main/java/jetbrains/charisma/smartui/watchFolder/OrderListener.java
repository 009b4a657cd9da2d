package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import webr.framework.controller.BaseApplication;

/**
 * Listens to the manual order of issues of a folder ("customOrder"): tells, with the window that
 * changed it, when the order was changed and when it was removed.
 */
public class OrderListener extends EntityAdapter<Entity> {
  private static final String CUSTOM_ORDER = "customOrder";

  private final _FunctionTypes._void_P1_E0<String> orderChanged;
  private final _FunctionTypes._void_P1_E0<String> orderRemoved;

  public OrderListener(_FunctionTypes._void_P1_E0<String> orderChanged, _FunctionTypes._void_P1_E0<String> orderRemoved) {
    this.orderChanged = orderChanged;
    this.orderRemoved = orderRemoved;
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    if (!EntityOperations.hasChanges(current, CUSTOM_ORDER)) {
      return;
    }
    String windowId = BaseApplication.getCurrentWindowId();
    if (PrimitiveAssociationSemantics.getBlob(current, CUSTOM_ORDER) == null) {
      orderRemoved.invoke(windowId);
    } else {
      orderChanged.invoke(windowId);
    }
  }
}
