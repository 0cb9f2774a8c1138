/*
 * Reads a JSON file into a shared map when Spring creates its beans, and answers lookups from that
 * map. readJson parses the file, initJsonEncryptionConfig copies out the implementation type, and
 * setConfig stores each named entry's field array under its name. getConfig is then the read path
 * for other components. A read failure stops startup only when encryption is enabled.
 */
package com.ibm.dip.microservice.framework.security.config;

import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.util.EncryptionConstants;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class JsonSecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(JsonSecurityConfig.class);

    /**
     * Null until initJsonEncryptionConfig runs, which lets getConfig tell apart a map that was
     * never loaded from a key that is absent.
     */
    private Map<String,Object> jsonEncConfig = null;
    
    @Value("${security.encryption.enabled:false}")
    private Boolean encEnabled = false;
    
    @Value("${security.encryption.secconfig:src/main/resources/secureConfig.json}")
    private String secConfigFile = EncryptionConstants.JSON_SEC_CONFIG_FILE;
    
    
    @Bean 
    public Object initJsonEncryptionConfig() throws EncryptionException
    {
        try
        {
            // The file path is stored first, so the map holds it even if reading fails. Expected
            // shape:
            // {"encryption":{"impltype":"AES","encryptpaths":[{"name":"Order","fields":["card"]}]}}
            // yields the keys impltype and Order.
            jsonEncConfig = new HashMap<String,Object>();
            jsonEncConfig.put(EncryptionConstants.JSON_SEC_CONFIG_KEY , secConfigFile);
            // Read the encryption config file
            JSONObject jsonObject = readJson();
            
            JSONObject encJsonObject = (JSONObject) jsonObject.get(EncryptionConstants.ENCRIPTION);
            String algo =  (String) encJsonObject.get(EncryptionConstants.SYM_IMPL_KEY);
            jsonEncConfig.put(EncryptionConstants.SYM_IMPL_KEY, algo);
            
            // read through all the fields and load them to maps
            JSONArray encryptPaths = (JSONArray) encJsonObject.get(EncryptionConstants.ENCRIPTION_PATH); 
            if(encryptPaths != null)
            { 
                setConfig(encryptPaths);  
            }
            
            
            
        } catch (Exception exp)
        {
            // The exception is rethrown only when encryption is enabled. Otherwise startup
            // continues with whatever the map holds so far.
            if(encEnabled)
                throw exp;
            
            log.info("Unable to read the ecryption config file");
        }

        return jsonEncConfig;        
    }
    
    public Object getConfig(String key)
    {
        // This value comes back only before initialization. After that, an unknown key yields
        // null.
        if(jsonEncConfig == null)
            return "NONE";

        return jsonEncConfig.get(key);
    }
    
    
    private void setConfig(JSONArray encryptPaths)
    {        
        for(Object obj : encryptPaths)
        {
            JSONObject encObj = (JSONObject) obj;
            String objName = (String) encObj.get(EncryptionConstants.JSON_NAME);
            JSONArray fields = (JSONArray) encObj.get(EncryptionConstants.JSON_ENC_FIELD);
            // Entries without a name or without fields are skipped. A repeated name replaces the
            // earlier array.
            if (objName  != null && fields != null)
            {
                jsonEncConfig.put(objName, fields);
            }
        } 
    }
    
    private JSONObject readJson() throws EncryptionException
    {
        JSONParser parser = new JSONParser();

        // try-with-resources closes the reader. Any failure, including a top-level value that is
        // not an object, becomes an EncryptionException.
        try (FileReader reader = new FileReader(secConfigFile))
        {
            return (JSONObject) parser.parse(reader);
        } catch (Exception exp)
        {
            throw new EncryptionException("Error while reading secConfig json file", exp);
        }        
    }
}
