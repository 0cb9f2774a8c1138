package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import org.springframework.stereotype.Component;

@Component
public class AesSymmetricEncryptor extends SymmetricKeyGenerator {

	public AesSymmetricEncryptor() {
		super("src/main/resources/aesSymKey.key", "AES", EncryptionConstants.AES_KEY_LENGTH);
	}
}
