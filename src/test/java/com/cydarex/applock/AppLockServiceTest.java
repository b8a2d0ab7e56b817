/*
 * Drives AppLockService by feeding it window-state-changed accessibility events and checking which
 * lock screens it starts and what Prefs then holds. setUp creates the service, connects it before
 * any event and marks com.game as locked. front simulates an app coming forward, and lockStarted
 * takes the next started intent, checks that it targets LockActivity and returns its package
 * extra. The tests cover the single start per visit, the remembered unlock, the packages that
 * never lock, and the unlock being cleared on screen off and unbind.
 */
package com.cydarex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private AppLockService service;
    private Prefs prefs;

    @Before public void setUp() {
        service = Robolectric.buildService(AppLockService.class).create().get();
        // create() only runs onCreate, so the connection callback is called by hand before any
        // event is sent.
        service.onServiceConnected();
        prefs = new Prefs(service);
        prefs.setLocked("com.game", true);
    }

    private void front(String pkg) {
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
    }

    /** The package that the started lock screen is for, or null when none started. */
    private String lockStarted() {
        // getNextStartedActivity consumes the intent it returns, so each call sees only starts
        // made since the previous call, and null means nothing new was started.
        Intent i = shadowOf(service).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(LockActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra(LockActivity.EXTRA_PACKAGE);
    }

    /**
     * Trace: com.game comes forward and one lock screen starts. The app's own screen and then
     * com.game again start nothing new. After com.game is remembered as unlocked, com.chat comes
     * forward in between, and com.game locks again.
     */
    @Test public void job9_lockedAppStartsTheLockScreenOnceAndUnlockedPasses() {
        front("com.game");
        assertEquals("com.game", lockStarted());
        front("com.cydarex.applock");
        front("com.game");
        assertNull(lockStarted());
        prefs.setUnlockedPackage("com.game");
        front("com.chat");
        front("com.game");
        assertEquals("com.game", lockStarted());
    }

    /**
     * System UI and this app coming forward leave the remembered unlock in place. Only com.chat, a
     * third app, resets it to "".
     */
    @Test public void unlockedAppPassesUntilAnotherAppComesForward() {
        prefs.setUnlockedPackage("com.game");
        front("com.game");
        assertNull(lockStarted());
        front("com.android.systemui");
        front("com.cydarex.applock");
        assertEquals("com.game", prefs.unlockedPackage());
        front("com.chat");
        assertEquals("", prefs.unlockedPackage());
    }

    @Test public void ownAppAndSystemUiNeverLock() {
        prefs.setLocked("com.android.systemui", true);
        prefs.setLocked("com.cydarex.applock", true);
        front("com.android.systemui");
        front("com.cydarex.applock");
        assertNull(lockStarted());
    }

    /**
     * The screen-off broadcast reaches the receiver only when the main looper runs, so the looper
     * is idled before the check. After the reset, com.game locks again. onUnbind clears a fresh
     * unlock the same way.
     */
    @Test public void screenOffAndUnbindClearTheUnlock() {
        prefs.setUnlockedPackage("com.game");
        front("com.game");
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.unlockedPackage());
        front("com.game");
        assertEquals("com.game", lockStarted());

        prefs.setUnlockedPackage("com.game");
        service.onUnbind(new Intent());
        assertEquals("", prefs.unlockedPackage());
    }
}
