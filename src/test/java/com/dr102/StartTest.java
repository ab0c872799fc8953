/*
 * Starts the app the way the launcher does and checks where the splash screen routes after 3 s,
 * with the API replacement up. With no stored session it opens the login screen and marks it
 * isFromSplash. The stored usertype "Patient" leads to the patient home, "Doctor" to the doctor
 * home and any other type tested to the medical home. Each home shows a custom action bar header
 * titled with the home string. Stopping the splash cancels its pending route, and coming back to
 * it runs the route again.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dr102.common.PreferenceStore;
import com.dr102.ui.LoginActivity;
import com.dr102.ui.SplashActivity;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, with the API server's replacement up: the launcher opens the splash screen, which
 * routes by the stored session after 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    /**
     * Resolves the package's launch intent to check that the launcher opens the splash screen.
     */
    private Intent startFromLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dr102");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // At 2900 ms nothing has started yet; the next 100 ms reaches 3000 ms, when the splash
        // screen starts the next screen and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Any user id will do; only the type decides the route.
     */
    private void storeSession(String userType) {
        PreferenceStore session = new PreferenceStore(RuntimeEnvironment.getApplication());
        session.saveString("userid", "7");
        session.saveString("usertype", userType);
    }

    private void assertHomeWithHeader(Class<? extends Activity> home, Intent started) {
        assertEquals(home.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(home, started).setup().get();
        ActionBar bar = activity.getActionBar();
        // The DISPLAY_SHOW_CUSTOM bit must be set, or the custom header view would not be shown.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        TextView title = bar.getCustomView().findViewById(R.id.tvHeadertext);
        assertEquals(activity.getString(R.string.home), title.getText().toString());
    }

    @Test
    public void noSessionReachesLogin() {
        Intent started = startFromLauncher();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isFromSplash", false));
        // Building the login screen from the splash intent checks that it accepts that intent.
        Robolectric.buildActivity(LoginActivity.class, started).setup();
    }

    @Test
    public void leavingTheSplashCancelsItsRouteAndComingBackStartsItAgain() {
        // No session is stored, so any route this splash takes leads to login.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.pause().stop();
        // 1000 ms before stopping plus 3000 ms after it passes the 3 s mark, so a route that had
        // not been cancelled would have started by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        // Restarting and resuming must schedule the route again, and 3000 ms later it leads to
        // login.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void patientReachesPatientHome() {
        storeSession("Patient");
        assertHomeWithHeader(PatientHomeActivity.class, startFromLauncher());
    }

    @Test
    public void doctorReachesDoctorHome() {
        storeSession("Doctor");
        assertHomeWithHeader(DoctorHomeActivity.class, startFromLauncher());
    }

    @Test
    public void otherUserTypeReachesMedicalHome() {
        // "Laboratory" is neither "Patient" nor "Doctor", so it falls to the medical home.
        storeSession("Laboratory");
        assertHomeWithHeader(MedicalHomeActivity.class, startFromLauncher());
    }
}
