/*
 * Keeps string values under int ids in a map in memory and stores the whole map as one AES-GCM
 * sealed file in the context's files directory. The constructor fixes the key, load replaces the
 * map from the file, and save writes the map back. get, set, clear and loadFrom work on memory
 * only, so their changes are lost unless save follows. Every method that touches the map locks the
 * store itself, so one instance can be shared between threads.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key/value store of strings under int ids, kept in an AES-GCM encrypted file in the app's
 * private files. The AES key is the SHA-256 of the given key; the file holds a random nonce and the
 * ciphertext, so a wrong key or a damaged file fails to load.
 */
public class CryptedStorage
{
    /**
     * The GCM nonce that starts the file: load takes it from the first 12 bytes and decrypts the
     * rest.
     */
    private static final int NONCE_LEN = 12;

    protected final Context mCtx;
    protected final String mFileName;
    /**
     * SHA-256 always yields 32 bytes, so the AES key is 256 bits long whatever the length of the
     * key passed in.
     */
    private final SecretKeySpec mKey;
    /**
     * Guarded by the lock on this store; only load, clear and setString remove entries from it.
     */
    private final HashMap<Integer, String> mValues = new HashMap<>();

    protected CryptedStorage(Context ctx, String fileName, byte[] key)
    {
        mCtx = ctx;
        mFileName = fileName;
        try
        {
            mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
        }
        catch (GeneralSecurityException e)
        {
            // A missing digest algorithm becomes an unchecked exception, so the constructor
            // declares no checked one.
            throw new IllegalStateException(e);
        }
    }

    protected File getFile()
    {
        return new File(mCtx.getFilesDir(), mFileName);
    }

    /**
     * Replaces the values with those in the file.
     * @return false when the file is missing or cannot be decrypted with this key
     */
    public synchronized boolean load()
    {
        File file = getFile();
        if (!file.isFile())
            return false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            // The whole file is read at once: the nonce, then the ciphertext with the 128-bit tag
            // at its end.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length of 128 bits must match the one save uses, or every file fails to
            // open.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, data, 0, NONCE_LEN));
            // doFinal checks the tag, so a wrong key or any changed byte throws here, before the
            // map is touched.
            byte[] plain = cipher.doFinal(data, NONCE_LEN, data.length - NONCE_LEN);

            // Entries are parsed into a new map first, so a short or garbled plaintext leaves the
            // current values as they were. Layout: int count, then per entry int id, int byte
            // length and the UTF-8 bytes.
            HashMap<Integer, String> values = new HashMap<>();
            DataInputStream entries = new DataInputStream(new ByteArrayInputStream(plain));
            int count = entries.readInt();
            for (int i = 0; i < count; i++)
            {
                int id = entries.readInt();
                byte[] value = new byte[entries.readInt()];
                entries.readFully(value);
                values.put(id, new String(value, StandardCharsets.UTF_8));
            }
            mValues.clear();
            mValues.putAll(values);
            return true;
        }
        catch (IOException | GeneralSecurityException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Writes all values to the file, encrypted.
     */
    public synchronized void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Example: one entry with id 7 and "ab" gives 4+4+4+2 = 14 bytes here; with the
            // 12-byte nonce and the 16-byte tag, the file holds 42 bytes.
            out.writeInt(mValues.size());
            for (Map.Entry<Integer, String> e : mValues.entrySet())
            {
                byte[] value = e.getValue().getBytes(StandardCharsets.UTF_8);
                out.writeInt(e.getKey());
                out.writeInt(value.length);
                out.write(value);
            }

            // GCM needs a nonce that is never reused under the same key, so each save draws a
            // fresh random one.
            byte[] nonce = new byte[NONCE_LEN];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(bytes.toByteArray());

            File file = getFile();
            // The sealed data goes to a sibling .tmp file first and is renamed over the target
            // only after the write succeeded, so a failed write leaves the previous file in place.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp))
            {
                fos.write(nonce);
                fos.write(sealed);
            }
            if (!tmp.renameTo(file))
                throw new IOException("cannot replace " + file);
        }
        catch (IOException | GeneralSecurityException e)
        {
            android.util.Log.e("CryptedStorage", "save failed: " + mFileName, e);
        }
    }

    /** Drops all values; the file changes on the next save. */
    public synchronized void clear()
    {
        mValues.clear();
    }

    public synchronized boolean isEmpty()
    {
        return mValues.isEmpty();
    }

    /**
     * Takes over all values of the other store.
     * @return false when there is no other store
     */
    public boolean loadFrom(CryptedStorage other)
    {
        // The other store's map is copied under its lock and merged under this one's, so the two
        // locks are never held together. Ids found only here are kept, and ids in both stores take
        // the other's value.
        if (other == null)
            return false;
        HashMap<Integer, String> values;
        synchronized (other)
        {
            values = new HashMap<>(other.mValues);
        }
        synchronized (this)
        {
            mValues.putAll(values);
        }
        return true;
    }

    public synchronized String getString(int id)
    {
        return mValues.get(id);
    }

    public synchronized String getString(int id, String def)
    {
        String value = mValues.get(id);
        return value != null ? value : def;
    }

    /** null removes the value. */
    public synchronized void setString(int id, String value)
    {
        if (value == null)
            mValues.remove(id);
        else
            mValues.put(id, value);
    }

    public synchronized boolean isSetString(int id)
    {
        return mValues.containsKey(id);
    }
}
