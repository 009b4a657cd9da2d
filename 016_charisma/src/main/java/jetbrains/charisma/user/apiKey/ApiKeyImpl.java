/*
 * Persists API keys as "ApiKey" entities linked to an owning user, generates new 48-character
 * lowercase hex keys, and finds keys by value. Creation goes through the instance that run()
 * registers with DnqUtils, so run() has to have been called before create or constructor is used.
 * A generated key is 16 hex digits of the current time followed by 32 hex digits of random bytes.
 */
package jetbrains.charisma.user.apiKey;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.security.SecureRandom;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiKeyImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ApiKey";
  /**
   * One shared SecureRandom supplies the 16 random bytes of every generated key.
   */
  private static final SecureRandom API_KEY_RANDOM_GENERATOR = new SecureRandom();
  private static final char[] DIGITS = new char[]{
          '0', '1', '2', '3', '4', '5',
          '6', '7', '8', '9', 'a', 'b',
          'c', 'd', 'e', 'f'
  }; // lower case

  protected static Log log = LogFactory.getLog(ApiKeyImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String key, Entity owner, String __ENTITY_TYPE__) {
    Entity entity = super._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "key", key, String.class);
    // Links both sides: the new entity joins the owner's "apiKeys" and its "owner" points back to
    // the owner.
    UndirectedAssociationSemantics.setManyToOne(owner, "apiKeys", "owner", entity);
    return entity;
  }

  static Entity constructor(String key, Entity owner) {
    // Fetches the instance that run() registered under "ApiKey" and delegates entity creation to
    // it.
    return ((ApiKeyImpl) DnqUtils.getPersistentClassInstance((Entity) null, __ENTITY_TYPE__))._constructor(key, owner, __ENTITY_TYPE__);
  }

  @NotNull
  public static Entity create(@NotNull Entity user) {
    final byte raw[] = new byte[16];
    API_KEY_RANDOM_GENERATOR.nextBytes(raw);

    // current milliseconds as hex digits, lowest digit first
    long value = System.currentTimeMillis();
    // 16 timestamp digits plus 32 digits from 16 random bytes make exactly 48 characters.
    StringBuilder sb = new StringBuilder(48); // 3 * 16
    int l = 0;
    // The do-while writes at least one digit even for 0; for example 0x1A3 appends "3", "a", "1".
    // A long has at most 16 hex digits, so the padding below fills the rest up to exactly 16.
    do {
      sb.append(DIGITS[(int) (value & 0x0f)]);
      l++;
      value >>>= 4;
    } while (value != 0);

    // pad with '0' to make 16 digits
    while (l < 16) {
      l++;
      // append(int) writes the character '0'.
      sb.append(0);
    }

    for (int i = 0; i < raw.length; i++) {
      byte b = raw[i];
      // Masking before the shift drops sign extension, so a negative byte such as -1 (0xFF) still
      // gives indexes 15 and 15, written as "ff".
      sb.append(DIGITS[(b & 0xF0) >> 4]);
      sb.append(DIGITS[b & 0x0F]);
    }

    String key = sb.toString();
    if (log.isInfoEnabled()) {
      // Only the event is logged, never the key text.
      log.info("Allocated an API key");
    }

    return constructor(key, user);
  }

  @Nullable
  public static Entity create(@NotNull String key, @NotNull Entity user) {
    // Stores the given key as is, with no format or uniqueness check.
    return constructor(key, user);
  }

  @Nullable
  public static Entity find(String key) {
    // Returns the first ApiKey whose key property equals the argument; the result is marked
    // @Nullable for the case where nothing matches.
    return QueryOperations.getFirst(QueryOperations.query((Iterable<Entity>) null, "ApiKey",
            new PropertyEqual("key", key)));
  }

}
