/*
 * Turns a REST path value into an "IssueAttachment" entity, or throws a not-found error.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttachmentByIdRestStringReader extends TransformerStringReader<Entity> {

  public AttachmentByIdRestStringReader() {
    // The name "attachmentById" is handed to the base reader.
    super("attachmentById");
  }

  public Entity fromString(final String source) {
    // The lookup and the type check both run inside one transaction through _Txn.eval.
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // Resolution goes through the shared typeConvertManager bean, converting the string to the
        // generic Entity type.
        Entity entity = (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName());
        // Any resolved entity of another type is refused with a not-found error, so an id of a
        // non-attachment never leaks through.
        if (!(DnqUtils._instanceOf(entity, "IssueAttachment"))) {
          throw new RESTNotFoundException("Attachment not found.");
        }
        Entity attachment = DnqUtils.cast(entity, "IssueAttachment");
        return attachment;
      }
    });
  }

}
