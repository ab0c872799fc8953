/*
 * Runs the doctor's screens under Robolectric against the test server: the home menu and its
 * open/closed toggle, the token list and token detail, and the screens that give medicines, lab
 * tests and X-rays, whose fields suggest words from local content providers. It also covers the
 * paged and searchable case history, the monthly and daily counts, and the profile with its place
 * picker and push bell. Data is seeded with direct server calls such as addcase, givemedicine,
 * dolabtest and doxray, and screens are opened through show so that each one is torn down after
 * the test. Views are mostly checked through shown, which flattens visible texts into one
 * pipe-separated string, so that a whole list or layout can be compared in a single assertion.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dr102.db.CustomDbContantProvider;
import com.dr102.db.LabProvider;
import com.dr102.db.XrayProvider;
import com.dr102.model.CaseRecord;
import com.dr102.ui.ChangePassowrdActivity;
import com.dr102.ui.doctor.DoctorCount;
import com.dr102.ui.doctor.DoctorHistoryActivity;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.doctor.DoctorProfile;
import com.dr102.ui.doctor.DoctoryHistoryDetailActivity;
import com.dr102.ui.doctor.GiveLabTestActivity;
import com.dr102.ui.doctor.GiveMedicineActivity;
import com.dr102.ui.doctor.GiveXrayTestActivity;
import com.dr102.ui.patient.PatientHistoryActivity;
import com.dr102.ui.patient.PatientHistoryDetailActivity;
import com.dr102.ui.patient.TokenDetailActivity;
import com.dr102.ui.patient.TokenListActivity;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The doctor's jobs: home, tokens, treatment, history, counts and profile, through the replacement. */
@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest extends ServerTest {

    /**
     * Every controller created by show, kept so that closeScreens can take each one through pause,
     * stop and destroy after the test.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : shown) {
            screen.pause().stop().destroy();
        }
    }

    /** Opens a screen and closes it after the test, so no timer of it runs on. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shown.add(screen);
        return screen.get();
    }

    /** The visible texts under the view, list rows included, each followed by "|". */
    private static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither do its children, so a hidden
        // section simply drops out of the string.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built from the adapter rather than read from child views, so rows that are
            // not laid out on screen still count; the null check covers a list whose adapter is
            // not yet set.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts.append(shown(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof TextView) {
            // TextView is matched before ViewGroup, so any view that extends TextView contributes
            // its text; for example, a row holding 2 and Bob Roy gives "2|Bob Roy|".
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static String shown(Activity activity) {
        return shown(activity.findViewById(android.R.id.content));
    }

    private static TextView row(ListView list, int position) {
        // Builds a fresh row view for the position and returns its raw_home_tvItem text, which is
        // used to read that row's colour.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.raw_home_tvItem);
    }

    /** A patient's booking with doctor 1; returns the case id. */
    private String book(String patient, String name, String... more) throws Exception {
        // Extra key and value pairs are appended after the base form; book(p, "Ann Lee",
        // "old_token", "1") books a follow-up, for example. The returned value is the case id that
        // the server assigned.
        List<String> form = new ArrayList<>(List.of("user_id", patient, "doctor_id", "1", "name", name, "age", "34",
                "gender", "F", "city", "Pune", "mobile", "9811111111", "is_emergency", "n", "free_visit", "n"));
        form.addAll(List.of(more));
        return call("addcase", form.toArray(new String[0])).getString("id");
    }

    private JSONObject doctorLogin(String mobile) throws Exception {
        // Reads the doctor's record straight from the server's login reply, bypassing the app, to
        // confirm what a screen changed.
        return call("login", "mobile", mobile, "password", "pass1234").getJSONObject("User");
    }

    private <T extends Activity> T logInAs(String mobile, Class<T> home) {
        return show(home, logIn(mobile, "pass1234", home));
    }

    @Test
    public void homeRowsFollowTheOpenStateTheReplacementKeeps() throws Exception {
        DoctorHomeActivity home = logInAs("9000000001", DoctorHomeActivity.class);
        ListView rows = home.findViewById(R.id.lvPatientHome);
        // The expected text is the DoctorHomeOpen array joined with | plus a trailing |, which is
        // the shape that shown produces.
        String open = String.join("|", home.getResources().getStringArray(R.array.DoctorHomeOpen)) + "|";
        assertEquals(open, shown(rows));
        // Row 1 is the open/close toggle, and it is drawn in red while the doctor is open.
        assertEquals(home.getColor(R.color.red), row(rows, 1).getCurrentTextColor());

        // Tapping the toggle sets doctor_open to n in both the session and the server, and the
        // rows switch to the DoctorHomeClose texts with the toggle drawn in green.
        rows.performItemClick(null, 1, 0);
        idleUntil(() -> "n".equals(session().getString("doctor_open")));
        assertEquals("n", doctorLogin("9000000001").getString("doctor_open"));
        assertEquals(String.join("|", home.getResources().getStringArray(R.array.DoctorHomeClose)) + "|", shown(rows));
        assertEquals(home.getColor(R.color.main_default_green), row(rows, 1).getCurrentTextColor());

        rows.performItemClick(null, 1, 0);
        idleUntil(() -> "y".equals(session().getString("doctor_open")));
        assertEquals("y", doctorLogin("9000000001").getString("doctor_open"));
        assertEquals(open, shown(rows));

        // Index i holds the screen that row i must start; the null at index 1 skips the toggle
        // row.
        Class<?>[] screens = {TokenListActivity.class, null, DoctorHistoryActivity.class, DoctorCount.class,
                DoctorProfile.class, ChangePassowrdActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                rows.performItemClick(null, i, 0);
                nextStarted(home, screens[i].asSubclass(Activity.class));
            }
        }
    }

    @Test
    public void tokenListOpensTodaysCasesAndAnOldCaseLineFetchesTheOldCase() throws Exception {
        String patient = verifiedPatient("9811111111", "abcd");
        String old = book(patient, "Ann Lee");
        // The first case is treated with Crocin, so today's list keeps only the two later
        // bookings: Bob Roy and Ann Lee's follow-up, which was booked with old_token 1.
        call("givemedicine", "user_id", "1", "case_id", old, "medicine", "[{\"name\":\"Crocin\"}]",
                "complaint", "Fever", "diagnosis", "Viral");
        book(patient, "Bob Roy");
        book(patient, "Ann Lee", "old_token", "1");

        DoctorHomeActivity home = logInAs("9000000001", DoctorHomeActivity.class);
        ((ListView) home.findViewById(R.id.lvPatientHome)).performItemClick(null, 0, 0);
        TokenListActivity tokens = show(TokenListActivity.class, nextStarted(home, TokenListActivity.class));
        ListView list = tokens.findViewById(R.id.lvTokenlist);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The message argument prints the flattened list on failure; the regex requires token 2
        // for Bob Roy and then token 3 for Ann Lee, with an Old case line naming the first case's
        // id.
        assertTrue(shown(list), shown(list).matches(".*2\\|.*Bob Roy\\|.*3\\|.*Ann Lee\\|Old case: " + old + "\\|"));

        list.performItemClick(null, 0, 0);
        TokenDetailActivity fresh = show(TokenDetailActivity.class, nextStarted(tokens, TokenDetailActivity.class));
        // A fresh case shows the medicine section and no old-case link, while a follow-up hides
        // the medicine section and shows a link that opens the old case's detail.
        assertTrue(fresh.findViewById(R.id.activity_token_detail_lmedicine).isShown());
        assertFalse(fresh.findViewById(R.id.activity_token_detail_lltokenrunning).isShown());
        assertFalse(fresh.findViewById(R.id.activity_token_detail_tvOldToken).isShown());

        list.performItemClick(null, 1, 0);
        TokenDetailActivity followUp = show(TokenDetailActivity.class, nextStarted(tokens, TokenDetailActivity.class));
        assertFalse(followUp.findViewById(R.id.activity_token_detail_lmedicine).isShown());
        followUp.findViewById(R.id.activity_token_detail_tvOldToken).performClick();
        DoctoryHistoryDetailActivity detail = show(DoctoryHistoryDetailActivity.class,
                nextStarted(followUp, DoctoryHistoryDetailActivity.class));
        idleUntil(() -> detail.findViewById(R.id.rlMain).getVisibility() == View.VISIBLE);
        // The detail was fetched for the old case's id, not for the follow-up's own id.
        assertEquals(old, server.lastForm("getcasedetails").get("case_id"));
        String text = shown(detail);
        assertTrue(text, text.contains("Ann Lee|") && text.contains("Crocin|") && text.contains("Fever|"));
    }

    private TokenDetailActivity tokenDetail(int position) {
        TokenListActivity tokens = show(TokenListActivity.class, null);
        ListView list = tokens.findViewById(R.id.lvTokenlist);
        // Rows arrive asynchronously, so the test waits until the requested position exists before
        // clicking it.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(null, position, 0);
        return show(TokenDetailActivity.class, nextStarted(tokens, TokenDetailActivity.class));
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Types into a suggesting field and waits until it suggests "Clear All" and the expected
     * words, or nothing when none are expected; returns its suggestions.
     */
    private static ListAdapter suggests(Activity activity, int id, String text, String... words) {
        AutoCompleteTextView field = activity.findViewById(id);
        field.setText(text);
        List<String> expected = new ArrayList<>(List.of(words));
        if (words.length > 0) {
            // When words are expected, Clear All comes first; expecting "Fever", for example,
            // waits for [Clear All, Fever].
            expected.add(0, "Clear All");
        }
        idleUntil(() -> {
            List<Object> items = new ArrayList<>();
            try {
                for (int i = 0; i < field.getAdapter().getCount(); i++) {
                    items.add(field.getAdapter().getItem(i));
                }
            } catch (NullPointerException beforeTheFirstFilter) {
                return false;
            }
            return items.equals(expected);
        });
        return field.getAdapter();
    }

    /** Checks the suggestion queries closed their cursors: an open one keeps observing its URI. */
    private static void closedCursors(Uri... uris) {
        for (Uri uri : uris) {
            // The URI string is the failure message, so a failure names the provider whose cursor
            // stayed open.
            assertEquals(uri.toString(), 0, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .getContentObservers(uri).size());
        }
    }

    @Test
    public void givenMedicinesReachThePatientsHistoryAndTheirWordsAreSuggestedNextTime() throws Exception {
        String patient = verifiedPatient("9811111111", "abcd");
        book(patient, "Ann Lee");
        logIn("9000000001", "pass1234", DoctorHomeActivity.class);
        TokenDetailActivity detail = tokenDetail(0);
        detail.findViewById(R.id.activity_token_detail_tvmedicine).performClick();
        GiveMedicineActivity give = show(GiveMedicineActivity.class, nextStarted(detail, GiveMedicineActivity.class));
        // Tapping add with an empty medicine name shows the v_medicineName message, and ok
        // dismisses it.
        click(give, R.id.header_ivRight, 1);
        assertEquals(give.getString(R.string.v_medicineName), shownMessage());
        ok();

        // With nothing stored yet, each field is expected to suggest nothing at all.
        suggests(give, R.id.activity_doctor_etComplain, "Fever");
        suggests(give, R.id.activity_doctor_etDiagnos, "Viral");
        suggests(give, R.id.activity_doctor_etmedicineName, "Paracetamol 500");
        suggests(give, R.id.activity_doctor_etNote, "After food");
        click(give, R.id.activity_doctor_tvquantity, 1);
        // The third item of the quantity dialog is picked, and it shows as 3 in the first row.
        shadowOf(shownDialog()).clickOnItem(2);
        click(give, R.id.activity_doctor_tvMorning, 1);
        // Morning and night are tapped once and afternoon twice, which the row shows as 1, 1/2 and
        // 1.
        click(give, R.id.activity_doctor_tvAfternoon, 2);
        click(give, R.id.activity_doctor_tvNight, 1);
        click(give, R.id.header_ivRight, 1);
        suggests(give, R.id.activity_doctor_etmedicineName, "Cetirizine");
        click(give, R.id.header_ivRight, 1);
        ViewGroup rows = give.findViewById(R.id.llMedicine);
        // The second row, added without choosing a quantity or doses, reads 10 and all zeros.
        assertEquals("2|Cetirizine|10|Morning: 0|Afternoon: 0|Evening: 0|Night: 0|", shown(rows.getChildAt(1)));
        // A long press followed by confirming removes that row, leaving only Paracetamol with its
        // note.
        rows.getChildAt(1).performLongClick();
        ok();
        String given = "1|Paracetamol 500|3|Morning: 1|Afternoon: 1/2|Evening: 0|Night: 1|Note: After food|";
        assertEquals(given, shown(rows));
        click(give, R.id.activity_giveMedicine_tvDone, 1);
        assertEquals(give.getString(R.string.Successful), shownMessage());
        assertEquals("Fever", server.lastForm("givemedicine").get("complaint"));
        assertEquals("Viral", server.lastForm("givemedicine").get("diagnosis"));

        // Switching the session to the patient shows the same treatment as the patient sees it in
        // their history.
        session().saveString("userid", patient);
        session().saveString("usertype", "Patient");
        PatientHistoryActivity history = show(PatientHistoryActivity.class, null);
        ListView cases = history.findViewById(R.id.lvTokenlist);
        idleUntil(() -> cases.getAdapter() != null && cases.getAdapter().getCount() == 1);
        cases.performItemClick(null, 0, 0);
        String visit = shown(show(PatientHistoryDetailActivity.class, nextStarted(history, PatientHistoryDetailActivity.class)));
        assertTrue(visit, visit.contains("Fever|") && visit.contains("Viral|") && visit.contains(given));

        // Back as doctor 1, a new medicine screen must suggest the stored words, matched by
        // case-insensitive substring: "food" finds After food, and "e" finds both Cetirizine and
        // Paracetamol 500.
        session().saveString("userid", "1");
        session().saveString("usertype", "Doctor");
        GiveMedicineActivity next = show(GiveMedicineActivity.class, null);
        suggests(next, R.id.activity_doctor_etmedicineName, "para", "Paracetamol 500");
        suggests(next, R.id.activity_doctor_etNote, "food", "After food");
        suggests(next, R.id.activity_doctor_etComplain, "fe", "Fever");
        // Suggestion 0 is Clear All; clicking it empties the diagnosis words, so "vi" then
        // suggests nothing.
        suggests(next, R.id.activity_doctor_etDiagnos, "vir", "Viral").getView(0, null, new FrameLayout(next)).performClick();
        suggests(next, R.id.activity_doctor_etDiagnos, "vi");
        suggests(next, R.id.activity_doctor_etmedicineName, "e", "Cetirizine", "Paracetamol 500");
        closedCursors(CustomDbContantProvider.medicineUri, CustomDbContantProvider.medicineNoteUri,
                CustomDbContantProvider.complainUri, CustomDbContantProvider.diagnoseUri);
    }

    /** Opens a give-tests screen from the token detail, adds two tests, removes one and sends. */
    private void giveTests(TokenDetailActivity detail, int button, Class<? extends Activity> type, int field,
            String given, String kept, String removed) {
        detail.findViewById(button).performClick();
        Activity give = show(type, nextStarted(detail, type));
        ViewGroup rows = give.findViewById(R.id.llMedicine);
        // The screen opens with the visit's existing test as row 1.
        assertEquals("1|" + given + "|", shown(rows));
        rows.getChildAt(0).findViewById(R.id.llContainer).performLongClick();
        assertEquals(give.getString(R.string.youcantdeltethistest), shownMessage());
        ok();
        suggests(give, field, kept);
        suggests(give, R.id.activity_doctor_etNote, "Fasting");
        click(give, R.id.header_ivRight, 1);
        // The first add stored the Fasting note, so the note field now suggests it, while the
        // first request for it found nothing.
        suggests(give, field, removed);
        suggests(give, R.id.activity_doctor_etNote, "Fasting", "Fasting");
        click(give, R.id.header_ivRight, 1);
        // Row index 2 holds the removed test, and a long press followed by ok deletes it, leaving
        // the given test and the kept one.
        rows.getChildAt(2).findViewById(R.id.llContainer).performLongClick();
        ok();
        assertEquals("1|" + given + "|2|" + kept + "|Note: Fasting|", shown(rows));
        click(give, R.id.activity_giveMedicine_tvDone, 1);
        assertEquals(give.getString(R.string.Successful), shownMessage());
        ok();
        assertTrue(give.isFinishing());

        // Reopening the screen shows that the removed test's name was still stored, since its own
        // substring finds it; clearing the note words makes "fas" suggest nothing, while the kept
        // test is still suggested.
        detail.findViewById(button).performClick();
        Activity next = show(type, nextStarted(detail, type));
        suggests(next, field, removed.substring(1), removed);
        suggests(next, R.id.activity_doctor_etNote, "fast", "Fasting").getView(0, null, new FrameLayout(next)).performClick();
        suggests(next, R.id.activity_doctor_etNote, "fas");
        suggests(next, field, kept.substring(1), kept);
    }

    @Test
    public void givenLabTestsAndXraysFollowTheVisitsOwnAndTheReplacementRecordsThem() throws Exception {
        String id = book(verifiedPatient("9811111111", "abcd"), "Ann Lee");
        // One lab test and one X-ray are seeded on the visit, so giveTests finds each of them as
        // the undeletable row 1.
        call("dolabtest", "user_id", "1", "case_id", id, "lab_instructions", "[{\"hint_lab\":\"CBC\"}]");
        call("doxray", "user_id", "1", "case_id", id, "xray_instructions", "[{\"hint_xray\":\"Chest PA\"}]");
        logIn("9000000001", "pass1234", DoctorHomeActivity.class);
        TokenDetailActivity detail = tokenDetail(0);
        giveTests(detail, R.id.activity_token_detail_tvLab, GiveLabTestActivity.class, R.id.activity_doctor_etLab,
                "CBC", "Sugar", "Urine");
        giveTests(detail, R.id.activity_token_detail_tvxray, GiveXrayTestActivity.class, R.id.activity_doctor_etXray,
                "Chest PA", "Knee AP", "Spine");
        // The first dates entry holds both lists; each has two entries, the seeded test and the
        // kept one with its Fasting note in hint_text, and the removed test is absent.
        JSONObject visit = call("getcasedetails", "user_id", "1", "case_id", id).getJSONArray("dates").getJSONObject(0);
        assertEquals("[CBC, Sugar, Fasting]", List.of(visit.getJSONArray("Lab").getJSONObject(0).getString("hint_lab"),
                visit.getJSONArray("Lab").getJSONObject(1).getString("hint_lab"),
                visit.getJSONArray("Lab").getJSONObject(1).getString("hint_text")).toString());
        assertEquals(2, visit.getJSONArray("Lab").length());
        assertEquals("Knee AP", visit.getJSONArray("Xray").getJSONObject(1).getString("hint_xray"));
        assertEquals(2, visit.getJSONArray("Xray").length());
        closedCursors(LabProvider.labUri, LabProvider.labNoteUri, XrayProvider.xrayUri, XrayProvider.xrayNoteUri);
    }

    @Test
    public void historyPagesSearchesAndItsDetailCancelsAndTreatsTheCase() throws Exception {
        String patient = verifiedPatient("9811111111", "abcd");
        String bob = book(patient, "Bob Roy");
        call("givemedicine", "user_id", "1", "case_id", bob, "medicine", "[{\"name\":\"Crocin\"}]");
        // With Bob's case and five Ann Lee cases there are six in all; the first page shows five
        // rows, running from case 6 down to 2.
        for (int i = 0; i < 5; i++) {
            book(patient, "Ann Lee");
        }
        logIn("9000000001", "pass1234", DoctorHomeActivity.class);
        DoctorHistoryActivity history = show(DoctorHistoryActivity.class, null);
        ListView list = history.findViewById(R.id.lvTokenlist);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertTrue(shown(list), shown(list).matches(".*6\\|.*Ann Lee\\|.*2\\|.*Ann Lee\\|"));
        list.setSelection(4);
        idleUntil(() -> list.getLastVisiblePosition() == 4);
        // Scrolling to the last row and reporting an idle scroll loads the next page, numbered 1,
        // which adds Bob's case as the sixth row.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals("1", server.lastForm("getcasehistory").get("page"));

        type(history, R.id.layout_Search_etSeach, "9811");
        idleUntil(() -> list.getAdapter().getCount() == 5);
        int asked = Collections.frequency(server.calls(), "getcasehistory");
        list.setSelection(4);
        idleUntil(() -> list.getLastVisiblePosition() == 4);
        // Two idle events in a row must produce only one more getcasehistory request for the
        // searched list.
        for (int i = 0; i < 2; i++) {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        idleUntil(() -> list.getAdapter().getCount() >= 6);
        assertEquals(asked + 1, Collections.frequency(server.calls(), "getcasehistory"));
        type(history, R.id.layout_Search_etSeach, "98111");
        // After the search text changes, the ListView's own count must agree with its adapter's
        // count.
        assertEquals(list.getAdapter().getCount(), list.getCount());

        type(history, R.id.layout_Search_etSeach, "bob");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // A name search is sent to the server as search_token.
        assertEquals("bob", server.lastForm("getcasehistory").get("search_token"));
        list.performItemClick(null, 0, 0);
        DoctoryHistoryDetailActivity detail = show(DoctoryHistoryDetailActivity.class,
                nextStarted(history, DoctoryHistoryDetailActivity.class));
        assertTrue(shown(detail), shown(detail).matches(".*1\\|.*Bob Roy\\|.*34\\|.*9811111111\\|.*Pune\\|.*Crocin\\|.*"));
        Class<?>[] screens = {GiveLabTestActivity.class, GiveXrayTestActivity.class, GiveMedicineActivity.class};
        int[] buttons = {R.id.activity_giveMedicine_tvLab, R.id.activity_giveMedicine_tvxray, R.id.activity_giveMedicine_tvDone};
        // The lab, X-ray and done buttons each start their screen with Bob's case; is_history is
        // true only for lab and X-ray.
        for (int i = 0; i < 3; i++) {
            click(detail, buttons[i], 1);
            Intent treat = nextStarted(detail, screens[i].asSubclass(Activity.class));
            assertEquals(bob, ((CaseRecord) treat.getSerializableExtra("case")).getId());
            assertEquals(i < 2, treat.getBooleanExtra("is_history", false));
        }
        // Cancel on the detail screen removes the case, so the same bob search then returns no
        // cases.
        click(detail, R.id.activity_giveMedicine_tvCancel, 1);
        assertEquals(detail.getString(R.string.Successful), shownMessage());
        assertEquals(0, call("getcasehistory", "user_id", "1", "search_token", "bob").getJSONArray("case").length());
    }

    @Test
    public void countsListTheMonthsOfTheReplacementAndAMonthOpensItsDays() throws Exception {
        String patient = verifiedPatient("9811111111", "abcd");
        book(patient, "Ann Lee");
        book(patient, "Bob Roy");
        // One of the three bookings is ignored, which leaves a count of 2 for this month and for
        // today.
        call("ignorecase", "user_id", "1", "case_id", book(patient, "Cy Das"));
        logIn("9000000001", "pass1234", DoctorHomeActivity.class);
        DoctorCount months = show(DoctorCount.class, null);
        ListView list = months.findViewById(R.id.lvPatientHome);
        idleUntil(() -> list.getAdapter() != null);
        LocalDate today = LocalDate.now();
        // In the pattern, |2| is literal text, so the expected string is the month label followed
        // by |2|.
        assertEquals(DateTimeFormatter.ofPattern("MMM yyyy|2|", Locale.ENGLISH).format(today), shown(list));
        list.performItemClick(null, 0, 0);
        DoctorCount days = show(DoctorCount.class, nextStarted(months, DoctorCount.class));
        assertEquals(DateTimeFormatter.ofPattern("dd MMM yyyy|2|", Locale.ENGLISH).format(today),
                shown(days.findViewById(R.id.lvPatientHome)));
        // Both an empty reply and an empty months array must leave an empty adapter that is set,
        // not a null one.
        for (String reply : new String[]{"{}", "{\"counts\":{\"months\":[]}}"}) {
            answer("getcasecount", reply);
            ListView none = show(DoctorCount.class, null).findViewById(R.id.lvPatientHome);
            idleUntil(() -> none.getAdapter() != null && none.getAdapter().isEmpty());
        }
    }

    private static List<String> fields(Activity profile) {
        // Collects the timing, fees, address and clinic number texts in that order, so that one
        // list string compares them all.
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.activity_doctor_profile_etTiming, R.id.activity_doctor_profile_etFees,
                R.id.activity_doctor_profile_etAddress, R.id.activity_doctor_profile_etClinicNumber}) {
            texts.add(text(profile, id));
        }
        return texts;
    }

    @Test
    public void profileSendsItsFieldsAndThePickedPlaceAndTheBellTurnsPushOffAndOn() throws Exception {
        DoctorHomeActivity home = logInAs("9000000007", DoctorHomeActivity.class);
        ((ListView) home.findViewById(R.id.lvPatientHome)).performItemClick(null, 4, 0);
        DoctorProfile profile = show(DoctorProfile.class, nextStarted(home, DoctorProfile.class));
        // Doctor 9000000007 starts with a timing, fees and a clinic number, and an empty address.
        assertEquals("[10am-1pm, 600, , 0253999000]", fields(profile).toString());
        assertTrue(profile.findViewById(R.id.settings_location).isShown());

        View bell = profile.findViewById(R.id.header_ivRight);
        // A selected bell means push is on; each tap flips push_on on the server and doctor_push
        // in the session.
        assertTrue(bell.isSelected());
        bell.performClick();
        idleUntil(() -> !bell.isSelected());
        assertFalse(session().getBoolean("doctor_push"));
        assertEquals("n", doctorLogin("9000000007").getString("push_on"));
        bell.performClick();
        idleUntil(bell::isSelected);
        assertEquals("y", doctorLogin("9000000007").getString("push_on"));

        type(profile, R.id.activity_doctor_profile_etTiming, "");
        // An empty timing blocks saving and shows the v_timing message.
        click(profile, R.id.activity_doctor_profile_tvDone, 1);
        assertEquals(profile.getString(R.string.v_timing), shownMessage());
        ok();
        type(profile, R.id.activity_doctor_profile_etTiming, "9am-12pm");
        type(profile, R.id.activity_doctor_profile_etFees, "650");
        type(profile, R.id.activity_doctor_profile_etClinicNumber, "0253111222");
        click(profile, R.id.settings_location, 1);
        // The location view starts the place picker for a result, and receiveResult hands back a
        // place whose address fills the address field.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_LATITUDE, 19.99)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 73.78).putExtra(PlacePicker.EXTRA_ADDRESS, "5 College Road"));
        assertEquals("[9am-12pm, 650, 5 College Road, 0253111222]", fields(profile).toString());
        click(profile, R.id.activity_doctor_profile_tvDone, 1);
        idleUntil(profile::isFinishing);
        JSONObject kept = doctorLogin("9000000007");
        // Done sends the fields and the picked coordinates, and both the server record and the
        // session keep them, each under its own key names.
        assertEquals("[9am-12pm, 650, 0253111222, 5 College Road, 19.99, 73.78]", List.of(kept.getString("doctor_timing"),
                kept.getString("doctor_fees"), kept.getString("another_number"), kept.getString("address"),
                kept.getString("latitude"), kept.getString("longitude")).toString());
        assertEquals("[9am-12pm, 650, 0253111222, 5 College Road, 19.99, 73.78]", List.of(session().getString("timing"),
                session().getString("fees"), session().getString("anotherNumber"), session().getString("address"),
                session().getString("latitude"), session().getString("longitude")).toString());
    }
}
