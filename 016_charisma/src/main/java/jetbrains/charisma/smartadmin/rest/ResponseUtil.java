package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Checks of request values and the responses of the admin REST API: 400 for a missing value,
 * 404 for an unknown item, 409 for an item that already exists, 201 with its location for a
 * created one, 200 for an update or deletion.
 */
public class ResponseUtil {
  private ResponseUtil() {
  }

  /**
   * Fails with 400 when the parameter has no value.
   */
  public static void isRequired(String parameterName, Object value) {
    isRequired(parameterName, value, "Parameter [" + parameterName + "] is required.");
  }

  /**
   * Fails with 400 and the message when the parameter has no value (null, an empty string, or a
   * missing entity).
   */
  public static void isRequired(String parameterName, Object value, String message) {
    boolean missing = value == null || (value instanceof String && ((String) value).length() == 0) || (value instanceof Entity && EntityOperations.equals((Entity) value, null));
    if (missing) {
      throw new BadRequestException(message);
    }
  }

  /**
   * With shouldExist, fails with 404 when the item is missing; without it, fails with 409 when
   * the item is there.
   */
  public static void assertExist(String what, Object item, String name, boolean shouldExist) {
    boolean exists = item instanceof Entity ? !EntityOperations.equals((Entity) item, null) : item != null;
    if (shouldExist && !exists) {
      throw new RESTNotFoundException(what + " [" + name + "] not found.");
    }
    if (!shouldExist && exists) {
      throw new RESTAlreadyExistsException(what, name);
    }
  }

  /**
   * 201 Created, with the location of the new item.
   */
  public static Response created(UrlUtil.Url location) {
    return Response.created(location.toURI()).build();
  }

  /**
   * 200 OK; when the update renamed the item, the response carries its new location.
   */
  public static Response updated(UrlUtil.Url location, String oldName, String newName) {
    if (oldName != null && !oldName.equals(newName)) {
      return Response.ok().location(location.toURI()).build();
    }
    return Response.ok().build();
  }

  /**
   * Removes the item; 200 OK.
   */
  public static Response deleted(Entity item) {
    return deleted(item, false);
  }

  /**
   * Removes the item; with flush, the removal is saved at once, so a failing constraint answers
   * this request instead of ending the transaction later.
   */
  public static Response deleted(Entity item, boolean flush) {
    EntityOperations.remove(item);
    if (flush) {
      DnqUtils.getCurrentTransientSession().flush();
    }
    return Response.ok().build();
  }

  /**
   * Marks the issue deleted (issues are removed later, by the clean-up); 200 OK.
   */
  public static Response markDeleted(Entity issue) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).delete(issue);
    return Response.ok().build();
  }
}
