/*
 * Drives the two push services against the running API replacement. A token refresh stores the new
 * token and clears its sent flag, and the next home screen then posts that token to updateprofile.
 * A message becomes a notification whose title and text come from the data's "title" and
 * "message", with "Dr102" and the message body used where these are missing. Tapping it opens the
 * home of the stored user type with IsFromPush set to "Y". The receive helper picks the newest
 * notification by its time, then waits for the real clock to move on before returning.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dr102.common.PreferenceStore;
import com.dr102.notification.MyFirebaseInstanceIDService;
import com.dr102.notification.MyFirebaseMessagingService;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push jobs: a new token reaches the replacement, a message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    /**
     * Writes the id and type that the home screens and the push services read from the session.
     */
    private static void storeSession(String id, String type) {
        PreferenceStore session = session();
        session.saveString("userid", id);
        session.saveString("usertype", type);
    }

    @Test
    public void refreshedTokenIsSentByTheNextHomeScreen() {
        // The old token starts out marked as sent, so the refresh must both replace it and clear
        // the flag.
        storeSession("11", "Medical");
        session().setDeviceId("old-token");
        session().setDeviceIdSent(true);
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, session().getDeviceId());
        assertFalse(session().isDeviceIdSent());

        // No intent is needed: the home screen reads the unsent token from the session and posts
        // it itself.
        open(MedicalHomeActivity.class, null);
        // The post goes out on Volley's threads, so the test waits until the home screen records
        // it as sent.
        idleUntil(() -> session().isDeviceIdSent());
        assertEquals(token, server.lastForm("updateprofile").get("device_id"));
        assertEquals("11", server.lastForm("updateprofile").get("user_id"));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands the message to the service as the messaging host does; returns the notification it posted. */
    private static Notification receive(Map<String, String> data, String body) {
        // Passes the data map and the notification body exactly as the test gives them, nulls
        // included.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("sender", data, body));
        // With two or more notifications posted, the largest when value is the one this call just
        // posted.
        Notification newest = Collections.max(shadowOf(notifications()).getAllNotifications(),
                Comparator.comparingLong(n -> n.when));
        // Messages arrive at different times. The service numbers each notification by the real clock,
        // which idleFor does not move, so real time must move on too before the next message comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Busy-waits until System.currentTimeMillis returns a different value, at least one
        // millisecond after posting.
        long posted = System.currentTimeMillis();
        while (System.currentTimeMillis() == posted) {
            Thread.onSpinWait();
        }
        return newest;
    }

    /**
     * Checks the title and text extras, then the saved intent behind the tap: its target class and
     * its IsFromPush flag.
     */
    private static void assertShown(Notification notification, String title, String text, Class<?> home) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(home.getName(), intent.getComponent().getClassName());
        assertEquals("Y", intent.getStringExtra("IsFromPush"));
    }

    @Test
    public void eachMessageIsANotificationOpeningTheStoredUsersHome() {
        storeSession("100", "Patient");
        Map<String, String> data = Map.of("message", "Token 3 is running", "title", "Dr Asha Rao");
        assertShown(receive(data, "Your token"), "Dr Asha Rao", "Token 3 is running", PatientHomeActivity.class);
        receive(data, "Your token");
        // Two entries remain, so the second message got its own number and did not replace the
        // first.
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void notificationBodyAndAppNameStandWhereTheDataHasNoMessageOrTitle() {
        storeSession("100", "Patient");
        // With no data at all, the title falls back to "Dr102" and the text to the body.
        assertShown(receive(null, "Your token"), "Dr102", "Your token", PatientHomeActivity.class);
        assertShown(receive(Map.of("title", "Dr Asha Rao"), "Your token"), "Dr Asha Rao", "Your token",
                PatientHomeActivity.class);
        // A null body does no harm when the data carries a message.
        assertShown(receive(Map.of("message", "Clinic closed"), null), "Dr102", "Clinic closed",
                PatientHomeActivity.class);
    }

    @Test
    public void doctorsOpenTheirHomeAndAllStaffTheMedicalHome() {
        // "Doctor" leads to the doctor home, while another staff type such as "X-ray" leads to the
        // medical home.
        storeSession("1", "Doctor");
        assertShown(receive(null, "New case"), "Dr102", "New case", DoctorHomeActivity.class);
        storeSession("13", "X-ray");
        assertShown(receive(null, "New case"), "Dr102", "New case", MedicalHomeActivity.class);
    }
}
