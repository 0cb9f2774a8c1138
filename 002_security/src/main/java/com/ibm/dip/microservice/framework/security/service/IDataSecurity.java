/*
 * Service contract to encrypt or decrypt an object, with failures reported as EncryptionException.
 */
package com.ibm.dip.microservice.framework.security.service;

import com.ibm.dip.microservice.framework.security.exception.EncryptionException;

public interface IDataSecurity {

    public Object encrypt(Object obj) throws EncryptionException;

    public Object decrypt(Object obj) throws EncryptionException;

}
