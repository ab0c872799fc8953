/*
 * Wraps a single private SharedPreferences file, named by the app_name string resource, behind
 * key-based getters and setters. It adds helpers for a case record, the device id and whether that
 * id was sent. Each instance makes one editor, and every setter commits through it. restoreSession
 * clears the file and writes back the case fields and the device id.
 */
package com.dr102.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dr102.R;

public class PreferenceStore {

    /**
     * Static, so each new instance replaces the context seen by all instances.
     */
    static Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int mode = Context.MODE_PRIVATE;

    /**
     * The editor is created here without committing; the setters below reuse it and commit after
     * each put.
     */
    @SuppressLint("CommitPrefEdits")
    public PreferenceStore(Context context) {
        PreferenceStore.context = context;
        String prefFileName = PreferenceStore.context.getResources().getString(R.string.app_name);
        prefs = PreferenceStore.context.getSharedPreferences(prefFileName, mode);
        editor = prefs.edit();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    // Clears all preferences but keeps the current case data and the device id
    public void restoreSession() {
        String prevCaseName = "";
        String prevCaseAge = "";
        String prevCaseGender = "";
        String prevCaseCity = "";
        String prevCaseMobile = "";
        String prevCaseSurname = "";
        Boolean hadCase = false;

        // Read before the clear, since getDeviceId returns "" once the key is gone.
        String prevDeviceId = getDeviceId();
        if (hasCaseData()) {
            hadCase = true;
            prevCaseName = getString("CaseName");
            prevCaseAge = getString("CaseAge");
            prevCaseCity = getString("CaseCity");
            prevCaseMobile = getString("CaseMobile");
            prevCaseGender = getString("CaseGender");
            prevCaseSurname = getString("CaseSurname");
        }
        // Everything else, including "userid" and "deviceidsent", is lost here. apply writes the
        // clear asynchronously, while the later saveCase and setDeviceId calls commit
        // synchronously through the same editor.
        editor.clear();
        editor.apply();
        if (hadCase) {
            saveCase(prevCaseName, prevCaseAge, prevCaseGender, prevCaseCity, prevCaseMobile, prevCaseSurname);
        }
        if (!TextUtils.isEmpty(prevDeviceId)) {
            setDeviceId(prevDeviceId);
        }
    }

    public void saveString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void saveCase(String caseName, String caseAge, String caseGender, String caseCity,
                         String caseMobile, String caseSurname) {
        // Each field is committed on its own, so saving a case makes six synchronous writes.
        saveString("CaseName", caseName);
        saveString("CaseAge", caseAge);
        saveString("CaseGender", caseGender);
        saveString("CaseCity", caseCity);
        saveString("CaseMobile", caseMobile);
        saveString("CaseSurname", caseSurname);
    }

    public void saveBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setDeviceIdSent(boolean value) {
        editor.putBoolean("deviceidsent", value);
        editor.commit();
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean hasUserId() {
        return prefs.contains("userid");
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setDeviceId(String deviceId) {
        editor.putString("deviceID", deviceId);
        editor.commit();
    }

    public void saveValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public boolean hasCaseData() {
        // Only CaseName decides whether a case exists; the other five case keys are not checked.
        return prefs.contains("CaseName");
    }

    /**
     * Returns "" both when the key is absent and when an empty id was stored.
     */
    public String getDeviceId() {
        if (prefs.contains("deviceID")) {
            return prefs.getString("deviceID", "");
        }
        return "";
    }

    public boolean isDeviceIdSent() {
        return prefs.getBoolean("deviceidsent", false);
    }

}
