package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.service.IDataEncryption;
import com.ibm.dip.microservice.framework.security.util.EncryptionUtil;

import java.lang.reflect.Field;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Produces JWE compact strings, with the key wrapped by A128KW and the content encrypted with
 * A128CBC-HS256. A128KW needs a 16-byte key.
 */
@Component
public class JWEEncryption implements IDataEncryption {

	private static final Logger log = LoggerFactory.getLogger(JWEEncryption.class);

	@Autowired
	private EncryptionUtil encryptionUtil;

	private SecretKeySpec key = null;

	/**
	 * [encrypt]
	 * Encrypt the configured fields of the data, or the whole data if none are configured.
	 * 
	 * @param obj java.lang.Object
	 * @return Object
	 * @throws EncryptionException
	 */
	@Override
	public Object encrypt(Object obj) throws EncryptionException {
		log.info("encrypt data");
		return execute(obj, 1);
	}

	/**
	 * [decrypt]
	 * Decrypt the configured fields of the data, or the whole data if none are configured.
	 * 
	 * @param obj java.lang.Object
	 * @return java.lang.Object
	 * @throws EncryptionException
	 */
	@Override
	public Object decrypt(Object obj) throws EncryptionException {
		log.info("decrypt data");

		return execute(obj, 2);
	}

	/**
	 * [execute]
	 * This is a common method which performs the encryption and decryption of the configured fields.
	 * 
	 * @params java.lang.Object, int (1 = encrypt, 2 = decrypt)
	 * @return java.lang.Object
	 * @throws EncryptionException
	 * 
	 */
	private Object execute(Object obj, int mode) throws EncryptionException {
		log.info("Perform Encryption/Decryption");
		try {
			encryptionUtil.validate();
			// Fields are looked up by the runtime class name, so a subclass needs its own entry.
			List<String> encryptPaths = encryptionUtil.getEncryptionFields(obj.getClass().getName());

			if(encryptPaths == null) {
				/**If no fields are defined, go ahead encrypt everything**/
				return (mode == 1) ? performEncryption(obj, key) :  performDecryption(obj, key);
			}
			else {
				// Only fields declared on the class itself are visited, so listed inherited fields
				// are left untouched.
				for(Field field : obj.getClass().getDeclaredFields()) {
					if(encryptPaths.contains(field.getName())) {
						field.setAccessible(true);
						// A null field value fails at toString and aborts the call, leaving fields
						// already processed changed.
						Object data = (mode == 1) ? performEncryption(field.get(obj), key) :  performDecryption(field.get(obj), key);
						field.set(obj, data);
					}
				}
			}
		}catch(Exception exp) {
			throw new EncryptionException("Exception while performing decryption",exp);
		}
		return obj;
	}

	private Object performEncryption(Object data, SecretKeySpec key) throws JoseException {

		JsonWebEncryption jwe = new JsonWebEncryption();
		// The payload is the object's toString, so decryption yields a String, not the original
		// type.
		jwe.setPayload(data.toString());
		jwe.setAlgorithmHeaderValue("A128KW");
		jwe.setEncryptionMethodHeaderParameter("A128CBC-HS256");
		jwe.setKey(key);

		return jwe.getCompactSerialization();
	}

	private Object performDecryption(Object data, SecretKeySpec key) throws JoseException {

		JsonWebEncryption jwe = new JsonWebEncryption();
		// Tokens whose headers name any other algorithms are rejected before decryption.
		jwe.setAlgorithmConstraints(
				new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "A128KW"));
		jwe.setContentEncryptionAlgorithmConstraints(
				new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "A128CBC-HS256"));
		jwe.setKey(key);
		jwe.setCompactSerialization(data.toString());

		return jwe.getPayload();
	}

	public void setKey(SecretKeySpec key) {
		this.key = key;
	}
}
