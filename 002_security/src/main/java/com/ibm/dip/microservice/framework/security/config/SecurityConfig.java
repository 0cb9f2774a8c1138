/*
 * Gathers encryption settings into one map when the bean is created. The enabled flag and the two
 * key file paths come from properties with defaults; the algorithm and key lengths are fixed
 * constants. getConfig reads that map, so it needs initEncConfig to have run first, because
 * encConfig is null until then.
 */
package com.ibm.dip.microservice.framework.security.config;

import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SecurityConfig
{

    private Map<String,Object> encConfig = null;  
    
    @Value("${security.encryption.enabled:false}")
    private Boolean encEnabled = false;
    
    @Value("${security.encryption.aesmkeyfile:src/main/resources/aesSymKey.key}")
    private String aesSmKeyFile = EncryptionConstants.AES_SYM_KEY_FILE;
    
    @Value("${security.encryption.desmkeyfile:src/main/resources/desSymKey.key}")
    private String desSmKeyFile = EncryptionConstants.DES_SYM_KEY_FILE;
    
    /**
     * This field is not driven by a property, so the map always reports AES as the implementation
     * type.
     */
    private String symmetricAlgo = EncryptionConstants.AES_SYM_IMPL;
        
    private Integer aesKeyLen = EncryptionConstants.AES_KEY_LENGTH;
    
    private Integer desKeyLen = EncryptionConstants.DES_KEY_LENGTH;
    
    
    @Bean 
    public Object initEncConfig() 
    {
        encConfig = new HashMap<String,Object>();
        encConfig.put(EncryptionConstants.ENCRIPTION_ENABLED, encEnabled);
        encConfig.put(EncryptionConstants.SYM_IMPL_KEY, symmetricAlgo);
        encConfig.put(EncryptionConstants.AES_KEY_LENGTH_KEY, aesKeyLen);
        encConfig.put(EncryptionConstants.DES_KEY_LENGTH_KEY, desKeyLen);
        // The key files are stored only as path strings; nothing here opens them.
        encConfig.put(EncryptionConstants.AES_SM_K, aesSmKeyFile);
        encConfig.put(EncryptionConstants.DES_SM_K, desSmKeyFile);

        return encConfig;        
    }
    
    public Object getConfig(String key)
    {
        return encConfig.get(key);
    }

}
