/*
 * Turns a string from a REST request into an entity of any type through the `typeConvertManager`
 * bean, and the reader is registered as "entityById". If no entity is found, it raises a not-found
 * REST error. The message comes from the `localizer` bean under the key
 * "entityById.Entity_with_id", with the source string as its argument. There is no transaction
 * wrapper or type cast here, unlike the comment reader.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class EntityByIdRestStringReader extends TransformerStringReader<Entity> {
  public EntityByIdRestStringReader() {
    super("entityById");
  }

  @Override
  public Entity fromString(String source) {
    Entity result = ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()));
    if (EntityOperations.equals(result, null)) {
      throw new RESTNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("entityById.Entity_with_id", new Object[]{source}));
    }
    return result;
  }
}
