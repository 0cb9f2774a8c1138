/*
 * Holds the string keys, defaults and sizes shared by the config classes and EncryptionUtil. Some
 * name fields in the secure config JSON file; others are keys of the in-memory config maps.
 */
package com.ibm.dip.microservice.framework.security.util;

public class EncryptionConstants {

    /**
     * The constructor is private so this constants holder cannot be instantiated.
     */
    private EncryptionConstants() {
        super();

    }

    public static final String ENCRIPTION = "encryption";

    public static final String ENCRIPTION_ENABLED = "encenabled";

    public static final String AES_SYM_IMPL = "AES";
    
    public static final String DES_TRIPPLE_ALGO = "DESede"; 
    
    public static final String AES_JWE_IMPL = "AES_JWE";
      
    public static final Integer AES_KEY_LENGTH = 16;
    
    public static final Integer DES_KEY_LENGTH = 24;
    
    public static final String AES_SYM_KEY_FILE = "src/main/resources/aesSymKey.key";
    
    public static final String DES_SYM_KEY_FILE = "src/main/resources/desSymKey.key";
    
    public static final String JSON_SEC_CONFIG_FILE = "src/main/resources/secureConfig.json";
    
    /**
     * Serves both as the JSON field inside the encryption object and as a map key in both config
     * classes.
     */
    public static final String SYM_IMPL_KEY = "impltype";
    
    public static final String AES_SM_K = "aesSmkeyfile";
    
    public static final String DES_SM_K = "desSmkeyfile";
    
    public static final String ENCRIPTION_PATH_DELIMITER = ",";
    
    public static final String AES_KEY_LENGTH_KEY = "aeskeylength";
    
    public static final String DES_KEY_LENGTH_KEY = "deskeylength";
    
    /**
     * Appended to a key's algorithm name to form the cipher transformation. For example, "AES"
     * becomes "AES/CBC/PKCS5Padding".
     */
    public static final String PADDING = "/CBC/PKCS5Padding";
        
    public static final String JSON_SEC_CONFIG_KEY = "jsonsecconfig";
    
    public static final String ENCRIPTION_PATH = "encryptpaths";
    
    public static final String JSON_NAME = "name";
    
    public static final String JSON_ENC_FIELD = "fields";
}
