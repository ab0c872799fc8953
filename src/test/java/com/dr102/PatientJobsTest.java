/*
 * Exercises the patient screens under Robolectric against the server held by ServerTest. Each test
 * stores a patient session, seeds data with direct server calls, opens activities, and waits with
 * idleUntil until replies reach their lists. It then checks rows, dialogs, started intents and the
 * forms the server received. Data must be seeded before a screen is opened, since the tests expect
 * each screen to load when it starts and then wait for rows. The helpers flatten views to text,
 * nudge a list's scroll listener so it asks for its next page, and read whether the loading dialog
 * is up.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dr102.common.LoadingDialog;
import com.dr102.model.CaseRecord;
import com.dr102.model.Doctor;
import com.dr102.model.Patient;
import com.dr102.ui.ChangePassowrdActivity;
import com.dr102.ui.doctor.DoctorLIstActivity;
import com.dr102.ui.doctor.DoctorTypeActivity;
import com.dr102.ui.lab.LabTokenDetailActivity;
import com.dr102.ui.medical.MedicalTokenDetailActivity;
import com.dr102.ui.patient.OnlineCaseActivity;
import com.dr102.ui.patient.PatientHistoryActivity;
import com.dr102.ui.patient.PatientHistoryDetailActivity;
import com.dr102.ui.patient.PatientHomeActivity;
import com.dr102.ui.patient.PatientLabHistoryActivity;
import com.dr102.ui.patient.TokenDetailActivity;
import com.dr102.ui.patient.TokenListActivity;
import com.dr102.ui.xray.XrayTokenDetailActivity;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The patient jobs: find a doctor, book a case, follow the token, read the history. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest extends ServerTest {

    /**
     * The booking test never types a mobile number but expects this one in the addcase form, so it
     * has to match the number patient saves in the session.
     */
    static final String MOBILE = "9822222222";
    /**
     * Fine and coarse are granted together, and the tests set a GPS last-known location so the
     * doctor list has a position to send.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** A verified patient whose session is stored as login stores it; returns the id. */
    String patient() throws Exception {
        // The returned id becomes userid in the session below, which is the patient the screens
        // ask about.
        String id = verifiedPatient(MOBILE, "abcd");
        session().saveString("userid", id);
        session().saveString("mobilenumber", MOBILE);
        session().saveString("usertype", "Patient");
        return id;
    }

    /** Books a case for the patient with the doctor at the replacement, as another device would. */
    JSONObject book(String patientId, String doctorId, String name) throws Exception {
        // Age 30 and gender F are what the old-case test later finds in the locked form.
        // is_emergency and free_visit are both n, so these cases never take the free-visit path.
        return call("addcase", "user_id", patientId, "doctor_id", doctorId, "name", name, "age", "30",
                "gender", "F", "city", "Pune", "mobile", MOBILE, "is_emergency", "n", "free_visit", "n");
    }

    /** Every text shown under the view, one per line. */
    static String texts(View view) {
        // A TextView ends the walk and its text is read whatever its visibility; EditText and
        // Button extend TextView, so typed and button text is included too.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // Only a group's visibility is checked, so a hidden group drops everything under it. For
        // example, a shown row holding TextViews "Token" and ": 2" gives "Token\n: 2\n".
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Scrolls the list to its last row and lets it come to rest there. */
    static void scrollToEnd(ListView list) {
        // Each caller waits for rows first, so the index is at least 0; on an empty list it would
        // be -1.
        list.setSelection(list.getCount() - 1);
        // Idling lets the selection lay out before the listener hears that scrolling stopped, so
        // the screen sees its last row in place.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's own listener is called directly with the idle state, which is the moment a
        // paging list checks whether it is at its end. getOnScrollListener gives null if the
        // screen set none, and this line would then throw.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Each step moves half the height of whichever row is now on top and then idles so rows are
     * laid out and recycled. Four steps move about two rows. The list needs at least one child, or
     * getChildAt(0) is null.
     */
    static void scrollHalfRows(ListView list, int times) {
        for (int i = 0; i < times; i++) {
            list.scrollListBy(list.getChildAt(0).getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first text of every row, each followed by ';'. */
    static String names(ListView list) {
        // Every adapter position gets a fresh row view, with null as the recycled view, so rows
        // outside the screen count too. An empty list gives "".
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Only the first line of each row is kept. Rows whose first texts are "Dentist" and
            // "Cardiologist" give "Dentist;Cardiologist;". A row with no text adds just ";", since
            // "".split gives one empty string.
            all.append(texts(list.getAdapter().getView(i, null, list)).split("\n")[0]).append(';');
        }
        return all.toString();
    }

    /**
     * The GPS provider matches the provider the tests register the last known location under.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * row is a child index among laid-out rows, not an adapter position, so layout must have run.
     * The result is the resource id the drawable was created from, which can be compared with
     * R.drawable constants.
     */
    static int starOf(ListView list, int row) {
        ImageView star = list.getChildAt(row).findViewById(R.id.raw_doctorlist_ivFav);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /**
     * The checked exception becomes an AssertionError so the read can sit inside the conditions
     * given to idleUntil. The field must already be made accessible.
     */
    static boolean flag(Field field, Object owner) {
        try {
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only the newest dialog is looked at: if a message dialog opened after a loading dialog, this
     * is false even while the loading dialog still shows.
     */
    static boolean isLoading() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof LoadingDialog && latest.isShowing();
    }

    /**
     * Throws NullPointerException if the id is not in the screen's layout.
     */
    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Doctor 1 gives the case a medicine for a complaint and diagnosis; returns the case id. */
    String treat(String caseId) throws Exception {
        // user_id 1 acts as the doctor. The medicine is a one-entry JSON array whose quantity,
        // doses and note are what the history detail test looks for.
        call("givemedicine", "user_id", "1", "case_id", caseId, "complaint", "Fever", "diagnosis", "Viral", "medicine",
                "[{\"name\":\"Paracetamol\",\"quantity\":\"10\",\"morning\":\"1\",\"afternoon\":\"1/2\","
                        + "\"evening\":\"0\",\"night\":\"1\",\"note\":\"After food\"}]");
        return caseId;
    }

    /** Doctor 1 orders a lab test ("lab") or an X-ray ("xray") of that name for the case. */
    void order(String kind, String caseId, String name) throws Exception {
        // Any kind other than "lab" goes to doxray. Both keys are built from kind, so "xray" sends
        // xray_instructions holding hint_xray. The "Fasting" hint later shows as "Note: Fasting"
        // for labs.
        call(kind.equals("lab") ? "dolabtest" : "doxray", "user_id", "1", "case_id", caseId, kind + "_instructions",
                "[{\"hint_" + kind + "\":\"" + name + "\",\"hint_text\":\"Fasting\"}]");
    }

    /** Six cases in a history list: two pages, no third, and the header's reload starts at page 0. */
    void pagesStopAtTheLastAndTheHeaderStartsAgain(Class<? extends Activity> type, Intent intent, String endpoint) {
        // Callers seed six cases, so page 0 gives five rows and page 1 gives the sixth with the
        // end marked.
        Activity screen = open(type, intent);
        ListView list = screen.findViewById(R.id.lvTokenlist);
        idleUntil(() -> list.getCount() == 5);
        // Reaching the end of five rows asks for page 1, which adds one row: 5 becomes 6.
        scrollToEnd(list);
        idleUntil(() -> list.getCount() == 6);
        assertEquals("1", server.lastForm(endpoint).get("page"));
        // The second page was marked as the last, so a scroll to the end must start no load.
        scrollToEnd(list);
        assertFalse(isLoading());
        // The header reload asks again for page 0 and replaces the rows, so the list holds 5
        // rather than 5 plus 6.
        tap(screen, R.id.header_ivRight);
        idleUntil(() -> !isLoading());
        assertEquals("0", server.lastForm(endpoint).get("page"));
        assertEquals(5, list.getCount());
    }

    @Test
    public void homeRowsOpenTheirScreensAndTheBadgeShowsTheCaseCount() throws Exception {
        String id = patient();
        RuntimeEnvironment.setQualifiers("h300dp"); // four rows show, so rows are recycled as the list scrolls
        // setup runs create, start and resume, so the screen is live before any wait.
        ActivityController<PatientHomeActivity> controller = Robolectric.buildActivity(PatientHomeActivity.class).setup();
        PatientHomeActivity home = controller.get();
        ListView rows = home.findViewById(R.id.lvPatientHome);
        // Scrolling before the badge exists makes the history row be recycled at least once first.
        scrollHalfRows(rows, 4);
        // badgeView is only filled in once the screen has made it, so the wait covers both the
        // count request and the field.
        idleUntil(() -> server.calls().contains("getcasecountforpatient") && home.badgeView != null);
        book(id, "1", "Ann Lee");
        book(id, "2", "Ann Lee");
        // Pausing and resuming makes the screen ask for the count again, now that there are two
        // cases.
        controller.pause().resume();
        idleUntil(() -> home.badgeView.isShown());
        assertEquals("2", home.badgeView.getText().toString());
        // Fourteen half-row steps take the list far enough that the history row leaves the screen.
        scrollHalfRows(rows, 14);
        assertEquals(-1, rows.getPositionForView(home.badgeView)); // the history row is out of view, and so is its badge
        // A null case_count must hide the badge on the next resume.
        answer("getcasecountforpatient", "{\"case_count\":null}");
        controller.pause().resume();
        idleUntil(() -> !home.badgeView.isShown());

        // Indexes follow the home rows 0 to 8. Rows 0 and 2 both open the doctor list, rows 4 and
        // 5 the history, and rows 6 and 7 the lab history, each pair told apart by an extra.
        Class<?>[] screens = {DoctorLIstActivity.class, DoctorTypeActivity.class, DoctorLIstActivity.class,
                TokenListActivity.class, PatientHistoryActivity.class, PatientHistoryActivity.class,
                PatientLabHistoryActivity.class, PatientLabHistoryActivity.class, ChangePassowrdActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // A null view is passed; only the position decides what opens.
            rows.performItemClick(null, i, 0);
            // The raw Class cast lets a Class<?> from the array be passed where a typed activity
            // class is expected.
            Intent intent = nextStarted(home, (Class) screens[i]);
            // Each flag may be true only on its own row, so row 0 must not open favourites.
            assertEquals(i == 2, intent.getBooleanExtra("isFavoriteLIst", false));
            assertEquals(i == 5, intent.getBooleanExtra("isFromOldCase", false));
            assertEquals(i == 7, intent.getBooleanExtra(PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY, false));
        }
        // Row 9 does not open a screen; it asks to confirm logout.
        rows.performItemClick(null, 9, 0);
        assertEquals(home.getString(R.string.LogoutText), shownMessage());
    }

    @Test
    public void doctorsNearMeLoadPageByPageSearchStarAndPickAPlace() throws Exception {
        String id = patient();
        Application app = RuntimeEnvironment.getApplication();
        // With the permissions granted and a last location set, the first doctorlist request
        // carries latitude "18.52".
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(18.52, 73.85));
        ActivityController<DoctorLIstActivity> controller = Robolectric.buildActivity(DoctorLIstActivity.class).setup();
        DoctorLIstActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.lvDoctorLIst);
        idleUntil(() -> list.getCount() == 5);
        assertEquals("18.52", server.lastForm("doctorlist").get("latitude"));
        assertTrue(names(list).startsWith("Dr Asha Rao;"));
        // Page 0 gives five doctors and the next page two more, so 5 becomes 7. The scroll at 232
        // then finds the end and starts no load.
        scrollToEnd(list);
        idleUntil(() -> list.getCount() == 7);
        assertTrue(names(list).endsWith("Dr Rahul Mehta;"));
        scrollToEnd(list);
        assertFalse(isLoading());

        // Typing replaces the list with search results from the server: five rows on the first
        // page of "dr".
        type(screen, R.id.layout_Search_etSeach, "dr");
        idleUntil(() -> list.getCount() == 5);
        // Search calls so far are counted, so the next check can prove the two idle events below
        // asked for exactly one more page.
        int asked = Collections.frequency(server.calls(), "search");
        // Row 4 is the last of five. Telling the listener twice that scrolling stopped must start
        // only one search page while the first is still on its way.
        list.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        idleUntil(() -> list.getCount() >= 7);
        assertEquals(asked + 1, Collections.frequency(server.calls(), "search"));
        scrollToEnd(list);
        // Once the search pages are done, scrolling to the end leaves the search progress bar
        // hidden.
        assertFalse(screen.findViewById(R.id.search_progressbar).isShown());
        type(screen, R.id.layout_Search_etSeach, "dri");
        // After narrowing to "dri" the list and its adapter must agree on the count.
        assertEquals(list.getAdapter().getCount(), list.getCount());

        type(screen, R.id.layout_Search_etSeach, "dent");
        idleUntil(() -> list.getCount() == 2);
        assertEquals("Dr Asha Rao;Dr Sameer Kulkarni;", names(list));
        // Clearing the search shows the seven loaded doctors again at once, without waiting for
        // the server.
        type(screen, R.id.layout_Search_etSeach, "");
        assertEquals(7, list.getCount());
        // Idling lays out the rows so getChildAt(0) below is a real row.
        shadowOf(Looper.getMainLooper()).idle();

        // The star asks for confirmation first; only after ok does the row show a filled star and
        // doctor 1 head the server's favourites.
        list.getChildAt(0).findViewById(R.id.raw_doctorlist_ivFav).performClick();
        assertEquals(screen.getString(R.string.areyousurefavorite), shownMessage());
        ok();
        idleUntil(() -> starOf(list, 0) == R.drawable.icn_filledstar);
        assertEquals("1", call("doctorlist", "user_id", id, "favorite_doctor", "y")
                .getJSONArray("Doctor").getJSONObject(0).getString("user_id"));

        // The header opens a place picker for a result. The intent given back mimics that result
        // with latitude 19.06 and longitude 72.83.
        screen.findViewById(R.id.header_ivRight).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent place = new Intent().putExtra(PlacePicker.EXTRA_LATITUDE, 19.06)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 72.83).putExtra(PlacePicker.EXTRA_NAME, "Bandra");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, place);
        // The picked place sends a new doctorlist request with latitude "19.06", which changes the
        // order of the doctors and sets the address line to the place's name.
        idleUntil(() -> "19.06".equals(server.lastForm("doctorlist").get("latitude")) && !isLoading());
        assertTrue(names(list), names(list).startsWith("Dr Sameer Kulkarni;Dr Neha Desai;"));
        assertEquals("Bandra", ((TextView) screen.findViewById(R.id.doctor_list_tvCurrentAddress)).getText().toString());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location updates stay registered while the screen lives, and destroy must remove every
        // one of them.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deniedLocationOffersToTryAgain() throws Exception {
        patient();
        DoctorLIstActivity screen = open(DoctorLIstActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Empty arrays model an interrupted request, which must not end the flow; the denial that
        // follows brings up the message and the retry view.
        screen.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]); // an interrupted request
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ViewGroup content = screen.findViewById(android.R.id.content);
        ArrayList<View> tryAgain = new ArrayList<>();
        // The retry view is collected before permissions are granted, so the click below acts on
        // the view the denial showed.
        content.findViewsWithText(tryAgain, "Try Again?", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(texts(content).contains("Permission Dennied!"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(18.52, 73.85));
        // After the grant, retrying reads the last known location and loads the first page of five
        // doctors.
        tryAgain.get(0).performClick();
        ListView list = screen.findViewById(R.id.lvDoctorLIst);
        idleUntil(() -> list.getCount() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the base screen's own bar times out
    }

    @Test
    public void typesOpenTheirDoctorsAndFavouritesDropAnUnstarredRow() throws Exception {
        String id = patient();
        DoctorTypeActivity types = open(DoctorTypeActivity.class, null);
        ListView typeList = types.findViewById(R.id.lvPatientHome);
        // The screen lists four types, and position 1, Cardiologist, opens a list filtered to two
        // doctors.
        idleUntil(() -> typeList.getCount() == 4);
        assertEquals("Dentist;Cardiologist;General Physician;Pediatrician;", names(typeList));
        typeList.performItemClick(null, 1, 0);
        DoctorLIstActivity byType = open(DoctorLIstActivity.class, nextStarted(types, DoctorLIstActivity.class));
        ListView doctors = byType.findViewById(R.id.lvDoctorLIst);
        idleUntil(() -> doctors.getCount() == 2);
        assertEquals("Dr Rahul Mehta;Dr Vikram Shah;", names(doctors));

        // Doctors 1 and 5 are starred through the server before the favourites list opens, so it
        // starts with two rows.
        call("favoritedoctor", "user_id", id, "doctor_id", "1", "is_favorite", "y");
        call("favoritedoctor", "user_id", id, "doctor_id", "5", "is_favorite", "y");
        DoctorLIstActivity favourites = open(DoctorLIstActivity.class, new Intent().putExtra("isFavoriteLIst", true));
        ListView list = favourites.findViewById(R.id.lvDoctorLIst);
        idleUntil(() -> list.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Unstarring a row in the favourites list, once confirmed, takes the row out of the list
        // and the doctor off the server's favourites.
        list.getChildAt(0).findViewById(R.id.raw_doctorlist_ivFav).performClick();
        assertEquals(favourites.getString(R.string.areyousureunfavorite), shownMessage());
        ok();
        idleUntil(() -> list.getCount() == 1);
        assertEquals("Dr Sameer Kulkarni;", names(list));
        assertEquals(1, call("doctorlist", "user_id", id, "favorite_doctor", "y").getJSONArray("Doctor").length());

        // "{}" has no list, so the screen should show nothing. The second reply mixes a bare
        // string with an object, and only the object's name becomes a row; reply.length() > 2
        // picks which result to expect.
        for (String reply : new String[]{"{}", "{\"Doctortypes\":[\"Dentist\",{\"name\":\"Cardiologist\"}]}"}) {
            answer("doctortypes", reply);
            ListView some = open(DoctorTypeActivity.class, null).findViewById(R.id.lvPatientHome);
            idleUntil(() -> some.getAdapter() != null);
            assertEquals(reply.length() > 2 ? "Cardiologist;" : "", names(some));
        }
    }

    @Test
    public void bookingFromADoctorRowShowsTheTokenAndPrefillsTheNextForm() throws Exception {
        patient();
        DoctorLIstActivity cardiologists = open(DoctorLIstActivity.class, new Intent().putExtra("doctortype", "Cardiologist"));
        ListView list = cardiologists.findViewById(R.id.lvDoctorLIst);
        idleUntil(() -> list.getCount() == 2);
        // Row 1 shows the free label, and its booking later sends free_visit y.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.raw_doctorlist_tvFree).getVisibility());
        list.performItemClick(null, 1, 0);
        Intent withDoctor = nextStarted(cardiologists, OnlineCaseActivity.class);
        OnlineCaseActivity form = open(OnlineCaseActivity.class, withDoctor);
        assertEquals("Heart Care Centre", text(form, R.id.doctor_detail_tvDrName));
        // An empty form stops at the first-name message and sends no addcase.
        tap(form, R.id.activity_onlinecase_tvDone);
        assertEquals(form.getString(R.string.v_FirstName), shownMessage());
        ok();
        assertFalse(server.calls().contains("addcase"));

        type(form, R.id.activity_onlinecase_etName, "Ann");
        type(form, R.id.activity_onlinecase_etSurname, "Lee");
        type(form, R.id.activity_onlinecase_etAge, "34");
        type(form, R.id.activity_onlinecase_etCity, "Pune");
        // The mobile field is left alone, so the number sent must come from the form's prefill.
        tap(form, R.id.activity_onlinecase_rbtFemale);
        tap(form, R.id.activity_onlinecase_tvDone);
        // No case exists before this one, so the server hands out token 1.
        assertEquals(form.getString(R.string.yourtockn, "1"), shownMessage());
        Map<String, String> sent = server.lastForm("addcase");
        assertEquals("2 Ann Lee 34 F Pune " + MOBILE + " y", sent.get("doctor_id") + " " + sent.get("name") + " "
                + sent.get("age") + " " + sent.get("gender") + " " + sent.get("city") + " " + sent.get("mobile") + " " + sent.get("free_visit"));
        ok();
        nextStarted(form, TokenListActivity.class);
        // Confirming the token opens the token list and closes the form.
        assertTrue(form.isFinishing());

        // Opening a new form with the same intent brings back the name, surname, age, city and
        // gender entered last time.
        OnlineCaseActivity again = open(OnlineCaseActivity.class, withDoctor);
        assertEquals("Ann Lee 34 Pune", text(again, R.id.activity_onlinecase_etName) + " " + text(again, R.id.activity_onlinecase_etSurname)
                + " " + text(again, R.id.activity_onlinecase_etAge) + " " + text(again, R.id.activity_onlinecase_etCity));
        assertTrue(((RadioButton) again.findViewById(R.id.activity_onlinecase_rbtFemale)).isChecked());
    }

    @Test
    public void anOldCaseIsBookedAgainFromItsLockedFieldsWithItsToken() throws Exception {
        String id = patient();
        // Two cases with doctor 1 take tokens 1 and 2, and only the second is treated.
        book(id, "1", "Someone Else");
        JSONObject old = book(id, "1", "Ann Lee");
        treat(old.getString("id"));
        PatientHistoryActivity picker = open(PatientHistoryActivity.class, new Intent().putExtra("isFromOldCase", true));
        ListView list = picker.findViewById(R.id.lvTokenlist);
        idleUntil(() -> list.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the row itself starts nothing; booking again goes only through the row's link.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(picker).getNextStartedActivity());
        // The untreated case in row 1 shows no booking link, while the treated one in row 0 does.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.raw_patient_history_tvBookOldCase).getVisibility());
        list.getChildAt(0).findViewById(R.id.raw_patient_history_tvBookOldCase).performClick();

        OnlineCaseActivity form = open(OnlineCaseActivity.class, nextStarted(picker, OnlineCaseActivity.class));
        // Each field taken from the old case, the male button included, is locked.
        for (int locked : new int[]{R.id.activity_onlinecase_etName, R.id.activity_onlinecase_etSurname,
                R.id.activity_onlinecase_etAge, R.id.activity_onlinecase_etCity, R.id.activity_onlinecase_rbtmale}) {
            assertFalse(form.findViewById(locked).isEnabled());
        }
        assertEquals("Ann Lee 30", text(form, R.id.activity_onlinecase_etName) + " "
                + text(form, R.id.activity_onlinecase_etSurname) + " " + text(form, R.id.activity_onlinecase_etAge));
        tap(form, R.id.activity_onlinecase_tvDone);
        // This is the third case with doctor 1, so the token is 3, and old_token carries the old
        // case's token, 2.
        assertEquals(form.getString(R.string.yourtockn, "3"), shownMessage());
        assertEquals("2", server.lastForm("addcase").get("old_token"));
        assertEquals("Ann Lee", server.lastForm("addcase").get("name"));
    }

    @Test
    public void tokenListRefreshesAndItsDetailPollsTheRunningTokenAndCancels() throws Exception {
        String id = patient();
        // Another patient's case takes token 1, so this patient's case holds token 2.
        JSONObject first = book(verifiedPatient("9833333333", "abcd"), "1", "Bo Kim");
        book(id, "1", "Ann Lee");
        ActivityController<TokenListActivity> listing = Robolectric.buildActivity(TokenListActivity.class).setup();
        TokenListActivity tokens = listing.get();
        ListView list = tokens.findViewById(R.id.lvTokenlist);
        Field silent = TokenListActivity.class.getDeclaredField("silentRefresh");
        silent.setAccessible(true);
        // The list reloads silently at once after its first load; a tap while that is on its way
        // would add its rows to that load's rows.
        idleUntil(() -> server.calls().stream().filter("getmyallactivecases"::equals).count() == 2 && !flag(silent, tokens));
        // Only the signed-in patient's case is listed, not the other patient's.
        assertEquals(1, list.getCount());
        book(id, "2", "Ann Lee");
        // The header reload picks up the case booked after the list opened, so 1 row becomes 2.
        tap(tokens, R.id.header_ivRight);
        idleUntil(() -> list.getCount() == 2);
        assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Token\n: 2\nEmergency\nName\n: Ann Lee\n"));

        // Treating token 1 moves the running token on: the opened case still carries "1", and the
        // detail must poll until it shows ": 2".
        treat(first.getString("id"));
        list.performItemClick(null, 1, 0);
        Intent opened = nextStarted(tokens, TokenDetailActivity.class);
        // Pausing the list lets its later resume trigger a reload after the cancel.
        listing.pause();
        ActivityController<TokenDetailActivity> detailing = Robolectric.buildActivity(TokenDetailActivity.class, opened).setup();
        TokenDetailActivity detail = detailing.get();
        assertEquals("Dr Asha Rao : Ann Lee : 2", text(detail, R.id.doctor_detail_tvDrName) + " "
                + text(detail, R.id.patient_detail_tvname) + " " + text(detail, R.id.activity_token_detail_tvtoken));
        assertEquals("1", ((CaseRecord) opened.getSerializableExtra("case")).getTokenInfo().getRunningToken());
        idleUntil(() -> text(detail, R.id.activity_token_detail_tvtockenrunning).equals(": 2"));

        // Cancelling the token shows a success message and closes the detail once confirmed.
        tap(detail, R.id.activity_token_detail_tvignore);
        assertEquals(detail.getString(R.string.Successful), shownMessage());
        ok();
        assertTrue(detail.isFinishing());
        detailing.pause().stop().destroy();
        // One active case is left on the server, and resuming the list reloads to match.
        assertEquals(1, call("getmyallactivecases", "user_id", id).getJSONArray("case").length());
        listing.resume();
        idleUntil(() -> list.getCount() == 1);
        listing.pause().stop().destroy();
    }

    @Test
    public void caseHistoryDetailListsWhatTheDoctorGave() throws Exception {
        String id = patient();
        String treated = book(id, "1", "Ann Lee").getString("id");
        // treat returns its id, so the lab order, the X-ray and the medicine all go to the same
        // single case.
        order("lab", treat(treated), "CBC");
        order("xray", treated, "Chest PA");
        PatientHistoryActivity history = open(PatientHistoryActivity.class, null);
        ListView list = history.findViewById(R.id.lvTokenlist);
        idleUntil(() -> list.getCount() == 1);

        list.performItemClick(null, 0, 0);
        PatientHistoryDetailActivity detail = open(PatientHistoryDetailActivity.class,
                nextStarted(history, PatientHistoryDetailActivity.class));
        assertEquals("Dr Asha Rao", text(detail, R.id.raw_patient_history_tvDrName));
        ListView visits = detail.findViewById(R.id.lvPatinetHistoryDetail);
        assertEquals(1, visits.getCount());
        String shown = texts(visits.getAdapter().getView(0, null, visits));
        // The one visit row must hold today's date, the complaint, the diagnosis, each medicine
        // dose with its note, the lab hint's note and the X-ray name.
        for (String part : new String[]{LocalDate.now().toString(), ": Fever", ": Viral", "Paracetamol\n10\n",
                "Morning: 1\nAfternoon: 1/2\nEvening: 0\nNight: 1\nNote: After food", "CBC\nNote: Fasting", "Chest PA"}) {
            assertTrue(shown, shown.contains(part));
        }

        // A reply that marks the end but holds no cases still gives the list an adapter with no
        // rows.
        answer("getcasehistory", "{\"is_last\":\"y\"}"); // a reply without cases
        ListView none = open(PatientHistoryActivity.class, null).findViewById(R.id.lvTokenlist);
        idleUntil(() -> none.getAdapter() != null);
        assertEquals(0, none.getCount());
    }

    @Test
    public void labAndXrayHistoriesListOnlyTheirCases() throws Exception {
        String id = patient();
        // Each case gets a different kind: one lab, one X-ray and one medicine.
        order("lab", book(id, "1", "Lab Case").getString("id"), "CBC");
        order("xray", book(id, "1", "Xray Case").getString("id"), "Chest PA");
        treat(book(id, "1", "Drug Case").getString("id"));
        PatientHomeActivity home = open(PatientHomeActivity.class, null);
        ListView rows = home.findViewById(R.id.lvPatientHome);
        String[] only = {"Lab Case", "Xray Case"};
        // Home rows 6 and 7 open the lab and X-ray histories; row - 6 maps 6 to "Lab Case" and 7
        // to "Xray Case", and the medicine case shows in neither.
        for (int row = 6; row <= 7; row++) {
            rows.performItemClick(null, row, 0);
            PatientLabHistoryActivity history = open(PatientLabHistoryActivity.class, nextStarted(home, PatientLabHistoryActivity.class));
            ListView list = history.findViewById(R.id.lvTokenlist);
            idleUntil(() -> list.getCount() == 1);
            assertTrue(texts(list.getAdapter().getView(0, null, list)).contains(": " + only[row - 6]));
            list.performItemClick(null, 0, 0);
            nextStarted(history, PatientHistoryDetailActivity.class);
        }
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void historiesPageUntilIsLastAndTheirHeaderReloadsFromPageZero() throws Exception {
        String id = patient();
        // Six lab-ordered cases let one seeding serve both the case history and the lab history,
        // each with six rows.
        for (int i = 0; i < 6; i++) {
            order("lab", book(id, "1", "Ann Lee").getString("id"), "CBC");
        }
        pagesStopAtTheLastAndTheHeaderStartsAgain(PatientHistoryActivity.class, null, "getcasehistory");
        pagesStopAtTheLastAndTheHeaderStartsAgain(PatientLabHistoryActivity.class,
                new Intent().putExtra(PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY, false), "getlabhistory");
    }

    @Test
    public void theBookingFormAsksForEachEmptyFieldInTurn() throws Exception {
        patient();
        Doctor doctor = new Doctor();
        doctor.setId("1");
        OnlineCaseActivity form = open(OnlineCaseActivity.class, new Intent().putExtra("doctor", doctor));
        int[] fields = {R.id.activity_onlinecase_etName, R.id.activity_onlinecase_etSurname, R.id.activity_onlinecase_etAge,
                R.id.activity_onlinecase_etCity, R.id.activity_onlinecase_etMobileNumber};
        int[] messages = {R.string.v_FirstName, R.string.v_LastName, R.string.v_Age, R.string.v_City, R.string.v_mbl_number};
        for (int i = 0; i < fields.length; i++) {
            // A single space must count as empty. Filling the field with "x" moves the check on to
            // the next field.
            type(form, fields[i], " ");
            tap(form, R.id.activity_onlinecase_tvDone);
            assertEquals(form.getString(messages[i]), shownMessage());
            ok();
            type(form, fields[i], "x");
        }
        assertFalse(server.calls().contains("addcase"));
    }

    @Test
    public void anOldCaseNameGivesTheFirstTwoWordsAndLocksAFilledSurname() {
        // Each entry holds the old name, the expected first name, the expected surname and the
        // gender. "Ann Lee Roe" drops its third word; "Ann" gives an empty surname.
        for (String[] name : new String[][]{{"Ann Lee Roe", "Ann", "Lee", "m"}, {"Ann", "Ann", "", ""}}) {
            CaseRecord old = new CaseRecord();
            old.setPatient(new Patient());
            old.getPatient().setName(name[0]);
            old.getPatient().setGender(name[3]);
            old.setDoctor(new Doctor());
            OnlineCaseActivity form = open(OnlineCaseActivity.class, new Intent().putExtra("oldCase", old));
            assertEquals(name[1], text(form, R.id.activity_onlinecase_etName));
            assertEquals(name[2], text(form, R.id.activity_onlinecase_etSurname));
            // The surname is locked only when it was filled from the old name.
            assertEquals(name[2].isEmpty(), form.findViewById(R.id.activity_onlinecase_etSurname).isEnabled());
            // Gender "m" leaves female unchecked, while an empty gender leaves female checked.
            assertEquals(name[3].isEmpty(), ((RadioButton) form.findViewById(R.id.activity_onlinecase_rbtFemale)).isChecked());
        }
    }

    @Test
    public void aTokenOpensTheDetailScreenOfTheUsersType() throws Exception {
        String id = patient();
        book(id, "1", "Ann Lee");
        // Only the second case is treated and given a lab and an X-ray, so each user type below
        // lists exactly one case.
        String treated = treat(book(id, "1", "Ann Lee").getString("id"));
        order("lab", treated, "CBC");
        order("xray", treated, "Chest PA");
        // A patient's token opening TokenDetailActivity is shown with the token list job.
        String[][] users = {{"1", "Doctor"}, {"11", "Medical"}, {"12", "Laboratory"}, {"13", "X-ray"}};
        Class<?>[] screens = {TokenDetailActivity.class, MedicalTokenDetailActivity.class, LabTokenDetailActivity.class,
                XrayTokenDetailActivity.class};
        for (int i = 0; i < users.length; i++) {
            session().saveString("userid", users[i][0]);
            session().saveString("usertype", users[i][1]);
            ActivityController<TokenListActivity> listing = Robolectric.buildActivity(TokenListActivity.class).setup();
            ListView list = listing.get().findViewById(R.id.lvTokenlist);
            idleUntil(() -> list.getCount() == 1);
            list.performItemClick(null, 0, 0);
            nextStarted(listing.get(), (Class) screens[i]);
            listing.pause().stop().destroy();
        }
    }
}
