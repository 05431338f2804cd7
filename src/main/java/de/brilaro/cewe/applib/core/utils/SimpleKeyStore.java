/*
 * Keeps byte arrays and UTF-8 strings as secret-key entries in a KeyStore of the platform default
 * type, each entry optionally guarded by its own password and the whole store by the file
 * password. Changes stay in memory until flush writes the full store to keyFile, and every public
 * accessor is synchronized on the instance.
 */
package de.brilaro.cewe.applib.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class operates on a key store of the default type and holds symmetric keys.
 * Use this for storing various sensitive information persistently.
 */
public class SimpleKeyStore
{
    KeyStore keyStore;

    File keyFile;
    String password;

    public SimpleKeyStore(File keyFile, String password, boolean load) throws Exception
    {
        this.keyFile = keyFile;
        this.password = password;

        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (load && keyFile.exists())
        {
            try (InputStream in = new FileInputStream(keyFile))
            {
                keyStore.load(in, password.toCharArray());
            }
        }
        else
        {
            // A KeyStore must be loaded before use; load(null, null) gives an empty store, used
            // when loading is off or the file does not exist.
            keyStore.load(null, null);
        }
    }

    public static SimpleKeyStore loadOrCreate(File file, String password)
    {
        try
        {
            return new SimpleKeyStore(file, password, true);
        }
        catch (Exception e)
        {
            // Any failure of the first load, such as a wrong password or an unreadable file, falls
            // back to an empty store for the same file, so the next flush replaces what was there.
            try
            {
                return new SimpleKeyStore(file, password, false);
            }
            catch (Exception e2)
            {
                throw new RuntimeException(e2);
            }
        }
    }

    public synchronized void flush() throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(keyFile))
        {
            keyStore.store(out, password.toCharArray());
        }
    }

    private synchronized KeyStore.ProtectionParameter getProtParams(String entryPassword)
    {
        // A null entry password means the entry is stored and read without a protection parameter.
        return entryPassword == null ? null : new KeyStore.PasswordProtection(
                entryPassword.toCharArray());

    }

    public synchronized SimpleKeyStore setData(String property, byte[] val, String entryPassword)
    {
        try
        {
            if (val == null)
            {
                // A null value removes an existing key entry and otherwise does nothing.
                if (keyStore.isKeyEntry(property))
                {
                    keyStore.deleteEntry(property);
                }
                return this;
            }

            // SecretKeySpec rejects an empty array, so setString(p, "", null) ends in a
            // RuntimeException instead of storing an empty value.
            SecretKey key = new SecretKeySpec(val, "-");
            KeyStore.Entry entry = new KeyStore.SecretKeyEntry(key);
            keyStore.setEntry(property, entry, getProtParams(entryPassword));

            return this;
        }
        catch (Exception kse)
        {
            throw new RuntimeException(kse);
        }

    }

    public synchronized SimpleKeyStore setString(String property, String val, String entryPassword)
    {
        if (val == null)
        {
            return setData(property, null, entryPassword);
        }
        try
        {
            return setData(property, val.getBytes("UTF8"), entryPassword);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e); // will never happen
        }
    }

    public synchronized byte[] getData(String property, String entryPassword)
    {
        try
        {
            KeyStore.Entry entry = keyStore.getEntry(property, getProtParams(entryPassword));
            if (entry == null)
            {
                return null;
            }
            // An entry of another type fails this cast, and a wrong entry password fails in
            // getEntry; both surface as RuntimeException.
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
        }
        catch (Exception kse)
        {
            throw new RuntimeException(kse);
        }

    }

    public synchronized String getString(String property, String entryPassword)
    {
        byte[] t = getData(property, entryPassword);
        if (t == null)
        {
            return null;
        }
        try
        {
            return new String(t, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

}
