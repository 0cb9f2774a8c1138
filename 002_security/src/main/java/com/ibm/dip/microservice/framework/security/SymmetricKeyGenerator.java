/*
 * Supplies a symmetric key kept as a serialized object in a file. The first getSymmetricKey call
 * with no file at keyFile makes length random bytes from SecureRandom, wraps them as a
 * SecretKeySpec for algo, writes the key to the file and returns it. Later calls read the saved
 * key back. Subclasses fix keyFile, algo and length through the constructor.
 */
package com.ibm.dip.microservice.framework.security;

import com.ibm.dip.microservice.framework.security.exception.EncryptionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

public class SymmetricKeyGenerator {

	private String keyFile = null;
	private String algo = null;
	private Integer length = null;

	public SymmetricKeyGenerator(String keyFile, String algo, Integer length) {
		this.keyFile = keyFile;
		this.algo = algo;
		this.length = length;
	}

	private void writeSymKeyToFile(String path, SecretKeySpec key) throws IOException {

		File file = new File(path);
		// Never overwrites an existing file, so a key saved earlier stays in use.
		if(!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			try(FileOutputStream fileOut = new FileOutputStream(file)) {
				try(ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
					objectOut.writeObject(key);
				}
			}
		}
	}

	public SecretKeySpec getSymmetricKey() throws EncryptionException {

		try {

			File file = new File(keyFile);
			if(!file.exists()) {
				SecretKeySpec skey = new SecretKeySpec(generateSecureKey(length), algo);
				writeSymKeyToFile(keyFile, skey);
				return skey;
			}
			try(FileInputStream fileIn = new FileInputStream(file)) {
				try(ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
					// Reads the file again on each call, because nothing is cached in memory.
					return (SecretKeySpec) objectIn.readObject();
				}
			}

		}
		catch (Exception exp) {
			throw new EncryptionException("Exception while retrieving the SecretKey", exp); 
		}
	}

	private byte[] generateSecureKey(int length) {
		SecureRandom strongRNG   = new SecureRandom();
		// length counts bytes, not bits: 16 gives a 128-bit key.
		byte[] ranBytes= new byte[length];
		strongRNG.nextBytes(ranBytes);
		return ranBytes;
	}
}
