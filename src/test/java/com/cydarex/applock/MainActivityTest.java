/*
 * Tests MainActivity's flow: choosing the first PIN, the PIN gate on later starts, the four-step
 * setup wizard, the home screen's status and settings buttons, the biometric switch, changing the
 * PIN, and the list of apps to lock. Each test puts the device in a state by writing secure
 * settings or setting Robolectric shadows, then reads and taps the screen through Screen. home()
 * stores PIN 1234 and marks setup done before starting, so typing the PIN lands on the home screen
 * rather than the wizard.
 */
package com.cydarex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Flattened component name, package and class joined by a slash, in the form that
     * ENABLED_ACCESSIBILITY_SERVICES lists, with colons between entries.
     */
    static final String SERVICE = "com.cydarex.applock/com.cydarex.applock.AppLockService";
    private Prefs prefs;

    @Before public void setUp() { prefs = new Prefs(RuntimeEnvironment.getApplication()); }

    /**
     * setup() runs create, start and resume, so the first screen is already built when this
     * returns.
     */
    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Stored PIN 1234 and setup done: the gate, then home. */
    private MainActivity home() {
        prefs.setPin("1234");
        prefs.setSetupDone(true);
        MainActivity a = start();
        Screen.type(a, "1234");
        return a;
    }

    private static void accessibility(String value) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
    }

    /**
     * The first 1234 moves to the repeat screen. The matching second one stores the PIN and opens
     * wizard step 2.
     */
    @Test public void job1_samePinTwiceStoresItAndOpensTheWizard() {
        MainActivity a = start();
        assertTrue(Screen.shows(a, "Kies een pincode"));
        Screen.type(a, "1234");
        assertTrue(Screen.shows(a, "Herhaal je pincode"));
        Screen.type(a, "1234");
        assertTrue(prefs.checkPin("1234"));
        assertTrue(Screen.shows(a, "Stap 2 van 4"));
    }

    /**
     * A mismatch toasts, stores nothing and goes back to choosing.
     */
    @Test public void job1_differentPinsStartOver() {
        MainActivity a = start();
        Screen.type(a, "1234");
        Screen.type(a, "4321");
        assertEquals("Pincodes zijn niet hetzelfde. Probeer opnieuw.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.hasPin());
        assertTrue(Screen.shows(a, "Kies een pincode"));
    }

    /**
     * A wrong PIN keeps the gate. The right one opens the wizard while setup is not done, and
     * opens home once it is.
     */
    @Test public void job2_gateOpensWizardOrHomeOnlyWithTheRightPin() {
        prefs.setPin("1234");
        MainActivity a = start();
        Screen.type(a, "0000");
        assertEquals("Verkeerde pincode", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.shows(a, "Typ je pincode om instellingen te openen."));
        Screen.type(a, "1234");
        assertTrue(Screen.shows(a, "Stap 2 van 4"));

        assertTrue(Screen.shows(home(), "2. Kies apps met een slot"));
    }

    /**
     * The overlay step opens the overlay settings for this package's URI. Granting it and
     * re-checking moves to step 3. Accessibility is checked again on resume, so after writing the
     * setting the test pauses and resumes instead of clicking. The step 4 button marks setup done
     * and shows home.
     */
    @Test public void job3_wizardWalksThroughOverlayAndAccessibility() {
        prefs.setPin("1234");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Screen.type(a, "1234");
        Screen.click(a, "Open de juiste instelling");
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.cydarex.applock", overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        Screen.click(a, "Opnieuw controleren");
        assertTrue(Screen.shows(a, "Stap 3 van 4"));
        Screen.click(a, "Open Toegankelijkheid");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        accessibility(SERVICE);
        c.pause().resume();
        assertTrue(Screen.shows(a, "Stap 4 van 4"));
        Screen.click(a, "Kies een test-app");
        assertTrue(prefs.setupDone());
        assertTrue(Screen.shows(a, "2. Kies apps met een slot"));
    }

    /**
     * Accessibility is on but overlay is off, so step 2 shows with step 3 already ticked. The
     * wizard opens at the first unmet step, not at step 3.
     */
    @Test public void wizardStepIsTheFirstUnmetRequirement() {
        accessibility(SERVICE);
        prefs.setPin("1234");
        MainActivity a = start();
        Screen.type(a, "1234");
        assertTrue(Screen.shows(a, "Stap 2 van 4"));
        assertTrue(Screen.shows(a, "✅  Stap 3: Toegankelijkheid"));
    }

    @Test public void job4_homeShowsStatusAndOpensSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = home();
        assertTrue(Screen.shows(a, "❌ Toegankelijkheid: uit\n✅ Over andere apps tonen: aan"));
        Screen.click(a, "Toegankelijkheid aanzetten");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Screen.click(a, "Overlay-toestemming controleren");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        Screen.click(a, "Setup stap voor stap bekijken");
        assertTrue(Screen.shows(a, "Stap 3 van 4"));
    }

    /**
     * Neither another package's AppLockService nor an entry in a longer package name that starts
     * with this one counts as on. The upper-cased full name does, so the match ignores case. The
     * short form with a leading dot also counts.
     */
    @Test public void accessibilityMatchesTheFullAndTheShortFormOnly() {
        accessibility("com.other/.AppLockService:com.cydarex.applock.extra/.Other");
        assertTrue(Screen.shows(home(), "Toegankelijkheid: uit"));
        accessibility("com.other/.X:" + SERVICE.toUpperCase());
        assertTrue(Screen.shows(home(), "Toegankelijkheid: aan"));
        accessibility("com.cydarex.applock/.AppLockService");
        assertTrue(Screen.shows(home(), "Toegankelijkheid: aan"));
    }

    /**
     * With biometrics available the status line says so. After one click on the switch the test
     * expects biometricEnabled to be false.
     */
    @Test public void job5_biometricStatusAndSwitch() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        MainActivity a = home();
        assertTrue(Screen.shows(a, "Vingerafdruk/gezicht is beschikbaar op dit toestel."));
        Screen.click(a, "Vingerafdruk/gezicht gebruiken");
        assertFalse(prefs.biometricEnabled());
    }

    /**
     * A wrong old PIN toasts and changes nothing. The right old PIN followed by 5678 and 5679
     * leaves 1234 stored. Two matching 5678 entries store it and return to home.
     */
    @Test public void job6_changePinOnlyWithOldPinAndSameRepeat() {
        MainActivity a = home();
        Screen.click(a, "Pincode wijzigen");
        Screen.type(a, "0000");
        assertEquals("Verkeerde pincode", ShadowToast.getTextOfLatestToast());
        Screen.click(a, "Pincode wijzigen");
        Screen.type(a, "1234");
        Screen.type(a, "5678");
        Screen.type(a, "5679");
        assertTrue(prefs.checkPin("1234"));
        Screen.click(a, "Pincode wijzigen");
        Screen.type(a, "1234");
        Screen.type(a, "5678");
        Screen.type(a, "5678");
        assertTrue(prefs.checkPin("5678"));
        assertTrue(Screen.shows(a, "2. Kies apps met een slot"));
    }

    /**
     * Builds a launcher entry whose activity name is the package plus .Main and whose label is
     * given directly.
     */
    private static ResolveInfo app(String pkg, String label) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        r.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        r.activityInfo.applicationInfo.packageName = pkg;
        r.nonLocalizedLabel = label;
        return r;
    }

    private static void install(ResolveInfo... apps) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Every entry is registered under the same MAIN plus LAUNCHER intent, which is the query
        // the app list is read from.
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo r : apps) shadowOf(pm).addResolveInfoForIntent(launcher, r);
    }

    /**
     * com.alpha is registered twice but shows once. alpha comes before Beta, which plain
     * code-point order would reverse, so sorting ignores case. Settings, system UI, the app
     * registered as home, the launcher package and this app itself are left out. The search trims
     * and ignores case, and matches com.zeta by its package while the label is Beta.
     */
    @Test public void job7_appListBlocksDuplicatesSortsAndFilters() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(homeIntent, app("com.home", "Thuis"));
        install(app("com.zeta", "Beta"), app("com.alpha", "alpha"), app("com.alpha", "alpha"), app("com.android.settings", "Instellingen-app"),
                app("com.android.systemui", "Systeem"), app("com.home", "Thuis"), app("com.sec.android.app.launcher", "Launcher"));
        MainActivity a = home();
        List<String> t = Screen.texts(a);
        assertEquals(1, t.stream().filter("alpha"::equals).count());
        assertTrue(t.indexOf("alpha") < t.indexOf("Beta"));
        for (String gone : new String[] {"Instellingen-app", "Systeem", "Thuis", "Launcher", "com.cydarex.applock"}) assertFalse(gone, t.contains(gone));
        // EditText is a TextView. Its empty text makes it the first view with text "", so the
        // search box must come before any other empty text view.
        EditText search = (EditText) Screen.find(a, "");
        search.setText(" ZETA ");
        assertTrue(Screen.shows(a, "Beta"));
        assertFalse(Screen.shows(a, "alpha"));
        search.setText("xyz");
        assertTrue(Screen.shows(a, "Geen apps gevonden."));
    }

    @Test public void job8_switchLocksAndFreesAnApp() {
        install(app("com.game", "Spel"));
        MainActivity a = home();
        // The switch is found as the third child of the row two levels above the label, so this
        // breaks if the row layout changes.
        Switch sw = (Switch) ((ViewGroup) Screen.find(a, "Spel").getParent().getParent()).getChildAt(2);
        sw.performClick();
        assertTrue(prefs.isLocked("com.game"));
        assertEquals("Spel vergrendeld", ShadowToast.getTextOfLatestToast());
        // With com.game remembered as unlocked, freeing it also clears the remembered unlock to
        // "".
        prefs.setUnlockedPackage("com.game");
        sw.performClick();
        assertFalse(prefs.isLocked("com.game"));
        assertEquals("", prefs.unlockedPackage());
        assertEquals("Spel niet meer vergrendeld", ShadowToast.getTextOfLatestToast());
    }
}
