package com.jetbrains.service.util.ssl;

import java.security.Principal;

/**
 * Holds a certificate request's key types and issuers, plus the alias chosen once a matching
 * certificate is found.
 */
public class CertRequestInfo {

	/**
	 * Refer KeyManager javadoc
	 */
	private String[] keyType;
	/**
	 * Refer KeyManager javadoc
	 */
	private Principal[] issuers;
	/**
	 * If client's certificate found in the key store, it's alias to be set here
	 */
	private String alias = null;

	/**
	 * The arrays are stored as given, not copied, and alias stays null until setAlias is called.
	 */
	public CertRequestInfo(String[] keyType, Principal[] issuers) {
		this.keyType = keyType;
		this.issuers = issuers;

	}

	public String[] getKeyType() {
		return keyType;
	}

	public Principal[] getIssuers() {
		return issuers;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
