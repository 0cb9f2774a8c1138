/*
 * Spring component that feeds SymmetricKeyGenerator the DES_* constants as key file, algorithm
 * name and key length, so getSymmetricKey loads or creates that key.
 */
package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import org.springframework.stereotype.Component;

@Component
public class DesSymmetricEncryptor extends SymmetricKeyGenerator {
	
	public DesSymmetricEncryptor() {
		super(EncryptionConstants.DES_SYM_KEY_FILE, EncryptionConstants.DES_TRIPPLE_ALGO, EncryptionConstants.DES_KEY_LENGTH);
	}
}
