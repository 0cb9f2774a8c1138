/*
 * Spring service that implements IDataSecurity by passing each call straight to the injected
 * EncryptionManager. It returns that result unchanged, so any EncryptionException reaches the
 * caller as it was thrown.
 */
package com.ibm.dip.microservice.framework.security.service.impl;

import com.ibm.dip.microservice.framework.security.EncryptionManager;
import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.service.IDataSecurity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSecurityImpl implements IDataSecurity {

    @Autowired
    private EncryptionManager manager;
    @Override
    public Object encrypt(Object obj) throws EncryptionException {
        return manager.encrypt(obj);
    }

    @Override
    public Object decrypt(Object obj) throws EncryptionException {
        return manager.decrypt(obj);
    }

}
