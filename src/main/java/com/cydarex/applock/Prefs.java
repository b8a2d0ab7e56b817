/*
 * Keeps the app's settings in one private SharedPreferences file: a salted PBKDF2 hash of the PIN,
 * the set of locked packages, the setup and biometric flags, and one remembered unlocked package.
 * Writes use apply, so they take effect in memory at once and reach disk in the background.
 */
package com.cydarex.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Prefs {
    private static final String NAME = "sem_app_slot";
    private final SharedPreferences sp;

    Prefs(Context c) { sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE); }

    /**
     * setPin writes both keys together, so either one missing means no PIN.
     */
    boolean hasPin() { return sp.contains("pin_hash") && sp.contains("pin_salt"); }

    void setPin(String pin) {
        // A new random 16-byte salt is made on every setPin, so the same PIN gives a different
        // stored hash each time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = hash(pin, salt);
        sp.edit()
          .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
          .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
          .apply();
    }

    /**
     * Recomputes the hash with the stored salt and compares the two in constant time. Any failure
     * in decoding or hashing, such as no stored salt, returns false.
     */
    boolean checkPin(String pin) {
        try {
            byte[] salt = Base64.decode(sp.getString("pin_salt", ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(sp.getString("pin_hash", ""), Base64.NO_WRAP);
            byte[] actual = hash(pin, salt);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) { return false; }
    }

    private byte[] hash(String pin, byte[] salt) {
        try {
            // Runs 120,000 iterations of HMAC-SHA256 and derives 256 bits, which is a 32-byte
            // hash.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns a copy because a set handed out by SharedPreferences must not be changed in place.
     * setLocked edits the copy and writes it back.
     */
    Set<String> lockedApps() { return new HashSet<>(sp.getStringSet("locked_apps", new HashSet<>())); }
    boolean isLocked(String pkg) { return lockedApps().contains(pkg); }
    void setLocked(String pkg, boolean locked) {
        Set<String> s = lockedApps();
        if (locked) s.add(pkg); else s.remove(pkg);
        sp.edit().putStringSet("locked_apps", s).apply();
        // Removing the lock from the remembered unlocked package also forgets that package.
        if (!locked && pkg.equals(unlockedPackage())) clearUnlocked();
    }

    boolean setupDone() { return sp.getBoolean("setup_done", false); }
    void setSetupDone(boolean v) { sp.edit().putBoolean("setup_done", v).apply(); }

    /**
     * Biometric unlock counts as on until the user turns it off.
     */
    boolean biometricEnabled() { return sp.getBoolean("biometric", true); }
    void setBiometricEnabled(boolean v) { sp.edit().putBoolean("biometric", v).apply(); }

    String unlockedPackage() { return sp.getString("unlocked_package", ""); }
    void setUnlockedPackage(String pkg) { sp.edit().putString("unlocked_package", pkg).apply(); }
    void clearUnlocked() { sp.edit().remove("unlocked_package").apply(); }
}
