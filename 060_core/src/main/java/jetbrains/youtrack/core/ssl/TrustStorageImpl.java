/*
 * Manages a stored trust store of X.509 certificates as a persistent entity type built on
 * StorageImpl. A certificate, given as text or as a stream, is parsed and placed into the key
 * store loaded from the storage entity. The store is then persisted back, and a storage entry is
 * linked to the entity. addTrustedCerts imports every certificate from a key store file through
 * the same path. run registers this instance under TrustStorage, and constructor and the
 * cross-calls fetch it back through DnqUtils, so registration must happen first.
 */
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrustStorageImpl extends StorageImpl {
  private static String __ENTITY_TYPE__ = "TrustStorage";
  protected static Log log = LogFactory.getLog(TrustStorageImpl.class);

  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  protected Entity _constructor( String __desiredEntityType__) {
    // Passes a fixed "Trust Storage" label, with the requested type, to the parent constructor and
    // returns the created storage unchanged.
    Entity storage = super._constructor("Trust Storage", __desiredEntityType__);
    
    
    
    
    
    
    return storage;
  }
  /**
   * Turns the text into bytes with the platform default charset, then delegates to the stream
   * overload. Results, including a null return on failure, are the same as that method's.
   */
  public Entity addTrustedCert( String cert, String alias, Entity entry, Entity prvtStorage) {
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cert.getBytes());
      	return addTrustedCert(byteArrayInputStream, alias, entry, prvtStorage);  
    
  }
  
  /**
   * Every entry gets the same localized label; the entry argument is not consulted.
   */
  public String entryDisplayName(Entity entry) {
    Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");  
      	return localizer.localizedMsg("TrustStorage.Certificate");
  }
  
  /**
   * Returns the linked entry, or null when parsing or storing fails with a security or I/O error,
   * which is reported instead of thrown.
   */
  public Entity addTrustedCert( InputStream cert, String alias, Entity entry, Entity prvtStorage) {
    try {
      	KeyStore trustStore = ((StorageImpl)DnqUtils.getPersistentClassInstance(prvtStorage, "Storage")).loadStore(prvtStorage);
      	// A duplicate alias is rejected only when a new entry would be created; passing an
      	// existing entry replaces the certificate under that entry's alias. The
      	// IllegalArgumentException escapes, since only security and I/O errors are caught below.
      	if(EntityOperations.equals(entry, null) && trustStore.containsAlias(alias)) {
      		throw new IllegalArgumentException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TrustStorage.Alias_{0}_is_already_in_use", alias));
      	}  
      	Entity _entry = EntityOperations.equals(entry, null) ? StorageEntryImpl.constructor(alias) : entry;  
      	Certificate _cert = CertificateFactory.getInstance("X.509").generateCertificate(cert); 
      	// The key store alias is read from the entry's keystoreAlias property rather than taken
      	// directly from the alias argument.
      	trustStore.setCertificateEntry((String)PrimitiveAssociationSemantics.get(_entry, "keystoreAlias", String.class, null), _cert);  
      	( (StorageImpl)DnqUtils.getPersistentClassInstance(prvtStorage, "Storage")).persistStore(trustStore, prvtStorage);  
      	// The entry is attached to the storage's entries only after the store has been persisted,
      	// so a failure above leaves no link.
      	AggregationAssociationSemantics.createOneToMany(prvtStorage, "entries", "storage", _entry);   
      	return _entry;
    }
    catch (GeneralSecurityException exc) {
      ((TrustStorageImpl)DnqUtils.getPersistentClassInstance(prvtStorage, "TrustStorage")).reportFailedToAdd(exc, prvtStorage); 
    }
    catch (IOException exc) {
      ((TrustStorageImpl)DnqUtils.getPersistentClassInstance(prvtStorage, "TrustStorage")).reportFailedToAdd(exc, prvtStorage);
    }
    return null;
    
    
  }
  
  /**
   * A missing file is logged as a warning and skipped without error. Otherwise the file is read
   * with the platform's default key store type and storePassword. Each certificate is re-encoded
   * and added with a null entry, so an alias already present in the trust store throws and stops
   * the rest of the import.
   */
  public void addTrustedCerts( @NotNull File trustStore, @Nullable String storePassword, @Nullable String keyPassword, Entity prvtStorage) throws GeneralSecurityException, IOException{
  	if (trustStore.exists()) {
  		FileInputStream fileInputStream = new FileInputStream(trustStore);
  		KeyStore trustKeystore = loadFromStream(fileInputStream, KeyStore.getDefaultType(), storePassword);
  		Enumeration<String> aliases = trustKeystore.aliases();
		
  		while (aliases.hasMoreElements()) {
  			String name = aliases.nextElement();
  			Certificate cert = trustKeystore.getCertificate(name);
  			
  			((TrustStorageImpl) DnqUtils.getPersistentClassInstance(prvtStorage, "TrustStorage")).addTrustedCert(
    			new ByteArrayInputStream(cert.getEncoded()),
    			name, 
    			null, 
    			prvtStorage);
  			if (log.isDebugEnabled()) {
  				log.debug("Trusted certificate " + name + " imported from auxiliary truststore " + trustStore.getAbsolutePath());
  			}
  		}
    	} 
    	else {
    		if (log.isWarnEnabled()) {
  				log.warn("Auxiliary truststore " + trustStore.getAbsolutePath() + " does not exist, skipping");
  		}
    	}
    }
  
  
  /**
   * Delegates to StorageImpl.reportException with a fixed localized failure message.
   */
  private void reportFailedToAdd( Exception ex, Entity prvtStorage) {
    StorageImpl.reportException(ex, new LocalizationObject("TrustStorage.Failed_to_add_trusted_certificate"));  
    
  }
  
  /**
   * Creates a new trust storage through the instance registered by run, passing TrustStorage as
   * the desired entity type.
   */
  public static Entity constructor() {
    return ((TrustStorageImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
