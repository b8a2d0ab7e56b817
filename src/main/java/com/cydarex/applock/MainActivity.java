/*
 * Runs the whole settings side of the app inside one activity by swapping content views: it
 * handles first-run PIN creation, a PIN gate on later launches, a four-step setup wizard that
 * checks the overlay and accessibility permissions, and a home screen for choosing which apps are
 * locked. All lasting state goes through Prefs. The fields unlockedForSettings and inWizard live
 * only as long as this instance and decide which screen onResume rebuilds. Each show method builds
 * its views in code from the current state and replaces the screen with setContentView.
 */
package com.cydarex.applock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    private Prefs prefs;
    private LinearLayout appList;
    /**
     * Set only after a PIN is created or entered correctly. onResume rebuilds a screen only when
     * this is true, so coming back from system settings never skips the gate.
     */
    private boolean unlockedForSettings = false;
    /**
     * Records whether the wizard or the home screen was shown last, so onResume redraws the same
     * one after the user returns from a settings page.
     */
    private boolean inWizard = false;
    /**
     * Holds the first entry during PIN creation until the repeat is compared with it.
     */
    private String firstPin = null;
    /**
     * Filled by loadApps and filtered by renderApps, so each search only filters this list and the
     * package query is not repeated.
     */
    private List<AppItem> allApps = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Without a stored PIN the user must create one first. A new instance starts with
        // unlockedForSettings false, so an existing PIN leads to the gate.
        if (!prefs.hasPin()) showSetupPin();
        else if (!unlockedForSettings) showSettingsGate();
        else showHome();
    }

    @Override protected void onResume() {
        super.onResume();
        // Redraws instead of keeping the old views because a permission may have changed while the
        // user was away. For example, granting overlay moves the wizard from step 2 to step 3.
        if (prefs != null && prefs.hasPin() && unlockedForSettings) {
            // De gebruiker komt van de rechten-/testknop terug.
            if (inWizard) showWizard(); else showHome();
        }
    }

    private void showSetupPin() {
        // Clearing firstPin means a mismatch restarts from the first entry instead of comparing
        // against an old value.
        firstPin = null;
        setContentView(Ui.pinPad(this,
                "Stap 1 van 4\nKies een pincode",
                "Kies 4 cijfers. Onthoud ze goed.",
                pin -> {
                    firstPin = pin;
                    setContentView(Ui.pinPad(MainActivity.this,
                            "Stap 1 van 4\nHerhaal je pincode",
                            "Typ dezelfde 4 cijfers nog een keer.",
                            pin2 -> {
                                // Plain string equality, because nothing is stored yet for
                                // checkPin to compare against.
                                if (pin2.equals(firstPin)) {
                                    // Storing the hash here makes hasPin true, which the wizard's
                                    // step calculation then reads.
                                    prefs.setPin(pin2);
                                    // Counts first-time setup as unlocked, so the wizard and later
                                    // onResume calls don't ask for the new PIN again.
                                    unlockedForSettings = true;
                                    Toast.makeText(MainActivity.this, "✅ Pincode klaar", Toast.LENGTH_SHORT).show();
                                    showWizard();
                                } else {
                                    Toast.makeText(MainActivity.this, "Pincodes zijn niet hetzelfde. Probeer opnieuw.", Toast.LENGTH_LONG).show();
                                    // A mismatch throws away both entries and starts over at the
                                    // first prompt.
                                    showSetupPin();
                                }
                            }));
                }));
    }

    private void showSettingsGate() {
        setContentView(Ui.pinPad(this,
                "Sem App Slot",
                "Typ je pincode om instellingen te openen.",
                pin -> {
                    // A wrong entry redraws the gate, so the next try starts fresh.
                    if (prefs.checkPin(pin)) {
                        unlockedForSettings = true;
                        // setup_done is only set by the wizard's final button, so an unfinished
                        // setup resumes in the wizard.
                        if (!prefs.setupDone()) showWizard(); else showHome();
                    } else {
                        Toast.makeText(this, "Verkeerde pincode", Toast.LENGTH_SHORT).show();
                        showSettingsGate();
                    }
                }));
    }

    private void showWizard() {
        inWizard = true;
        boolean hasPin = prefs.hasPin();
        boolean overlay = overlayEnabled();
        boolean access = accessibilityEnabled();
        // The step is the first unmet requirement, checked in the order PIN, overlay,
        // accessibility. With a PIN and overlay granted but accessibility off, the step is 3. With
        // all three met, it is 4.
        int step = !hasPin ? 1 : (!overlay ? 2 : (!access ? 3 : 4));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this,20), Ui.dp(this,28), Ui.dp(this,20), Ui.dp(this,32));
        scroll.addView(root);

        root.addView(Ui.text(this, "🔒 Sem App Slot", 32, Color.WHITE, true));
        TextView intro = Ui.text(this, "We zetten alles rustig klaar. Doe één stap tegelijk.", 19, Ui.MUTED, false);
        intro.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,16));
        root.addView(intro);

        // Kleine overzicht zodat je weet waar je bent.
        LinearLayout progress = Ui.card(this);
        // Each mark reflects its own condition, not the step. If accessibility is on while overlay
        // is still off, step 3 already shows as done.
        progress.addView(Ui.text(this, (hasPin ? "✅" : "⬜") + "  Stap 1: Pincode", 20, Color.WHITE, true));
        progress.addView(Ui.text(this, (overlay ? "✅" : "⬜") + "  Stap 2: Over andere apps", 20, Color.WHITE, true));
        progress.addView(Ui.text(this, (!access ? "⬜" : "✅") + "  Stap 3: Toegankelijkheid", 20, Color.WHITE, true));
        // Step 4 has no stored condition to check, so it is shown as the current step rather than
        // as done.
        progress.addView(Ui.text(this, (step == 4 ? "👉" : "⬜") + "  Stap 4: Test met één app", 20, Color.WHITE, true));
        root.addView(progress);

        LinearLayout action = Ui.card(this);
        if (step == 1) {
            action.addView(Ui.text(this, "Stap 1 van 4", 18, Ui.MINT, true));
            action.addView(Ui.text(this, "Kies een pincode", 28, Color.WHITE, true));
            action.addView(Ui.text(this, "Kies 4 cijfers die je goed onthoudt.", 19, Ui.MUTED, false));
            Button go = Ui.button(this, "Pincode kiezen", Ui.ACCENT);
            go.setTextSize(20);
            // Clears inWizard before the PIN flow, which calls showWizard by itself once both
            // entries match.
            go.setOnClickListener(v -> { inWizard = false; showSetupPin(); });
            action.addView(go);
        } else if (step == 2) {
            action.addView(Ui.text(this, "Stap 2 van 4", 18, Ui.MINT, true));
            action.addView(Ui.text(this, "Slot boven apps tonen", 28, Color.WHITE, true));
            action.addView(Ui.text(this, "Tik op de grote knop.\n\nZet dan het schakelaartje bij Sem App Slot AAN.\n\nGa daarna terug naar deze app.", 20, Ui.MUTED, false));
            Button go = Ui.button(this, "Open de juiste instelling", Ui.ACCENT);
            go.setTextSize(20);
            // The package URI opens this app's own overlay toggle rather than the general list of
            // apps.
            go.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
            action.addView(go);
        } else if (step == 3) {
            action.addView(Ui.text(this, "Stap 3 van 4", 18, Ui.MINT, true));
            action.addView(Ui.text(this, "Bewaking aanzetten", 28, Color.WHITE, true));
            action.addView(Ui.text(this, "Tik op de grote knop.\n\nZoek: Sem App Slot bewaking\n\nTik erop en zet hem AAN.\n\nGa daarna terug naar deze app.", 20, Ui.MUTED, false));
            Button go = Ui.button(this, "Open Toegankelijkheid", Ui.ACCENT);
            go.setTextSize(20);
            // This intent opens the general accessibility list, which is why the text tells the
            // user which entry to look for.
            go.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
            action.addView(go);
        } else {
            action.addView(Ui.text(this, "Stap 4 van 4", 18, Ui.MINT, true));
            action.addView(Ui.text(this, "🎉 Bijna klaar!", 28, Color.WHITE, true));
            action.addView(Ui.text(this, "Kies eerst één app om te testen, bijvoorbeeld een spel.\n\nZet het schakelaartje aan en open die app.", 20, Ui.MUTED, false));
            Button go = Ui.button(this, "Kies een test-app", Ui.ACCENT);
            go.setTextSize(20);
            // Marking setup done here is what later sends the gate to the home screen instead of
            // the wizard.
            go.setOnClickListener(v -> { prefs.setSetupDone(true); inWizard = false; Toast.makeText(this, "Kies één app en test het slot", Toast.LENGTH_LONG).show(); showHome(); });
            action.addView(go);
        }

        // Only the permission steps can change outside this app, so only they get a button that
        // recomputes the step.
        if (step == 2 || step == 3) {
            Button again = Ui.button(this, "Opnieuw controleren", Ui.CARD2);
            again.setTextSize(19);
            again.setOnClickListener(v -> showWizard());
            action.addView(again);
        }
        root.addView(action);

        TextView safe = Ui.text(this, "Sem App Slot verzamelt geen gegevens en heeft geen internet.", 16, Ui.MUTED, false);
        safe.setPadding(0, Ui.dp(this,12), 0, 0);
        root.addView(safe);
        setContentView(scroll);
    }

    /**
     * Reads the colon-separated list of enabled accessibility services from secure settings and
     * looks for this app's service. An entry matches if it equals the full flattened component
     * name, ignoring case, or if it starts with this package and ends with "/.AppLockService", the
     * short form used for a class in the package root. A null setting means no service is enabled,
     * so the method returns false.
     */
    private boolean accessibilityEnabled() {
        ComponentName cn = new ComponentName(this, AppLockService.class);
        String value = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (value == null) return false;
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(value);
        while (splitter.hasNext()) {
            String item = splitter.next();
            if (cn.flattenToString().equalsIgnoreCase(item) || item.endsWith("/.AppLockService") && item.startsWith(getPackageName())) return true;
        }
        return false;
    }

    private boolean overlayEnabled() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Maps the canAuthenticate result to a status line for the settings card. Any other code, or
     * an exception from the service lookup or the call, gives a message saying the PIN still
     * works.
     */
    private String biometricStatus() {
        try {
            BiometricManager bm = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
            int result = bm.canAuthenticate();
            if (result == BiometricManager.BIOMETRIC_SUCCESS) return "Vingerafdruk/gezicht is beschikbaar op dit toestel.";
            if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "Er is nog geen vingerafdruk/gezicht ingesteld op dit toestel.";
            if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) return "Dit toestel heeft geen bruikbare biometrie gevonden.";
            return "Biometrie is nu niet beschikbaar. Pincode werkt altijd.";
        } catch (Exception e) { return "Biometrie kon niet worden gecontroleerd. Pincode werkt altijd."; }
    }

    /**
     * Rebuilds the home screen from scratch: the permission status, the biometric and PIN
     * settings, and a searchable list of launchable apps, each with a lock switch.
     */
    private void showHome() {
        // Clearing inWizard makes onResume come back to this screen after one of the settings
        // buttons is used.
        inWizard = false;
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this,20), Ui.dp(this,24), Ui.dp(this,20), Ui.dp(this,32));
        scroll.addView(root);

        root.addView(Ui.text(this, "🔒 Sem App Slot", 30, Color.WHITE, true));
        TextView sub = Ui.text(this, "Kies zelf welke apps een slot krijgen. Ontgrendelen kan met je pincode en, als je toestel het ondersteunt, met vingerafdruk of gezicht.", 16, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,14)); root.addView(sub);

        LinearLayout perm = Ui.card(this);
        perm.addView(Ui.text(this, "1. Zet de bewaking aan", 20, Color.WHITE, true));
        // Both statuses are read when the screen is built. Because onResume calls showHome again,
        // returning from settings refreshes them.
        boolean access = accessibilityEnabled();
        boolean overlay = overlayEnabled();
        perm.addView(Ui.text(this, (access ? "✅" : "❌") + " Toegankelijkheid: " + (access ? "aan" : "uit") + "\n" + (overlay ? "✅" : "❌") + " Over andere apps tonen: " + (overlay ? "aan" : "uit") + "\n\nToegankelijkheid ziet alleen welke app opent. “Over andere apps” is nodig om het slot meteen boven die app te tonen. Er wordt niets verzonden.", 15, Ui.MUTED, false));
        Button btn = Ui.button(this, access ? "Toegankelijkheid controleren" : "Toegankelijkheid aanzetten", Ui.ACCENT);
        btn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))); perm.addView(btn);
        Button overlayBtn = Ui.button(this, overlay ? "Overlay-toestemming controleren" : "Over andere apps toestaan", Ui.CARD2);
        overlayBtn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))); perm.addView(overlayBtn);
        Button wizard = Ui.button(this, "Setup stap voor stap bekijken", Ui.CARD2);
        wizard.setOnClickListener(v -> showWizard()); perm.addView(wizard);
        root.addView(perm);

        LinearLayout settings = Ui.card(this);
        settings.addView(Ui.text(this, "Instellingen", 20, Color.WHITE, true));
        settings.addView(Ui.text(this, biometricStatus(), 15, Ui.MUTED, false));
        // The switch writes straight to Prefs on every change, so there is no separate save step.
        Switch bio = new Switch(this); bio.setText("Vingerafdruk/gezicht gebruiken"); bio.setTextColor(Color.WHITE); bio.setTextSize(16); bio.setChecked(prefs.biometricEnabled()); bio.setPadding(0, Ui.dp(this,12), 0, Ui.dp(this,8)); bio.setOnCheckedChangeListener((b,c) -> prefs.setBiometricEnabled(c)); settings.addView(bio);
        Button changePin = Ui.button(this, "Pincode wijzigen", Ui.CARD2);
        changePin.setOnClickListener(v -> showChangePin()); settings.addView(changePin);
        root.addView(settings);

        LinearLayout apps = Ui.card(this);
        apps.addView(Ui.text(this, "2. Kies apps met een slot", 20, Color.WHITE, true));
        apps.addView(Ui.text(this, "Zet het schakelaartje aan bij apps die je wilt vergrendelen. Sem App Slot, Instellingen en je startscherm staan er bewust niet tussen, zodat je jezelf niet buitensluit.", 15, Ui.MUTED, false));
        EditText search = new EditText(this); search.setHint("Zoek een app…"); search.setHintTextColor(Ui.MUTED); search.setTextColor(Color.WHITE); search.setSingleLine(true); search.setBackground(Ui.round(Ui.CARD2,16,this)); search.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,12));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); sl.setMargins(0,Ui.dp(this,14),0,Ui.dp(this,8)); search.setLayoutParams(sl); apps.addView(search);
        // appList is kept in a field so that renderApps can refill it while the rest of the screen
        // stays in place.
        appList = new LinearLayout(this); appList.setOrientation(LinearLayout.VERTICAL); apps.addView(appList); root.addView(apps);

        TextView warn = Ui.text(this, "Let op: zonder root kan Android een slot nooit 100% onomzeilbaar maken. Iemand met je toestelpincode kan toegankelijkheid uitzetten in Instellingen. Bewaar je pincode goed: als je hem vergeet, moet je Sem App Slot verwijderen en opnieuw instellen.", 14, Ui.MUTED, false);
        warn.setPadding(0, Ui.dp(this,14), 0, 0); root.addView(warn);

        setContentView(scroll);
        // loadApps must run before renderApps, since rendering only filters allApps. The empty
        // query shows every app.
        loadApps(); renderApps("");
        // The listener is attached after the first render. Each keystroke then filters the full
        // list again.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ renderApps(s.toString()); } public void afterTextChanged(Editable s){} });
    }

    /**
     * Asks for three entries in turn: the current PIN, the new PIN and the repeat. A wrong current
     * PIN or a mismatched repeat returns home with the old PIN kept. Only a matching repeat calls
     * setPin, which also stores a new salt.
     */
    private void showChangePin() {
        setContentView(Ui.pinPad(this, "Oude pincode", "Typ eerst je huidige pincode.", pin -> {
            if (!prefs.checkPin(pin)) { Toast.makeText(this, "Verkeerde pincode", Toast.LENGTH_SHORT).show(); showHome(); return; }
            setContentView(Ui.pinPad(this, "Nieuwe pincode", "Kies 4 nieuwe cijfers.", pin1 -> setContentView(Ui.pinPad(this, "Herhaal nieuwe pincode", "Typ dezelfde 4 cijfers nog een keer.", pin2 -> {
                if (pin2.equals(pin1)) { prefs.setPin(pin2); Toast.makeText(this, "Pincode gewijzigd", Toast.LENGTH_SHORT).show(); }
                else Toast.makeText(this, "Pincodes zijn niet hetzelfde", Toast.LENGTH_LONG).show();
                showHome();
            }))));
        }));
    }

    private void loadApps() {
        // Lists activities that have a launcher entry. An app with several launcher activities
        // appears only once, because seen.add returns false for a package it already holds.
        PackageManager pm = getPackageManager(); Intent i = new Intent(Intent.ACTION_MAIN, null); i.addCategory(Intent.CATEGORY_LAUNCHER); List<ResolveInfo> list = pm.queryIntentActivities(i,0); Set<String> seen = new HashSet<>(); Set<String> blocked = new HashSet<>();
        // These packages are left off the list so the user cannot lock this app, system settings
        // or the system UI and shut themselves out.
        blocked.add(getPackageName()); blocked.add("com.android.settings"); blocked.add("com.samsung.android.settings"); blocked.add("com.android.systemui");
        // The current default home app is looked up at runtime and blocked as well, on top of the
        // two fixed launcher packages below.
        Intent home = new Intent(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME); ResolveInfo defHome = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY); if (defHome!=null && defHome.activityInfo!=null) blocked.add(defHome.activityInfo.packageName);
        blocked.add("com.sec.android.app.launcher"); blocked.add("com.google.android.apps.nexuslauncher");
        // Cleared first because showHome calls loadApps on every rebuild, which would otherwise
        // add duplicate entries.
        allApps.clear();
        // A missing label falls back to the package name, so every item has a non-null sort and
        // search key.
        for (ResolveInfo r : list) { if (r.activityInfo == null) continue; String pkg=r.activityInfo.packageName; if(blocked.contains(pkg) || !seen.add(pkg)) continue; CharSequence label=r.loadLabel(pm); if(label==null) label=pkg; allApps.add(new AppItem(label.toString(), pkg, r.loadIcon(pm))); }
        // Sorts ignoring case, so "maps" lands between "Camera" and "YouTube".
        Collections.sort(allApps, (a,b)->a.label.compareToIgnoreCase(b.label));
    }

    private void renderApps(String query) {
        // Returns early if the home screen has not been built, since appList is created only in
        // showHome.
        if (appList == null) return;
        // The query is trimmed and lower-cased, and each label and package is lower-cased before
        // matching. Typing " Cam " therefore matches a label "Camera" as a substring on either
        // field.
        appList.removeAllViews(); String q = query==null ? "" : query.trim().toLowerCase(); int shown=0;
        for(AppItem a : allApps){ if(!q.isEmpty() && !a.label.toLowerCase().contains(q) && !a.pkg.toLowerCase().contains(q)) continue; shown++; LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,Ui.dp(this,9),0,Ui.dp(this,9));
            ImageView icon=new ImageView(this); icon.setImageDrawable(a.icon); LinearLayout.LayoutParams il=new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)); il.setMargins(0,0,Ui.dp(this,12),0); icon.setLayoutParams(il); row.addView(icon);
            LinearLayout text=new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); text.addView(Ui.text(this,a.label,17,Color.WHITE,true)); text.addView(Ui.text(this,a.pkg,12,Ui.MUTED,false)); row.addView(text);
            // Each switch starts from the stored lock state and writes every toggle to Prefs.
            // Turning a lock off also goes through Prefs.setLocked's clearing of a remembered
            // unlocked package.
            Switch sw=new Switch(this); sw.setChecked(prefs.isLocked(a.pkg)); sw.setOnCheckedChangeListener((b,c)->{prefs.setLocked(a.pkg,c); Toast.makeText(this,a.label+(c?" vergrendeld":" niet meer vergrendeld"),Toast.LENGTH_SHORT).show();}); row.addView(sw); appList.addView(row);
        }
        // When nothing matches the query, a single message row is shown in place of the list.
        if(shown==0){TextView empty=Ui.text(this,"Geen apps gevonden.",16,Ui.MUTED,false);empty.setPadding(0,Ui.dp(this,16),0,Ui.dp(this,16));appList.addView(empty);}    }

    /**
     * A simple holder created on each load. label serves as the sort and search key, and pkg as
     * the key into Prefs.
     */
    static class AppItem { String label,pkg; Drawable icon; AppItem(String l,String p,Drawable i){label=l;pkg=p;icon=i;} }
}
