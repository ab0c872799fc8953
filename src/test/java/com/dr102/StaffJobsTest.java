/*
 * Runs each staff job from start to end against the API replacement. caseGiven signs up and
 * verifies a patient, books a case with doctor 1 and has that doctor post the items to the given
 * endpoint, all through direct calls. giveThroughTheList then logs in as the staff member, opens
 * the token list from the medical home and taps its single row. It checks the detail header, taps
 * done and checks both the success dialog and the case id posted. After OK closes the detail, the
 * resumed list must be empty. Each test then checks how its items are drawn.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dr102.ui.lab.LabTokenDetailActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.medical.MedicalTokenDetailActivity;
import com.dr102.ui.patient.TokenListActivity;
import com.dr102.ui.xray.XrayTokenDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The staff jobs: a doctor gives at the replacement, the staff member gives it through the token list. */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest extends ServerTest {

    /** Books a case for Ann with Dr Asha Rao (id 1), who then gives the items; returns the case id. */
    private String caseGiven(String endpoint, String param, String items) throws Exception {
        // The patient must be verified before addcase accepts a booking for them.
        String patient = verifiedPatient("9811111111", "abcd");
        String caseId = call("addcase", "user_id", patient, "doctor_id", "1", "name", "Ann", "age", "34",
                "gender", "F", "city", "Pune", "mobile", "9811111111").getString("id");
        // The doctor's id "1" goes in as user_id, and the items go in as one JSON array string
        // under the endpoint's parameter name.
        call(endpoint, "user_id", "1", "case_id", caseId, param, items);
        return caseId;
    }

    /** Logs in as the staff member, gives the one listed case through its detail screen and checks it left. */
    private <T extends Activity> T giveThroughTheList(String mobile, Class<T> detailType, String done, String caseId) {
        // All three staff mobiles use the same password and land on the medical home, which is
        // built from the intent the login screen started.
        MedicalHomeActivity home = open(MedicalHomeActivity.class, logIn(mobile, "pass1234", MedicalHomeActivity.class));
        home.findViewById(R.id.activity_medicalHome_tvTockenlist).performClick();
        // The list gets the intent the home screen started, with whatever extras the home screen
        // put in it.
        ActivityController<TokenListActivity> list = Robolectric.buildActivity(TokenListActivity.class,
                nextStarted(home, TokenListActivity.class)).setup();
        ListView rows = list.get().findViewById(R.id.lvTokenlist);
        // The rows come over the network, so the test waits until the adapter holds exactly the
        // one booked case.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);

        Intent opened = nextStarted(list.get(), detailType);
        // Pausing the list as the detail opens lets the later resume act as a return from the
        // detail.
        list.pause();
        T detail = open(detailType, opened);
        // Each header value is shown after ": "; token 1 is expected because this is the only case
        // booked in the run.
        assertEquals(": 1", text(detail, R.id.tokenlist_tvtoken));
        assertEquals(": Ann", text(detail, R.id.tokenlist_tvname));
        assertEquals(": Dr Asha Rao (BDS)", text(detail, R.id.tokenlist_tvDoctor));
        detail.findViewById(R.id.activity_token_detail_tvdone).performClick();
        AlertDialog dialog = shownDialog();
        assertEquals(detail.getString(R.string.Successful), shadowOf(dialog).getMessage().toString());
        // The form the detail posted to the done endpoint must name this case.
        assertEquals(caseId, server.lastForm(done).get("case_id"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the success dialog is expected to finish the detail screen.
        idleUntil(detail::isFinishing);

        list.resume();
        // The test expects the resumed list to load again and show the given case gone.
        idleUntil(() -> rows.getAdapter().getCount() == 0);
        // Runs the list through to destroy so it is fully torn down before the test ends.
        list.pause().stop().destroy();
        return detail;
    }

    @Test
    public void medicalGivesTheFirstVisitsMedicines() throws Exception {
        // One medicine with all four doses and a note; the afternoon dose of "1/2" checks that
        // fractions are shown as given.
        String caseId = caseGiven("givemedicine", "medicine", "[{\"name\":\"Paracetamol 500\",\"quantity\":\"10\","
                + "\"morning\":\"1\",\"afternoon\":\"1/2\",\"evening\":\"0\",\"night\":\"1\",\"note\":\"After food\"}]");
        MedicalTokenDetailActivity detail = giveThroughTheList("9000000011", MedicalTokenDetailActivity.class,
                "medicinegivenbymedical", caseId);
        ViewGroup medicines = detail.findViewById(R.id.llMedicine);
        // One row is drawn for each medicine in the array.
        assertEquals(1, medicines.getChildCount());
        assertEquals("Paracetamol 500", text(detail, R.id.raw_medicine_detail_tvMedicineName));
        assertEquals("10", text(detail, R.id.raw_medicine_detail_tvMedicineCount));
        assertEquals("Afternoon: 1/2", text(detail, R.id.raw_medicine_detail_tvAfternoon));
        assertEquals("Note: After food", text(detail, R.id.raw_medicine_detail_tvNote));
    }

    @Test
    public void laboratoryDoesTheFirstVisitsTests() throws Exception {
        // Lab items use hint_lab for the test name and hint_text for the note.
        String caseId = caseGiven("dolabtest", "lab_instructions", "[{\"hint_lab\":\"CBC\",\"hint_text\":\"Fasting\"}]");
        LabTokenDetailActivity detail = giveThroughTheList("9000000012", LabTokenDetailActivity.class, "labtestdone", caseId);
        assertEquals("CBC", text(detail, R.id.raw_lab_detail_tvtestName));
        assertEquals("Note: Fasting", text(detail, R.id.raw_lab_detail_tvNote));
    }

    @Test
    public void xrayDoesTheFirstVisitsXrays() throws Exception {
        // X-ray items use hint_xray, and the X-ray detail draws them into the same raw_lab_detail
        // views as the lab detail.
        String caseId = caseGiven("doxray", "xray_instructions", "[{\"hint_xray\":\"Chest PA\",\"hint_text\":\"Erect\"}]");
        XrayTokenDetailActivity detail = giveThroughTheList("9000000013", XrayTokenDetailActivity.class, "xraydone", caseId);
        assertEquals("Chest PA", text(detail, R.id.raw_lab_detail_tvtestName));
        assertEquals("Note: Erect", text(detail, R.id.raw_lab_detail_tvNote));
    }
}
