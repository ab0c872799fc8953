/*
 * Drives the account screens under Robolectric against the server field inherited from ServerTest,
 * clicking real views and then checking three things: which activity was started next, what the
 * app stored in its PreferenceStore session, and which calls or form fields reached the server.
 * Each test builds its own starting state, by verifying a patient account, by saving session keys
 * directly, or through the signUp and storeSession helpers. Replies are awaited with idleUntil, or
 * by advancing the main looper's clock, so that assertions run only after the app has handled the
 * reply on the main thread.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dr102.common.PreferenceStore;
import com.dr102.ui.ChangePassowrdActivity;
import com.dr102.ui.LoginActivity;
import com.dr102.ui.OTPActivity;
import com.dr102.ui.SignUpActivity;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: log in, sign up and verify, passwords, sponsors, device registration, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

    /**
     * One mobile number shared by the patient scenarios; signUp, verifiedPatient and the case that
     * storeSession saves all use it, so the mobilenumber assertions compare against this constant.
     */
    private static final String PATIENT_MOBILE = "9811111111";

    @Test
    public void logInReachesTheHomeOfEachRole() throws Exception {
        // The patient account is created and verified first, while the doctor and laboratory
        // numbers below log in with pass1234 without being created, so the server already holds
        // those accounts.
        String patientId = verifiedPatient(PATIENT_MOBILE, "abcd");
        Intent home = logIn(PATIENT_MOBILE, "abcd", PatientHomeActivity.class);
        assertTrue(home.getBooleanExtra("isFromLoginExtra", false));
        assertEquals(patientId, session().getString("userid"));
        assertEquals(PATIENT_MOBILE, session().getString("mobilenumber"));
        assertEquals("Patient", session().getString("usertype"));

        // Each logIn overwrites the session keys, so the assertions after this call read the
        // doctor's values, not the patient's.
        logIn("9000000001", "pass1234", DoctorHomeActivity.class);
        assertEquals("1", session().getString("userid"));
        // name and doctor_type are separate keys; joining them with a space turns two checks into
        // one readable comparison.
        assertEquals("Dr Asha Rao Dentist", session().getString("name") + " " + session().getString("doctor_type"));
        assertEquals("BDS", session().getString("degree"));
        assertEquals("Smile Dental Clinic", session().getString("clinic"));
        assertEquals("10am-1pm", session().getString("timing"));
        assertEquals("y", session().getString("doctor_open"));
        assertTrue(session().getBoolean("doctor_push"));

        // A login with this number lands on MedicalHomeActivity even though the stored usertype is
        // Laboratory, not Medical.
        logIn("9000000012", "pass1234", MedicalHomeActivity.class);
        assertEquals("Laboratory", session().getString("usertype"));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.login_activity_etmobileNumber, "9000000001");
        type(login, R.id.login_activity_etpassword, "wrong");
        login.findViewById(R.id.login_activity_tvLogin).performClick();
        assertEquals(login.getString(R.string.loginerror), shownMessage());
        // A null next-started activity proves that the rejected login left the user on the login
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyMobileShowsItsMessageAndSendsNothing() {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.login_activity_etpassword, "pass1234");
        login.findViewById(R.id.login_activity_tvLogin).performClick();
        assertEquals(login.getString(R.string.v_mbl_number), shownMessage());
        // Validation runs before any request is made, so with the mobile field empty the server's
        // call log stays empty.
        assertTrue(server.calls().isEmpty());
    }

    /**
     * Fills the sign-up form with a matching password and confirmation, then opens the OTP screen
     * from the intent that sign-up started. hasUserId is still false at that point, so sign-up
     * alone does not log the user in; only the code step leads to the home screen.
     */
    private OTPActivity signUp(String mobile) {
        SignUpActivity signUp = open(SignUpActivity.class, null);
        type(signUp, R.id.signup_activity_etmobileNumber, mobile);
        type(signUp, R.id.signup_activity_etpassword, "abcd");
        type(signUp, R.id.signup_activity_etconfirempassword, "abcd");
        signUp.findViewById(R.id.signup_activity_tvSignup).performClick();
        Intent otp = nextStarted(signUp, OTPActivity.class);
        assertFalse(session().hasUserId());
        return open(OTPActivity.class, otp);
    }

    @Test
    public void signUpThenTheSentCodeReachesPatientHome() {
        OTPActivity otp = signUp(PATIENT_MOBILE);
        // lastOtp returns the code the server generated for this mobile, so the test types exactly
        // what the user would have received.
        type(otp, R.id.otp_activity_etOOTP, server.lastOtp(PATIENT_MOBILE));
        otp.findViewById(R.id.otp_activity_tvSubmit).performClick();
        Intent home = nextStarted(otp, PatientHomeActivity.class);
        assertTrue(home.getBooleanExtra("isFromLoginExtra", false));
        assertEquals(PATIENT_MOBILE, session().getString("mobilenumber"));
        assertEquals("Patient", session().getString("usertype"));
    }

    @Test
    public void wrongCodeShowsTheMessageAndResendWaitsItsDelay() {
        OTPActivity otp = signUp(PATIENT_MOBILE);
        String firstCode = server.lastOtp(PATIENT_MOBILE);
        // Appending a digit to the real code guarantees that it does not match.
        type(otp, R.id.otp_activity_etOOTP, firstCode + "9");
        otp.findViewById(R.id.otp_activity_tvSubmit).performClick();
        // A wrong code is reported in an AlertDialog, not a toast; its positive button is pressed
        // to dismiss it before the resend view is used.
        android.app.AlertDialog wrong = shownDialog();
        assertEquals("Invalid OTP", shadowOf(wrong).getMessage().toString());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View resend = otp.findViewById(R.id.otp_activity_tvResendOtp);
        assertEquals(View.GONE, resend.getVisibility());
        // idleFor advances the looper's fake clock without sleeping; after 30 seconds the hidden
        // resend view must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Tapping resend hides the view again, and the test waits for that before it reads the
        // toast and the new code.
        idleUntil(() -> resend.getVisibility() == View.GONE);
        assertEquals(otp.getString(R.string.otp_sent), ShadowToast.getTextOfLatestToast());
        assertNotEquals(firstCode, server.lastOtp(PATIENT_MOBILE));
        // The 30-second delay restarts after each resend: at 29 seconds the view is still hidden,
        // and one more second makes it visible and enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.GONE, resend.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.isEnabled() && resend.getVisibility() == View.VISIBLE);
    }

    @Test
    public void forgotPasswordShowsTheReplyInTheSnackbar() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.login_activity_tvForgotPassword).performClick();
        android.app.AlertDialog prompt = shownDialog();
        ((EditText) prompt.findViewById(R.id.prompt_forgotpassword_etmobileNumber)).setText("9000000003");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ViewGroup content = login.findViewById(android.R.id.content);
        // The Snackbar is added as the last child of the content frame; the test waits until that
        // last child is a LinearLayout and then reads the message from the layout's first child.
        idleUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
        LinearLayout bar = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals("A new password has been sent to your mobile", ((TextView) bar.getChildAt(0)).getText().toString());
        // lastForm gives the fields of the latest forgotpassword request, which proves that the
        // number typed in the prompt was the one sent.
        assertEquals("9000000003", server.lastForm("forgotpassword").get("mobile"));
    }

    @Test
    public void changedPasswordClosesTheScreenAndThenLogsIn() throws Exception {
        String id = verifiedPatient(PATIENT_MOBILE, "abcd");
        // userid is saved by hand so that the screen has a logged-in user without going through
        // the login screen.
        session().saveString("userid", id);
        ChangePassowrdActivity change = open(ChangePassowrdActivity.class, null);
        type(change, R.id.changepassword_activity_etOldPassowrd, "abcd");
        type(change, R.id.changepassowrd_activity_etnewpassword, "wxyz");
        type(change, R.id.changepassowrd_activity_etconfirempassword, "wxyz");
        change.findViewById(R.id.changepassowrd_activity_tvSubmit).performClick();
        android.app.AlertDialog done = shownDialog();
        assertEquals("Password changed", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the OK click lets the dismissal run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(change.isFinishing());

        // A successful login with the new password proves the server stored it.
        logIn(PATIENT_MOBILE, "wxyz", PatientHomeActivity.class);
    }

    @Test
    public void differentConfirmationShowsItsMessageAndSendsNothing() {
        // userid is set only so the screen has a user; because the confirmation differs, the form
        // is rejected on the device and no request goes out.
        session().saveString("userid", "1");
        ChangePassowrdActivity change = open(ChangePassowrdActivity.class, null);
        type(change, R.id.changepassword_activity_etOldPassowrd, "pass1234");
        type(change, R.id.changepassowrd_activity_etnewpassword, "wxyz");
        type(change, R.id.changepassowrd_activity_etconfirempassword, "wxyq");
        change.findViewById(R.id.changepassowrd_activity_tvSubmit).performClick();
        assertEquals(change.getString(R.string.v_Passwordnotmatched), shownMessage());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void homeAfterLoginShowsOneGridItemPerSponsor() throws Exception {
        verifiedPatient(PATIENT_MOBILE, "abcd");
        // The home screen is opened with the intent that logIn returned, so it carries
        // isFromLoginExtra, the path on which the sponsor dialog is expected.
        open(PatientHomeActivity.class, logIn(PATIENT_MOBILE, "abcd", PatientHomeActivity.class));
        // The dialog appears asynchronously, so the test waits until the latest dialog exists and
        // is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sponsors = ShadowDialog.getLatestDialog();
        ViewGroup grid = sponsors.findViewById(R.id.rvImageSponser);
        // The grid is the first child of rvImageSponser, and its adapter count is the number of
        // sponsors shown, three here.
        assertEquals(3, ((GridView) grid.getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void homeRegistersTheStoredDeviceOnce() throws Exception {
        String id = verifiedPatient(PATIENT_MOBILE, "abcd");
        PreferenceStore session = session();
        session.saveString("userid", id);
        session.saveString("usertype", "Patient");
        session.setDeviceId("device-1");
        open(PatientHomeActivity.class, null);
        // Waiting on the isDeviceIdSent flag, rather than on the request, also makes sure the app
        // has handled the updateprofile reply.
        idleUntil(() -> session().isDeviceIdSent());
        assertEquals("device-1", server.lastForm("updateprofile").get("device_id"));
        assertEquals(id, server.lastForm("updateprofile").get("user_id"));

        open(PatientHomeActivity.class, null);
        // The second home screen also loads the case count, so a second getcasecountforpatient
        // call shows that its startup requests have run; updateprofile must still have been sent
        // only once, because the sent flag stays set.
        idleUntil(() -> server.calls().stream().filter("getcasecountforpatient"::equals).count() == 2);
        assertEquals(1, server.calls().stream().filter("updateprofile"::equals).count());
    }

    /**
     * Shared check for each home screen: it confirms the logout dialog, then expects LoginActivity
     * to start, the home screen to finish, the userid to be gone and the usertype to be empty,
     * while the saved case name and the device id survive the logout.
     */
    private void logOutKeepsCaseAndDevice(Activity home, Runnable tapLogout) {
        tapLogout.run();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(session().hasUserId());
        assertEquals("", session().getString("usertype"));
        assertEquals("Ann", session().getString("CaseName"));
        assertEquals("device-1", session().getDeviceId());
    }

    /**
     * Seeds a logged-in session with a saved case and a device already marked as sent, so that
     * logout has both case data and device data to keep.
     */
    private void storeSession(String id, String type) {
        PreferenceStore session = session();
        session.saveString("userid", id);
        session.saveString("usertype", type);
        session.saveCase("Ann", "34", "F", "Pune", PATIENT_MOBILE, "Lee");
        session.setDeviceId("device-1");
        session.setDeviceIdSent(true);
    }

    @Test
    public void logOutFromEachHomeClearsTheSessionButKeepsCaseAndDevice() {
        storeSession("100", "Patient");
        PatientHomeActivity patientHome = open(PatientHomeActivity.class, null);
        ListView patientRows = patientHome.findViewById(R.id.lvPatientHome);
        // The patient home logs out from list position 9 and the doctor home from position 6;
        // performItemClick with a null view still reaches the list's item-click listener. The
        // medical home uses its own logout view instead.
        logOutKeepsCaseAndDevice(patientHome, () -> patientRows.performItemClick(null, 9, 0));

        storeSession("1", "Doctor");
        DoctorHomeActivity doctorHome = open(DoctorHomeActivity.class, null);
        ListView doctorRows = doctorHome.findViewById(R.id.lvPatientHome);
        logOutKeepsCaseAndDevice(doctorHome, () -> doctorRows.performItemClick(null, 6, 0));

        storeSession("11", "Medical");
        MedicalHomeActivity medicalHome = open(MedicalHomeActivity.class, null);
        logOutKeepsCaseAndDevice(medicalHome,
                () -> medicalHome.findViewById(R.id.activity_medicalHome_tvLogout).performClick());
    }
}
