/*
 * Checks the encrypted settings store end to end: values are set by integer id, saved, and then
 * loaded by fresh instances that use the same file name but a different key. The raw file bytes
 * are then scanned for plain text.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The encrypted settings file: what is saved comes back only under the same key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptedStorageTest
{
    /**
     * Every instance uses the same file name, so instances differ only in their key, which is
     * passed as UTF-8 bytes.
     */
    static class Store extends CryptedStorage
    {
        Store(String key)
        {
            super(RuntimeEnvironment.getApplication(), "store", key.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void roundTripUnderSameKeyOnlyAndFileHidesValues() throws Exception
    {
        Store store = new Store("user1pass");
        // Nothing has been saved yet, so load reports false.
        assertFalse(store.load());
        String big = "x".repeat(100_000);
        store.setString(1, "de");
        store.setString(100, big);
        store.setString(5, "gone");
        // Setting null clears id 5, and the reload then sees it as unset.
        store.setString(5, null);
        store.save();

        Store again = new Store("user1pass");
        assertTrue(again.load());
        assertEquals("de", again.getString(1));
        assertEquals(big, again.getString(100, null));
        assertFalse(again.isSetString(5));
        assertEquals("none", again.getString(5, "none"));

        Store wrong = new Store("user2pass");
        assertFalse(wrong.load());
        assertTrue(wrong.isEmpty());
        assertNull(wrong.getString(1));

        byte[] raw = java.nio.file.Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("store").toPath());
        // ISO-8859-1 maps every byte to exactly one char, so this searches the raw bytes for a run
        // of the saved value.
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("xxxxxxxx"));

        // the file is where the app probes for it
        RuntimeEnvironment.getApplication().openFileInput("store").close();
    }
}
