/*
 * Tests LockActivity: PIN entry, the block after repeated wrong PINs, biometric prompt outcomes,
 * and back and new-intent handling. setUp stores PIN 1234 and zeroes LockActivity's static attempt
 * count and block time through reflection, because static fields outlive one activity and would
 * leak between tests. lock builds the screen from the same intent the service sends, wait advances
 * the main looper's clock, and Screen types and clicks by visible text.
 */
package com.cydarex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the block's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.cydarex.applock")
public class LockActivityTest {
    private Prefs prefs;

    @Before public void setUp() throws Exception {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setPin("1234");
        // Each test is a new app process: the lock screens' shared count and block start empty.
        for (String name : new String[] {"wrongAttempts", "lockedUntil"}) {
            Field field = LockActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the fields are static. Field.set unboxes and widens the
            // Integer 0, so it fits an int or a long field.
            field.set(null, 0);
        }
    }

    /** The intent that AppLockService starts. */
    private static Intent lockIntent(String pkg) {
        // SINGLE_TOP matters for the newIntent case below, where the open screen receives the next
        // intent instead of a new one being built.
        return new Intent(RuntimeEnvironment.getApplication(), LockActivity.class).putExtra(LockActivity.EXTRA_PACKAGE, pkg)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private static ActivityController<LockActivity> lock(String pkg) { return Robolectric.buildActivity(LockActivity.class, lockIntent(pkg)).setup(); }

    private static void biometrics(boolean available) {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }

    /**
     * Moves the looper's clock forward and runs every task that falls due, which lets a running
     * block expire.
     */
    private static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * An installed package with label Spel lets the title show the app name. One wrong PIN keeps
     * the screen open, and the right one remembers com.game and finishes. Four wrong PINs on the
     * next screen still give the plain message, so the unlock reset the count; otherwise 1 + 4
     * would make five and block.
     */
    @Test public void job10_rightPinUnlocksThePackageAndCloses() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.applicationInfo = new android.content.pm.ApplicationInfo();
        game.applicationInfo.packageName = "com.game";
        game.applicationInfo.nonLocalizedLabel = "Spel";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        LockActivity a = lock("com.game").get();
        assertTrue(Screen.shows(a, "Spel is vergrendeld"));
        Screen.type(a, "0000");
        assertEquals("Verkeerde pincode", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        Screen.type(a, "1234");
        assertEquals("com.game", prefs.unlockedPackage());
        assertTrue(a.isFinishing());
        // The unlock starts the count again.
        LockActivity again = lock("com.game").get();
        for (int i = 0; i < 4; i++) Screen.type(again, "0000");
        assertEquals("Verkeerde pincode", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Five wrong PINs start a 30-second block. The right PIN during the block is refused with the
     * time left and unlocks nothing. The four wrong PINs typed during the block are not counted:
     * after 31 seconds a single wrong PIN gives the plain message instead of a new block, and then
     * 1234 unlocks.
     */
    @Test public void fifthWrongPinBlocksWithoutCheckingOrCounting() {
        LockActivity a = lock("com.unknown").get();
        assertTrue(Screen.shows(a, "Deze app is vergrendeld"));
        for (int i = 0; i < 5; i++) Screen.type(a, "0000");
        assertEquals("Te vaak verkeerd. Wacht 30 seconden.", ShadowToast.getTextOfLatestToast());
        Screen.type(a, "1234");
        assertEquals("Wacht nog 30 seconden", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.unlockedPackage());
        for (int i = 0; i < 4; i++) Screen.type(a, "0000");
        wait(31);
        Screen.type(a, "0000");
        assertEquals("Verkeerde pincode", ShadowToast.getTextOfLatestToast());
        Screen.type(a, "1234");
        assertEquals("com.unknown", prefs.unlockedPackage());
    }

    /**
     * wait(1) lets the prompt that opens on its own start after setup. A failed try toasts and
     * keeps the screen, and a success unlocks and finishes.
     */
    @Test public void job11_biometricPromptOpensAndSuccessUnlocks() {
        biometrics(true);
        LockActivity a = lock("com.game").get();
        wait(1);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Niet herkend. Probeer opnieuw of gebruik je pincode.", ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.game", prefs.unlockedPackage());
        assertTrue(a.isFinishing());
    }

    /**
     * A user cancel shows no toast, a lockout shows the fall-back message, and unavailable
     * biometrics toast without any prompt. The PIN still unlocks afterwards.
     */
    @Test public void biometricErrorsToastExceptCancelAndUnavailableKeepsThePin() {
        biometrics(true);
        LockActivity a = lock("com.game").get();
        Screen.click(a, "👆 Vingerafdruk / gezicht gebruiken");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "weg");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        Screen.click(a, "👆 Vingerafdruk / gezicht gebruiken");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "op slot");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Biometrie lukte niet. Gebruik je pincode.", ShadowToast.getTextOfLatestToast());
        biometrics(false);
        Screen.click(a, "👆 Vingerafdruk / gezicht gebruiken");
        assertEquals("Vingerafdruk/gezicht is niet beschikbaar. Gebruik je pincode.", ShadowToast.getTextOfLatestToast());
        Screen.type(a, "1234");
        assertTrue(a.isFinishing());
    }

    /**
     * Four wrong PINs, then back sends the user to the home screen and finishes. On a new screen
     * for the same app, one wrong PIN is the fifth and blocks, so the count carries across
     * instances. After the block, four wrong PINs, a new intent for com.chat, and a fifth wrong
     * PIN block again, so the new intent keeps the count. The right PIN then unlocks com.chat, the
     * new target.
     */
    @Test public void job12_backGoesHomeAndANewIntentReplacesTheTargetKeepingTheCount() {
        LockActivity a = lock("com.game").get();
        for (int i = 0; i < 4; i++) Screen.type(a, "0000");
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        // Reopening the locked app keeps the count and the block.
        Screen.type(lock("com.game").get(), "0000");
        assertEquals("Te vaak verkeerd. Wacht 30 seconden.", ShadowToast.getTextOfLatestToast());
        Screen.type(lock("com.game").get(), "1234");
        assertEquals("Wacht nog 30 seconden", ShadowToast.getTextOfLatestToast());
        wait(31);

        ActivityController<LockActivity> c = lock("com.game");
        for (int i = 0; i < 4; i++) Screen.type(c.get(), "0000");
        c.newIntent(lockIntent("com.chat"));
        Screen.type(c.get(), "0000");
        assertEquals("Te vaak verkeerd. Wacht 30 seconden.", ShadowToast.getTextOfLatestToast());
        wait(31);
        Screen.type(c.get(), "1234");
        assertEquals("com.chat", prefs.unlockedPackage());
    }
}
