/*
 * Provides the helpers the encryption code relies on. It checks the enabled flag in
 * SecurityConfig, looks up per-class field names in JsonSecurityConfig, and runs a CBC cipher over
 * the input in fixed-size chunks. Each chunk is finished on its own and the outputs are joined in
 * order. Encrypt and decrypt chunk sizes therefore have to correspond.
 */
package com.ibm.dip.microservice.framework.security.util;

import com.ibm.dip.microservice.framework.security.config.JsonSecurityConfig;
import com.ibm.dip.microservice.framework.security.config.SecurityConfig;
import com.ibm.dip.microservice.framework.security.exception.EncryptionException;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EncryptionUtil {
    
    @Autowired
    private JsonSecurityConfig jsonSecurityConfig;
    
    @Autowired
    private SecurityConfig securityConfig;
    
    public boolean isEncryptionEnabled()
    {
        return (Boolean) securityConfig.getConfig(EncryptionConstants.ENCRIPTION_ENABLED);
    }

    public void validate() throws EncryptionException
    {
        // Same flag as isEncryptionEnabled, but a false value becomes an exception.
        if(!(Boolean) securityConfig.getConfig(EncryptionConstants.ENCRIPTION_ENABLED))
            throw new EncryptionException("Encryption is not enabled for this application !");
    }
    
    public List<String> getEncryptionFields(String className)
    {
        // Stays null when the class has no entry, so callers get null rather than an empty list.
        List<String> encPathList = null;
        
        JSONArray jArray = (JSONArray) jsonSecurityConfig.getConfig(className);
        if(jArray != null )
        {
            encPathList = new ArrayList<String>();
            for ( Object o : jArray )
            {
                encPathList.add(o.toString().trim());
            }
        }
        
        return encPathList;

    }
    
    public byte[] blockCipher(SecretKeySpec key, byte[] bytes, int mode) throws EncryptionException
    {
        try
        {
            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance(key.getAlgorithm()+EncryptionConstants.PADDING);
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            cipher.init(mode, key, ivParams);
            
            byte[] toReturn = new byte[0];
            
            // check for the algorithm and get the chunk length.
            int length = 0;
            
            // getAlgorithm returns the transformation string, so this matches only a DESede key.
            // With PKCS5 padding, 20 input bytes become 24 for DESede's 8-byte block, and 10
            // become 16 for AES. So each decrypt chunk is exactly one encrypted chunk. For
            // example, 25 bytes under AES split into 10+10+5 and encrypt to 16+16+16 = 48 bytes.
            if((EncryptionConstants.DES_TRIPPLE_ALGO + EncryptionConstants.PADDING).equals(cipher.getAlgorithm()))
            {
                length = mode == Cipher.ENCRYPT_MODE ? 20 : 24;
            }
            else
            {
                length = mode == Cipher.ENCRYPT_MODE ? 10 : 16;
            }
            // The first buffer is shorter when the input is under one chunk. Empty input gives an
            // empty buffer, which encryption still pads to a full block.
            byte[] buffer = new byte[getLength(bytes, length, 0)];

            for (int i = 0; i < bytes.length; ++i)
            {
                // At each chunk boundary the full buffer is finished and a new one is sized for
                // the bytes left. The last chunk, which may be short, is finished after the loop.
                if (i > 0 && i % length == 0)
                {
                    toReturn = append(toReturn, cipher.doFinal(buffer));
                    buffer = new byte[getLength(bytes, length, i)];
                }
                buffer[i % length] = bytes[i];
            }
            
            toReturn = append(toReturn, cipher.doFinal(buffer));
            return toReturn;
            
        } catch (Exception exp)
        {
            throw new EncryptionException("Unable to encrypt/decrypt using cipher ", exp);
        }        
    }

    /**
     * Builds a new array holding prefix then suffix; neither input is changed.
     */
    private byte[] append(byte[] prefix, byte[] suffix)
    {
        byte[] toReturn = new byte[prefix.length + suffix.length];
        for (int i = 0; i < prefix.length; i++) 
        {
            toReturn[i] = prefix[i];
        }
        for (int i = 0; i < suffix.length; i++) 
        {
            toReturn[i + prefix.length] = suffix[i];
        }
        return toReturn;
    }

    /**
     * Gives the size of the chunk starting at count: length, or the remainder when fewer bytes are
     * left. For example, 25 bytes with length 10 and count 20 gives 5.
     */
    private int getLength(byte[] bytes, int length, int count)
    {
        int newlength = length;
        if (count + length > bytes.length)
        {
            newlength = bytes.length - count;
        }
        return newlength;
    }
}
