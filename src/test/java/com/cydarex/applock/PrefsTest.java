/*
 * Checks Prefs against its SharedPreferences file, reading the raw pin_salt and pin_hash keys to
 * see what is stored. It covers a new salt on each PIN save, a missing salt meaning no PIN, and
 * when the remembered unlock is dropped.
 */
package com.cydarex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(context);
    /**
     * Same file name and mode as the one the tests expect Prefs to write, so raw keys can be read
     * and removed directly.
     */
    private final SharedPreferences sp = context.getSharedPreferences("sem_app_slot", Context.MODE_PRIVATE);

    /**
     * Saving the same PIN twice changes both salt and hash, and only the saved PIN still matches.
     */
    @Test public void eachSetPinStoresAFreshSaltAndOnlyThatPinMatches() {
        prefs.setPin("1234");
        String salt = sp.getString("pin_salt", null), hash = sp.getString("pin_hash", null);
        prefs.setPin("1234");
        assertNotEquals(salt, sp.getString("pin_salt", null));
        assertNotEquals(hash, sp.getString("pin_hash", null));
        assertTrue(prefs.checkPin("1234"));
        assertFalse(prefs.checkPin("1235"));
    }

    /**
     * Only the salt is removed and the hash stays, yet hasPin and checkPin both report no PIN.
     */
    @Test public void noStoredSaltMeansNoPin() {
        prefs.setPin("1234");
        sp.edit().remove("pin_salt").apply();
        assertFalse(prefs.hasPin());
        assertFalse(prefs.checkPin("1234"));
    }

    /**
     * Freeing com.b and locking com.a again keep the unlock of com.a. Only freeing com.a itself
     * clears it to "" and unlocks the app.
     */
    @Test public void freeingTheRememberedAppForgetsItsUnlock() {
        prefs.setLocked("com.a", true);
        prefs.setUnlockedPackage("com.a");
        prefs.setLocked("com.b", false);
        prefs.setLocked("com.a", true);
        assertEquals("com.a", prefs.unlockedPackage());
        prefs.setLocked("com.a", false);
        assertEquals("", prefs.unlockedPackage());
        assertFalse(prefs.isLocked("com.a"));
    }
}
