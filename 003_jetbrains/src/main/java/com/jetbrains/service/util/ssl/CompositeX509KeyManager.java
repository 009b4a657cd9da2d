/*
 * Combines several X509KeyManagers into one for a TLS context. Methods that need a single answer
 * (choosing an alias, fetching a chain or a key) ask the managers in turn and return the first
 * usable result. The alias-listing methods merge the aliases of every manager instead. The list of
 * managers is fixed in the constructor and is the only state the object holds.
 */
package com.jetbrains.service.util.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;

/**
 * Offers the keys of several key managers as one. Aliases are looked up in list order and the
 * first manager that knows an alias answers for it. Null entries (a factory that produced no
 * X509KeyManager) are skipped.
 */
public class CompositeX509KeyManager implements X509KeyManager {

  /**
   * Holds only the non-null managers, in the order of the constructor's array, so the methods
   * below never check entries for null.
   */
  private final List<X509KeyManager> keyManagers;

  public CompositeX509KeyManager(@NotNull X509KeyManager[] keyManagers) {
    this.keyManagers = new ArrayList<X509KeyManager>(keyManagers.length);
    // The array itself must not be null. With an empty array, or one holding only nulls, the list
    // stays empty and every method returns null.
    for (X509KeyManager keyManager : Arrays.asList(keyManagers)) {
      if (keyManager != null) {
        this.keyManagers.add(keyManager);
      }
    }
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    // The earliest manager that picks an alias wins, even if a later one would pick a different
    // alias.
    for (X509KeyManager keyManager : keyManagers) {
      String alias = keyManager.chooseClientAlias(keyType, issuers, socket);
      if (alias != null) {
        return alias;
      }
    }
    return null;
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    // Example: with managers [A, B], if A returns null for the key type and B returns "server",
    // the result is "server". If both return null, the result is null.
    for (X509KeyManager keyManager : keyManagers) {
      String alias = keyManager.chooseServerAlias(keyType, issuers, socket);
      if (alias != null) {
        return alias;
      }
    }
    return null;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    List<String> aliases = new ArrayList<String>();
    for (X509KeyManager keyManager : keyManagers) {
      String[] managerAliases = keyManager.getClientAliases(keyType, issuers);
      if (managerAliases != null) {
        // Aliases are appended in manager order and duplicates are not removed, so an alias known
        // to two managers is listed twice.
        aliases.addAll(Arrays.asList(managerAliases));
      }
    }
    // Null when no manager has a matching alias, as X509KeyManager specifies.
    return aliases.isEmpty() ? null : aliases.toArray(new String[aliases.size()]);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    List<String> aliases = new ArrayList<String>();
    for (X509KeyManager keyManager : keyManagers) {
      String[] managerAliases = keyManager.getServerAliases(keyType, issuers);
      if (managerAliases != null) {
        aliases.addAll(Arrays.asList(managerAliases));
      }
    }
    return aliases.isEmpty() ? null : aliases.toArray(new String[aliases.size()]);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    for (X509KeyManager keyManager : keyManagers) {
      X509Certificate[] chain = keyManager.getCertificateChain(alias);
      // An empty chain counts as no chain, so the next manager is asked. If every manager gives
      // null or an empty array, the result is null.
      if (chain != null && chain.length > 0) {
        return chain;
      }
    }
    return null;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    for (X509KeyManager keyManager : keyManagers) {
      // This lookup runs on its own, separately from getCertificateChain, in the same manager
      // order. The first non-null key is returned, or null if no manager has one.
      PrivateKey privateKey = keyManager.getPrivateKey(alias);
      if (privateKey != null) {
        return privateKey;
      }
    }
    return null;
  }
}
