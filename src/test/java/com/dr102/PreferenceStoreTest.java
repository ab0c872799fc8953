/*
 * Checks with Robolectric that restoreSession clears the logged-in user, any saved push flag and
 * the sent flag of the device id, yet keeps the six case fields and the device id stored before
 * it. A second case shows that with no case saved and an empty device id, restoreSession writes
 * neither back, so both keys read as absent.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dr102.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** restoreSession: everything goes but the saved case profile and the device id. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /**
     * A fresh store per test method, since JUnit builds a new test instance for each one.
     */
    private final PreferenceStore session = new PreferenceStore(RuntimeEnvironment.getApplication());

    @Test
    public void restoreSessionKeepsOnlyTheCaseProfileAndDeviceId() {
        // The user id, a push flag and the sent flag are the values restoreSession must wipe; the
        // case and the device id below must survive it.
        session.saveString("userid", "100");
        session.saveBoolean("doctor_push", true);
        session.setDeviceIdSent(true);
        session.saveCase("Ann", "34", "F", "Pune", "9811111111", "Lee");
        session.setDeviceId("device-1");

        session.restoreSession();

        assertFalse(session.hasUserId());
        assertFalse(session.getBoolean("doctor_push"));
        assertFalse(session.isDeviceIdSent());
        assertEquals("Ann", session.getString("CaseName"));
        assertEquals("34", session.getString("CaseAge"));
        assertEquals("F", session.getString("CaseGender"));
        assertEquals("Pune", session.getString("CaseCity"));
        assertEquals("9811111111", session.getString("CaseMobile"));
        assertEquals("Lee", session.getString("CaseSurname"));
        assertEquals("device-1", session.getDeviceId());
    }

    @Test
    public void restoreSessionWritesNoEmptyCaseOrDeviceId() {
        session.saveString("userid", "100");
        // An empty device id should count as none, so restoreSession must not write it back.
        session.setDeviceId("");

        session.restoreSession();

        assertFalse(session.hasCaseData());
        // The "absent" default tells a key that was never written apart from one written as an
        // empty string.
        assertEquals("absent", session.getStringOrDefault("deviceID", "absent"));
        assertEquals("absent", session.getStringOrDefault("CaseAge", "absent"));
    }
}
