/*
 * Shows one medicine case passed in by the launching Intent and lets the user report the medicines
 * as given. onCreate reads the CaseRecord and fills the token, patient, doctor and recommendation
 * fields from it. It then builds one numbered row per medicine of the first visit through
 * addMedicineRow, showing the name, quantity, the four time-of-day doses and an optional note. The
 * done button calls submitCase, which posts the user and case ids to
 * ApiEndpoints.medicineGivenUrl. Unlike the lab detail screen, building these rows writes nothing
 * to a local table.
 */
package com.dr102.ui.medical;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.CaseRecord;
import com.dr102.model.Medicine;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class MedicalTokenDetailActivity extends BaseActivity {
    CustomTextView doneButton, tokenView, nameView;
    CustomTextView doctorView, recNoteView;
    LinearLayout medicineContainer, doctorLayout, recNoteLayout;


    CaseRecord tokenCase;


    /**
     * Routes taps by view id: the done case starts the server submission, and the ignore case
     * leaves the screen the same way the back key does.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.activity_token_detail_tvignore:
                    onBackPressed();
                    break;
                case R.id.activity_token_detail_tvdone:
                    submitCase();
                    break;
            }
        }
    };

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tockendetail_medicine);
        // Views must be bound before the case fields below are written into them.
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The case arrives as a Serializable extra under "case". The lines after this
            // dereference tokenCase, its token, patient, doctor and visits without checks, so the
            // caller must supply them all.
            if (extras.containsKey("case")) {
                tokenCase = (CaseRecord) extras.getSerializable("case");
            }
        }

        tokenView.setText(getString(R.string.patient_value, tokenCase.getToken().getTokenNumber()));
        nameView.setText(getString(R.string.patient_value, tokenCase.getPatient().getName()));
        doctorLayout.setVisibility(View.VISIBLE);
        // The doctor line is the name followed by the degree formatted through the doctordegree
        // string, and the result is wrapped in patient_value like the other fields.
        String docInfo = tokenCase.getDoctor().getName() + getResources().getString(R.string.doctordegree, tokenCase.getDoctor().getDegree());
        doctorView.setText(getString(R.string.patient_value, docInfo));
        // The recommendation block is shown only for a non-null, non-empty note. Otherwise it
        // keeps its layout default.
        if (tokenCase.getRecommendationNote() != null && tokenCase.getRecommendationNote().length() > 0) {
            recNoteLayout.setVisibility(View.VISIBLE);
            recNoteView.setText(getString(R.string.patient_value, tokenCase.getRecommendationNote()));
        }
        // Only the first visit's medicines are listed, numbered from 1, so two medicines give rows
        // 1 and 2. With no visits or no medicines the container stays empty.
        int count = 1;
        if (tokenCase.getVisits().size() > 0) {
            if (tokenCase.getVisits().get(0).getMedicines().size() > 0) {
                for (Medicine medicine : tokenCase.getVisits().get(0).getMedicines()) {
                    addMedicineRow(medicine, count);
                    count++;
                }
            }

        }

    }

    public void initViews() {
        headerTitle.setText(getString(R.string.detail));
        quantities = getResources().getStringArray(R.array.QuantityArray);
        doneButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvdone);
        tokenView = (CustomTextView) findViewById(R.id.tokenlist_tvtoken);
        nameView = (CustomTextView) findViewById(R.id.tokenlist_tvname);
        doctorLayout = (LinearLayout) findViewById(R.id.lldoctor);
        doctorView = (CustomTextView) findViewById(R.id.tokenlist_tvDoctor);
        recNoteView = (CustomTextView) findViewById(R.id.activity_token_detail_tvRec_note);
        doneButton.setOnClickListener(clickListener);
        medicineContainer = (LinearLayout) findViewById(R.id.llMedicine);
        recNoteLayout = (LinearLayout) findViewById(R.id.activity_token_detail_ll_RecNote);

    }

    String[] quantities;

    /**
     * Inflates one row for a medicine, fills in every field from the model, then appends the row
     * to medicineContainer.
     */
    public void addMedicineRow(Medicine medicine, int count) {
        MedicineRowHolder holder = new MedicineRowHolder();
        // With a null root the inflater returns the row unattached, so the addView at the end is
        // what places it on screen.
        LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.raw_mediine_detail, null, true);
        holder.numberView = (CustomTextView) row
                .findViewById(R.id.raw_medicine_detail_tvNumber);
        holder.medicineNameView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvMedicineName);
        holder.countView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvMedicineCount);

        holder.morningView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvMorining);
        holder.afternoonView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvAfternoon);
        holder.eveningView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvEvening);
        holder.nightView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvNight);
        holder.noteView = (CustomTextView) row.findViewById(R.id.raw_medicine_detail_tvNote);

        holder.numberView.setText(count + "");
        holder.medicineNameView.setText(medicine.getName());
        holder.countView.setText(medicine.getQuantity());

        // Each dose value is formatted into its string resource and parsed with Html.fromHtml, so
        // any markup in those resources is rendered rather than shown as literal text.
        holder.morningView.setText(Html.fromHtml(getResources().getString(R.string.morningBold, medicine.getMorning())));
        holder.afternoonView.setText(Html.fromHtml(getResources().getString(R.string.afternoonBold, medicine.getAfternoon())));
        holder.eveningView.setText(Html.fromHtml(getResources().getString(R.string.eveningBold, medicine.getEvening())));
        holder.nightView.setText(Html.fromHtml(getResources().getString(R.string.nightBold, medicine.getNight())));

        // The note must be non-null. An empty note hides the note view instead of showing an empty
        // label.
        if (medicine.getNote().length() > 0) {
            holder.noteView.setText(getString(R.string.Notevalue, medicine.getNote()));
        } else {
            holder.noteView.setVisibility(View.GONE);
        }
        medicineContainer.addView(row);
    }

    /**
     * Holds the views of one inflated row while it is filled in. It is not kept after
     * addMedicineRow returns.
     */
    public class MedicineRowHolder {
        CustomTextView countView, morningView, afternoonView, eveningView, nightView, medicineNameView, noteView, numberView;
    }

    /**
     * Posts the current user and case ids. The callback shows a wait dialog while the request
     * runs, then replaces it with the server's error text or a success message.
     */
    public void submitCase() {
        ApiRequest request = new ApiRequest(Request.Method.POST,
                ApiEndpoints.medicineGivenUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String error) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), error,getResources().getString(R.string.Ok), false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                showDialog(getString(R.string.app_name), getString(R.string.Successful),getString(R.string.Ok), true);
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", session.getString("userid"));
        params.put("case_id", tokenCase.getCaseId());

        // When offline, no request is made and only the network error is shown, so the user must
        // tap done again to submit.
        if (networkChecker.isConnected()) {
            request.send(requestQueue, params);
        } else {
            showNetworkError();
        }

    }

}
