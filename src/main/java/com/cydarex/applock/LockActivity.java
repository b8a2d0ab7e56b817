/*
 * Shows a full-screen PIN pad, plus an optional biometric prompt, for the package named in the
 * launching intent. On success it stores that package as unlocked in Prefs and finishes, which
 * lets the accessibility service pass the app. Wrong PINs are counted across lock screens until an
 * unlock, and five in a row block PIN entry for 30 seconds. Every exit path cancels the running
 * biometric prompt through the shared CancellationSignal. Back sends the user to the home screen,
 * never to the locked app.
 */
package com.cydarex.applock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.concurrent.Executor;

public class LockActivity extends Activity {
    public static final String EXTRA_PACKAGE = "locked_package";
    private Prefs prefs;
    private String targetPackage = "";
    /**
     * In-memory only, and shared by every lock screen, so that reopening the app keeps them.
     * lockedUntil is wall-clock millis, and 0 means no block.
     */
    private static int wrongAttempts = 0;
    private static long lockedUntil = 0;
    private CancellationSignal cancellation;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        targetPackage = getIntent().getStringExtra(EXTRA_PACKAGE);
        // With no extra, the label falls back and unlock stores an empty package.
        if (targetPackage == null) targetPackage = "";
        showLock();
        // Offer fingerprint/face automatically shortly after the lock screen is shown.
        if (prefs.biometricEnabled() && biometricAvailable()) {
            getWindow().getDecorView().postDelayed(this::showBiometric, 350);
        }
    }

    /**
     * SINGLE_TOP from the service delivers a newly locked app here while this screen is on top.
     * The target is replaced only by a non-empty extra, and wrongAttempts is kept.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String pkg = intent.getStringExtra(EXTRA_PACKAGE);
        if (pkg != null && !pkg.isEmpty()) targetPackage = pkg;
        showLock();
    }

    /**
     * Falls back to the generic label when the package is not found or has no label.
     */
    private String appLabel() {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(targetPackage, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? "Deze app" : label.toString();
        } catch (Exception e) { return "Deze app"; }
    }

    /**
     * Rebuilds the whole view on every call; this is how the pad is cleared after each entry.
     */
    private void showLock() {
        FrameLayout root = new FrameLayout(this);
        root.addView(Ui.pinPad(this, appLabel() + " is vergrendeld", "Typ je pincode om verder te gaan.", pin -> {
            long now = System.currentTimeMillis();
            if (now < lockedUntil) {
                // Rounds up: 1500 ms left gives (1500+999)/1000 = 2 seconds, and max keeps it at 1
                // or more.
                long sec = Math.max(1, (lockedUntil - now + 999) / 1000);
                Toast.makeText(this, "Wacht nog " + sec + " seconden", Toast.LENGTH_SHORT).show();
                // A PIN typed during the block is neither checked nor counted.
                showLock();
                return;
            }
            if (prefs.checkPin(pin)) unlock();
            else {
                wrongAttempts++;
                // On the fifth wrong PIN the block starts and the counter resets, allowing five
                // more tries after it.
                if (wrongAttempts >= 5) {
                    lockedUntil = System.currentTimeMillis() + 30000;
                    wrongAttempts = 0;
                    Toast.makeText(this, "Te vaak verkeerd. Wacht 30 seconden.", Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, "Verkeerde pincode", Toast.LENGTH_SHORT).show();
                showLock();
            }
        }), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        if (prefs.biometricEnabled() && biometricAvailable()) {
            Button bio = Ui.button(this, "👆 Vingerafdruk / gezicht gebruiken", Ui.ACCENT);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            lp.setMargins(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 24));
            bio.setLayoutParams(lp);
            bio.setOnClickListener(v -> showBiometric());
            root.addView(bio);
        }
        setContentView(root);
    }

    /**
     * Any exception from the biometric service counts as unavailable.
     */
    private boolean biometricAvailable() {
        try {
            BiometricManager bm = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
            return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) { return false; }
    }

    private void showBiometric() {
        if (!biometricAvailable()) {
            Toast.makeText(this, "Vingerafdruk/gezicht is niet beschikbaar. Gebruik je pincode.", Toast.LENGTH_LONG).show();
            return;
        }
        // One signal per prompt. The field lets unlock, back and destroy cancel the latest prompt.
        cancellation = new CancellationSignal();
        // Callbacks run on the UI thread because they show toasts and finish the activity.
        Executor executor = r -> runOnUiThread(r);
        BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                .setTitle("Ontgrendel " + appLabel())
                .setSubtitle("Gebruik je vingerafdruk of gezicht")
                .setNegativeButton("Pincode gebruiken", executor, (dialog, which) -> {
                    // Closing the prompt leaves the PIN pad underneath as the way in.
                    if (cancellation != null) cancellation.cancel();
                })
                .build();
        prompt.authenticate(cancellation, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { unlock(); }
            // Dismissals stay silent. Other errors show a hint, and the PIN pad remains usable.
            @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                // 13: the negative ("Pincode gebruiken") button was pressed.
                if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                        errorCode != 13 &&
                        errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                    Toast.makeText(LockActivity.this, "Biometrie lukte niet. Gebruik je pincode.", Toast.LENGTH_SHORT).show();
                }
            }
            // A single unrecognised attempt leaves the prompt open and does not count toward
            // wrongAttempts.
            @Override public void onAuthenticationFailed() {
                Toast.makeText(LockActivity.this, "Niet herkend. Probeer opnieuw of gebruik je pincode.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void unlock() {
        if (cancellation != null) cancellation.cancel();
        wrongAttempts = 0;
        // The service compares this package against the foreground package to let it through.
        prefs.setUnlockedPackage(targetPackage);
        finish();
    }
    /**
     * Cancels the prompt, then goes home, since the locked app sits behind this screen.
     */
    @Override public void onBackPressed() {
        if (cancellation != null) cancellation.cancel();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
    @Override protected void onDestroy() {
        // Keeps a pending prompt from calling back into a destroyed activity.
        if (cancellation != null) cancellation.cancel();
        super.onDestroy();
    }
}
