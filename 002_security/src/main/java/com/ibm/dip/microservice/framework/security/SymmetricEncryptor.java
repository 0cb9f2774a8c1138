package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.service.IDataEncryption;
import com.ibm.dip.microservice.framework.security.util.EncryptionUtil;

import java.lang.reflect.Field;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Follows the same field-selection rules as JWEEncryption, but the output is Base64 of the raw
 * block-cipher bytes.
 */
@Component
public class SymmetricEncryptor implements IDataEncryption {
	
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
		
		return execute(obj,1);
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
		
		return execute(obj,2);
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
		
		try{
			encryptionUtil.validate();
			List<String> encryptPaths = encryptionUtil.getEncryptionFields(obj.getClass().getName());
			
			if(encryptPaths == null){
				/**If no fields are defined, go ahead encrypt everything**/
				return (mode == 1) ? performEncryption(obj, key) :  performDecryption(obj, key);
			}		
			else{
				// Only fields declared on the class itself are visited, so listed inherited fields
				// are left untouched.
				for(Field field : obj.getClass().getDeclaredFields()){
					if(encryptPaths.contains(field.getName())){
						field.setAccessible(true);
						// A failure mid-loop leaves the fields already processed encrypted or
						// decrypted.
						Object data = (mode == 1) ? performEncryption(field.get(obj), key) :  performDecryption(field.get(obj), key);
						field.set(obj, data);
					}
				}
			}
		}catch(Exception exp){
			throw new EncryptionException("Exception while performing encryption/decryption", exp); 
		}		
		return obj;
	}
	
	
	private Object performEncryption(Object datatoEncrypt, SecretKeySpec key) throws EncryptionException{
		// getBytes and new String use the platform default charset, so both directions must run
		// with the same one.
		return new String(Base64.encodeBase64(modifyData(key, datatoEncrypt.toString().getBytes(), Cipher.ENCRYPT_MODE)));
	}
	
	private Object performDecryption(Object encryptedData, SecretKeySpec key) throws EncryptionException{

		byte[] decodedDataBytes = Base64.decodeBase64(encryptedData.toString().getBytes());
		// Always returns a String, whatever type was originally encrypted.
		return new String(modifyData(key, decodedDataBytes, Cipher.DECRYPT_MODE));
	}
	
	private byte[] modifyData(SecretKeySpec key, byte[] data, int mode) throws EncryptionException{
		try {
			return encryptionUtil.blockCipher(key, data, mode);
		}catch(Exception exp){
			throw new EncryptionException("Exception while performing encryption", exp);
		}
	}
	/**
	 * EncryptionManager sets this before delegating, with either the AES or the triple-DES key.
	 */
	public void setKey(SecretKeySpec key) {
		this.key = key;
	}
}
