/*
 * Chooses one IDataEncryption implementation on the first encrypt or decrypt call, from the
 * SYM_IMPL_KEY config value, and sends that call and every later one to it. The JWE and AES
 * symmetric choices both take their key from aesSymEnc, while the triple-DES choice takes it from
 * desSymEnc. Both symmetric choices share the single symEnc bean.
 */
package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.config.JsonSecurityConfig;
import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.service.IDataEncryption;
import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EncryptionManager {

	@Autowired
	private JsonSecurityConfig config;
	
	@Autowired
	private JWEEncryption jwe;
	
	@Autowired
	private AesSymmetricEncryptor aesSymEnc;
	
	@Autowired
	private DesSymmetricEncryptor desSymEnc;
	
	@Autowired
	private SymmetricEncryptor symEnc;
	
	private IDataEncryption enc = null;
	/**
	 * Volatile, so a thread that reads true also sees the enc and key assignments made before the
	 * flag was set.
	 */
	private volatile Boolean isProviderSet = false;

	/**
	 * Encrypt the data using the configured implementation.
	 * 
	 * @param obj java.lang.Object
	 * @return Object
	 * @throws EncryptionException
	 */
	public Object encrypt(Object obj) throws EncryptionException {
		if (!isProviderSet) {
			setProvider();
		}
		return enc.encrypt(obj);
	}

	/**
	 * Decrypt the data using the configured implementation.
	 * 
	 * @param obj java.lang.Object
	 * @return Object
	 * @throws EncryptionException
	 */
	public Object decrypt(Object obj) throws EncryptionException {
		if (!isProviderSet) {
			setProvider();
		}
		return enc.decrypt(obj);
	}

	/**
	 * Identify which implementation needs to be used
	 * 
	 * @throws EncryptionException
	 */
	private synchronized void setProvider() throws EncryptionException {

		String type = (String) config.getConfig(EncryptionConstants.SYM_IMPL_KEY);

		// Uses equals on the constants, so a null config value falls through to the else branch.
		if (EncryptionConstants.AES_JWE_IMPL.equals(type)) {
			jwe.setKey(aesSymEnc.getSymmetricKey());
			enc = jwe;
		}
		else if (EncryptionConstants.AES_SYM_IMPL.equals(type)) {
			symEnc.setKey(aesSymEnc.getSymmetricKey());
			enc = symEnc;
		}
		else if (EncryptionConstants.DES_TRIPPLE_ALGO.equals(type)) {
			symEnc.setKey(desSymEnc.getSymmetricKey());
			enc = symEnc;
		}
		else {
			// Leaves isProviderSet false, so the next encrypt or decrypt call tries the selection
			// again.
			throw new SecurityException("Unable to initialize default encryption utility");
		}
		// Set last, so callers skip setProvider only once enc has been assigned.
		isProviderSet = true;
	}
}
