/*
 * Watches window-state changes and starts LockActivity whenever a package that Prefs marks as
 * locked comes to the front. LockActivity writes a successful unlock back into Prefs, and this
 * service reads that one unlocked package to let the app through. lastForeground and lockShownFor
 * suppress repeated events and duplicate lock screens. Screen-off and unbinding clear the unlock,
 * so the PIN is asked for again.
 */
package com.cydarex.applock;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;

public class AppLockService extends AccessibilityService {
    private Prefs prefs;
    /**
     * Repeated events from the same package are ignored until a different package is seen.
     */
    private String lastForeground = "";
    /**
     * Package LockActivity was already started for, so it is not launched twice.
     */
    private String lockShownFor = "";
    private BroadcastReceiver screenReceiver;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = new Prefs(this);
        // Screen-off resets everything, so the next appearance of a locked app is handled as new.
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    prefs.clearUnlocked();
                    lockShownFor = "";
                    lastForeground = "";
                }
            }
        };
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        if (pkg.isEmpty() || pkg.equals(lastForeground)) return;
        // Covers events that arrive before onServiceConnected has run.
        if (prefs == null) prefs = new Prefs(this);
        // Set before the self/system UI filter. A, lock screen, A gives lastForeground A, own
        // package, A, so A's return is evaluated again and passes once unlocked.
        lastForeground = pkg;

        // Own lock screen and system UI neither trigger a lock nor revoke an unlock.
        if (pkg.equals(getPackageName()) || "com.android.systemui".equals(pkg)) return;

        String unlocked = prefs.unlockedPackage();
        boolean locked = prefs.isLocked(pkg);

        if (locked) {
            if (pkg.equals(unlocked)) { lockShownFor = ""; return; }
            if (!pkg.equals(lockShownFor)) {
                lockShownFor = pkg;
                Intent lock = new Intent(this, LockActivity.class);
                lock.putExtra(LockActivity.EXTRA_PACKAGE, pkg);
                lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(lock);
            }
        } else {
            // Any other unlocked app coming forward revokes the unlock, so returning to the locked
            // app needs the PIN again.
            if (!unlocked.isEmpty() && !pkg.equals(unlocked)) prefs.clearUnlocked();
            if (!pkg.equals(lockShownFor)) lockShownFor = "";
        }
    }

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // swallowed here.
        if (screenReceiver != null) { try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {} screenReceiver = null; }
        if (prefs != null) prefs.clearUnlocked();
        return super.onUnbind(intent);
    }
}
