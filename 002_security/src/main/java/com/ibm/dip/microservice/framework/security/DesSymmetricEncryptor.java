package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import org.springframework.stereotype.Component;

@Component
public class DesSymmetricEncryptor extends SymmetricKeyGenerator {
	
	public DesSymmetricEncryptor() {
		super("src/main/resources/desSymKey.key", "DESede", EncryptionConstants.DES_KEY_LENGTH);
	}
}
