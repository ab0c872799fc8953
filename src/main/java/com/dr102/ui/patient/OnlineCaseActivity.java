/*
 * Shows a form for booking a token with a doctor, either as a new case or as a follow-up to an
 * earlier case, and posts it to the add-case endpoint. onCreate first builds the views through
 * initViews, which also prefills them from case data saved in the session. It then reads the
 * "doctor" or "oldCase" extra to fill the doctor card and, for an old case, to fill and lock the
 * patient fields. The Done button runs validateForm, which copies the trimmed field values into
 * the string fields, and only then submitCase, which reads those same fields to build the request
 * and saves them back to the session on success. A successful booking shows the token number, then
 * opens the token list and closes this screen.
 */
package com.dr102.ui.patient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.callback.ActionCallback;
import com.dr102.model.CaseRecord;
import com.dr102.model.Doctor;
import com.dr102.model.Patient;
import com.dr102.model.TokenInfo;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomRadioButton;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class OnlineCaseActivity extends BaseActivity {

    /**
     * Trimmed copies of the form fields. validateForm fills them, and submitCase and its success
     * callback read them later, so validateForm must run before each submission.
     */
    String firstName = "", age = "", city = "", mobile = "", surname = "";

    CustomTextView drNameView, degreeView, drTypeView, statusView, addressView, phoneView,
            timeView, cancelButton, doneButton;
    ImageView directionsView;
    CustomEditText nameEdit, ageEdit, cityEdit, mobileEdit, surnameEdit;
    CheckBox emergencyCheck;
    CustomRadioButton maleRadio, femaleRadio;
    Doctor doctor;
    Patient patient;
    CaseRecord oldCase;
    /**
     * Set when an "oldCase" extra arrives. It makes validateForm skip the field checks, and it
     * makes submitCase add the previous token to the request.
     */
    boolean isOldCase = false;

    /**
     * One listener is shared by the cancel, directions, header-right and done views, and it
     * branches on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.activity_onlinecase_tvCancel:
                    onBackPressed();
                    break;
                case R.id.iv_doctor_directions:
                    // The doctor field is set only from the "doctor" or "oldCase" extra.
                    openMap(doctor.getAddress());
                    break;
                case R.id.header_ivRight:
                    clearForm();
                    break;
                case R.id.activity_onlinecase_tvDone:
                    // submitCase runs only after validateForm has refreshed the string fields and
                    // the network check has passed.
                    if (validateForm()) {
                        submitCase();
                    }
                    break;
            }
        }
    };

    /**
     * The fields are copied as written: the name view gets the clinic name, the type view gets the
     * doctor's mobile number, and the time view gets the other number.
     */
    private void fillDoctor(Doctor doctor) {
        drNameView.setText(doctor.getClinicName());
        degreeView.setText(getString(R.string.doctordegree, doctor.getDegree()));
        drTypeView.setText(doctor.getMobile());
        statusView.setText(doctor.getStatus());
        addressView.setText(doctor.getAddress());
        phoneView.setText(doctor.getPhone());
        timeView.setText(doctor.getAnotherNumber());
    }

    private void fillPatient(Patient patient) {
        String firstName = "", lastName = "";
        // Splits the stored full name on single spaces. With two or more words, the first becomes
        // the first name and the second the surname, and any further words are dropped. For
        // example "a b c" gives "a" and "b". A one-word name keeps the whole name as the first
        // name and leaves the surname empty.
        String[] name = patient.getName().split(" ");
        try {
            if (name != null && name.length > 1) {
                firstName = name[0];
                lastName = name[1];
            } else {
                firstName = patient.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
            firstName = patient.getName();
        }
        nameEdit.setText(firstName);
        nameEdit.setEnabled(false);
        surnameEdit.setText(lastName);
        // The surname stays editable only when the stored name had no second word, so the user can
        // type one in.
        if (lastName.length()>0)
        surnameEdit.setEnabled(false);
        ageEdit.setText(patient.getAge());
        ageEdit.setEnabled(false);
        // Any gender other than "M" (ignoring case), including an empty one, selects female.
        if (patient.getGender().equalsIgnoreCase("M")) {
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        } else {
            maleRadio.setChecked(false);
            femaleRadio.setChecked(true);
        }
        femaleRadio.setEnabled(false);
        maleRadio.setEnabled(false);
        cityEdit.setText(patient.getCity());
        cityEdit.setEnabled(false);
        mobileEdit.setText(patient.getMobile());
        mobileEdit.setEnabled(false);
    }

    /**
     * The address is encoded into the geo URI's query. The intent is pinned to the Google
     * Maps package; when that app is absent, the exception is caught and nothing opens.
     */
    private void openMap(String adress) {
        // A geo URI with 0,0 coordinates and a q parameter asks the maps app to search for the
        // address text instead of opening a fixed point.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(adress));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submitcase);

        // Must run before the extras are read, because fillDoctor and fillPatient write into the
        // views it looks up.
        initViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("doctor")) {
                doctor = (Doctor) extras.getSerializable("doctor");
                fillDoctor(doctor);
            }
            // When both extras are present, the old case's doctor replaces the one from the
            // "doctor" extra, and the doctor card is filled a second time.
            if (extras.containsKey("oldCase")) {
                isOldCase = true;
                oldCase = (CaseRecord) extras.getSerializable("oldCase");
                patient = oldCase.getPatient();
                doctor = oldCase.getDoctor();
                fillDoctor(doctor);
                // Runs after initViews has prefilled the form from the session, so the old case's
                // patient overwrites the saved profile.
                fillPatient(patient);
                headerTitle.setText(R.string.str_book_old_case);
                // Hiding and disabling the header-right view keeps clearForm from wiping the
                // prefilled fields of an old case.
                headerRight.setVisibility(View.INVISIBLE);
                headerRight.setEnabled(false);
            }
        }
    }

    public void initViews() {
        // headerTitle, headerRight, session and the other helpers used without declaration here
        // are inherited from BaseActivity.
        headerTitle.setText(getString(R.string.Onlinecase));

        /* Doctor Views */
        drNameView = (CustomTextView) findViewById(R.id.doctor_detail_tvDrName);
        degreeView = (CustomTextView) findViewById(R.id.doctor_detail_tvdegree);
        drTypeView = (CustomTextView) findViewById(R.id.doctor_detail_tvdrType);
        statusView = (CustomTextView) findViewById(R.id.doctor_detail_tvDrstatus);
        addressView = (CustomTextView) findViewById(R.id.doctor_detail_tvAddress);
        phoneView = (CustomTextView) findViewById(R.id.doctor_detail_tvPhone);
        timeView = (CustomTextView) findViewById(R.id.doctor_detail_tvTime);
        timeView.setVisibility(View.VISIBLE);
        directionsView = (ImageView) findViewById(R.id.iv_doctor_directions);
        directionsView.setOnClickListener(clickListener);
        directionsView.setVisibility(View.VISIBLE);
        /* Header Views */
        headerRight.setVisibility(View.VISIBLE);
        headerRight.setOnClickListener(clickListener);

        cancelButton = (CustomTextView) findViewById(R.id.activity_onlinecase_tvCancel);
        doneButton = (CustomTextView) findViewById(R.id.activity_onlinecase_tvDone);
        nameEdit = (CustomEditText) findViewById(R.id.activity_onlinecase_etName);
        ageEdit = (CustomEditText) findViewById(R.id.activity_onlinecase_etAge);
        cityEdit = (CustomEditText) findViewById(R.id.activity_onlinecase_etCity);
        mobileEdit = (CustomEditText) findViewById(R.id.activity_onlinecase_etMobileNumber);
        surnameEdit = (CustomEditText) findViewById(R.id.activity_onlinecase_etSurname);
        femaleRadio = (CustomRadioButton) findViewById(R.id.activity_onlinecase_rbtFemale);
        maleRadio = (CustomRadioButton) findViewById(R.id.activity_onlinecase_rbtmale);
        emergencyCheck = (CheckBox) findViewById(R.id.activity_onlinecase_cbxEmergency);

        // The mobile field starts from the session's "mobilenumber" and is locked.
        // fillSavedProfile may then replace its text with the saved case mobile.
        mobileEdit.setText(session.getString("mobilenumber"));
        mobileEdit.setEnabled(false);
        cancelButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        // Runs last, so saved case values overwrite the defaults set above.
        fillSavedProfile();
    }

    public void fillSavedProfile() {

        if (session.hasCaseData()) {
            nameEdit.setText(session.getString("CaseName"));
            ageEdit.setText(session.getString("CaseAge"));
            cityEdit.setText(session.getString("CaseCity"));
            mobileEdit.setText(session.getString("CaseMobile"));
            surnameEdit.setText(session.getString("CaseSurname"));
            // Only one radio is set here; the other keeps the state it already had.
            if (session.getString("CaseGender").equalsIgnoreCase("M")) {
                maleRadio.setChecked(true);
            } else {
                femaleRadio.setChecked(true);
            }
        }
    }

    public void clearForm() {
        // The mobile field is not cleared because it is locked to the session number. Male is
        // reselected as the default.
        nameEdit.setText("");
        ageEdit.setText("");
        cityEdit.setText("");
        surnameEdit.setText("");
        maleRadio.setChecked(true);
        nameEdit.requestFocus();
    }

    public boolean validateForm() {
        boolean isValid = false;
        // Values are trimmed, so input made only of spaces counts as empty.
        firstName = nameEdit.getText().toString().trim();
        age = ageEdit.getText().toString().trim();
        city = cityEdit.getText().toString().trim();
        mobile = mobileEdit.getText().toString().trim();
        surname = surnameEdit.getText().toString().trim();

        // For an old case only connectivity is checked, because the fields came from the earlier
        // case. Otherwise the checks run in order: first name, surname, age, city, mobile, then
        // network. The first failure shows its message and returns false.
        if (isOldCase) {
            if (!networkChecker.isConnected()) {
                showNetworkError();
                isValid = false;
            } else {
                isValid = true;
            }
        } else if (firstName.length() == 0) {
            showMessage(getString(R.string.v_FirstName));
            isValid = false;
        } else if (surname.length() == 0) {
            showMessage(getString(R.string.v_LastName));
            isValid = false;
        } else if (age.length() == 0) {
            showMessage(getString(R.string.v_Age));
            isValid = false;
        } else if (city.length() == 0) {
            showMessage(getString(R.string.v_City));
            isValid = false;
        } else if (mobile.length() == 0) {
            showMessage(getString(R.string.v_mbl_number));
            isValid = false;
        } else if (!networkChecker.isConnected()) {
            showNetworkError();
            isValid = false;
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Sends the case as a POST request. The name is sent as first name and surname joined
     * by one space. Old cases also send the previous token as "old_token". doctor must be set,
     * either from an extra or from the old case.
     */
    public void submitCase() {

        // The callback is attached before send so onStart can show the loading dialog while the
        // request runs.
        ApiRequest addRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.addCaseUrl);
        addRequest.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String errorMessage) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.Ok), true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                // Saves the submitted form values, not the server's response, as the session's
                // case data that fillSavedProfile reads on the next visit. Gender is read from the
                // male radio at the moment the response arrives.
                session.saveCase(firstName, age, maleRadio.isChecked() ? "M" : "F", city, mobile, surname);

                TokenInfo token = new TokenInfo();
                Patient patient = new Patient();
                CaseRecord caseRecord = new CaseRecord();

                // optString returns an empty string for a missing key instead of throwing.
                token.setDate(response.optString("date"));
                token.setToken(response.optString("token"));
                token.setTokenRunning(response.optString("token_running"));

                JSONObject doctorJson = response.optJSONObject("Doctor");

                Doctor doctor = new Doctor();
                doctor.setId(doctorJson.optString("user_id"));
                doctor.setMobile(doctorJson.optString("mobile"));
                doctor.setType(doctorJson.optString("doctor_type"));
                doctor.setDegree(doctorJson.optString("doctor_degree"));
                doctor.setAddress(doctorJson.optString("address"));
                doctor.setCity(doctorJson.optString("city"));
                doctor.setClinicName(doctorJson.optString("clinic_name"));
                doctor.setTotalTokenCount(doctorJson.optString("total_token_count"));
                doctor.setName(doctorJson.optString("name"));
                // The doctor counts as a favorite only when "is_favorite" is "y", in any case.
                doctor.setFavorite(doctorJson.optString("is_favorite").equalsIgnoreCase("y") ? true : false);
                doctor.setAnotherNumber(doctorJson.optString("another_number"));


                JSONObject patientJson = response.optJSONObject("Patient");
                patient.setCaseId(patientJson.optString("case_id"));
                patient.setName(patientJson.optString("name"));
                patient.setAge(patientJson.optString("age"));
                patient.setGender(patientJson.optString("gender"));
                patient.setCity(patientJson.optString("city"));
                patient.setMobile(patientJson.optString("mobile"));

                caseRecord.setTokenInfo(token);
                caseRecord.setPatient(patient);
                caseRecord.setDoctor(doctor);


                // The dialog cannot be cancelled. Its action opens the token list and finishes
                // this screen, so pressing back does not return to the submitted form.
                showDialogWithCallback(getString(R.string.Successful), getString(R.string.yourtockn, token.getToken()), getString(R.string.Ok), false, new ActionCallback() {
                    @Override
                    public void onAction() {
                        Intent i = new Intent(OnlineCaseActivity.this, TokenListActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            }
        });

        HashMap<String, String> params = new HashMap<>();
        // Concatenating with "" turns each value into a string; a null becomes the text "null".
        params.put("user_id", "" + session.getString("userid"));
        params.put("doctor_id", "" + doctor.getId());
        params.put("name", firstName + " " + surname);
        params.put("age", "" + age);
        params.put("gender", maleRadio.isChecked() ? "M" : "F");
        params.put("city", "" + city);
        params.put("mobile", "" + mobile);
        // The emergency checkbox and the doctor's free-visit flag are sent as "y" or "n". The
        // free-visit flag comes from the doctor object, not from the form.
        params.put("is_emergency", emergencyCheck.isChecked() ? "y" : "n");
        params.put("free_visit", doctor.isFreeVisit() ? "y" : "n");
        if (isOldCase) {
            // An old case refers back to the earlier booking through that booking's token.
            params.put("old_token", oldCase.getTokenInfo().getToken());
        }
        addRequest.send(requestQueue, params);
    }

}
