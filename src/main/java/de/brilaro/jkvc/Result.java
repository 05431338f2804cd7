package de.brilaro.jkvc;

import java.io.InputStream;

/**
 * The fields stored under one key; field names are case independent.
 */
public interface Result {
    int getInteger(String field) throws KVCException;

    long getLong(String field) throws KVCException;

    Object getObject(String field) throws KVCException;

    InputStream getBinaryStream(String field) throws KVCException;
}
