/*
 * Spring component that feeds SymmetricKeyGenerator the AES_* constants from EncryptionConstants
 * as key file, algorithm name and key length, so getSymmetricKey loads or creates that key.
 */
package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import org.springframework.stereotype.Component;

@Component
public class AesSymmetricEncryptor extends SymmetricKeyGenerator {

	public AesSymmetricEncryptor() {
		super(EncryptionConstants.AES_SYM_KEY_FILE, EncryptionConstants.AES_SYM_IMPL, EncryptionConstants.AES_KEY_LENGTH);
	}
}
