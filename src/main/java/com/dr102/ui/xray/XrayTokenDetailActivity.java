/*
 * Shows one x-ray case handed in under the "case" extra: its token number, patient, doctor with
 * degree, the receptionist note when there is one, and a numbered row for each x-ray of the first
 * visit. Building each row also inserts that x-ray into the local x-ray table through the content
 * provider. The done button posts the user id and case id to the x-ray done endpoint, with a
 * loading dialog while it runs and a result dialog after. The case is read once in onCreate and
 * kept in tokenCase for the later submit.
 */
package com.dr102.ui.xray;

import android.content.ContentValues;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.CaseRecord;
import com.dr102.model.XrayTest;
import com.dr102.db.XrayProvider;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the detail of one x-ray case passed in the intent, lists the x-rays of its first visit and
 * reports the case as done to the server.
 */
public class XrayTokenDetailActivity extends BaseActivity {
    CustomTextView doneButton, tokenView, nameView;
    CustomTextView doctorView, recNoteView;
    LinearLayout xrayContainer, doctorLayout, recNoteLayout;


    /**
     * Set from the intent in onCreate and read again by submitCase(); onCreate uses it straight
     * away, so the "case" extra must be present.
     */
    CaseRecord tokenCase;


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches by view id, so one listener can serve both the ignore view and the done
            // view.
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
        setContentView(R.layout.activity_tockendetail_xray);
        // Views are looked up before the case is read, since the text setting below needs them.
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("case")) {
                tokenCase = (CaseRecord) extras.getSerializable("case");
            }
        }

        tokenView.setText(getString(R.string.patient_value, tokenCase.getToken().getTokenNumber()));
        nameView.setText(getString(R.string.patient_value, tokenCase.getPatient().getName()));
        doctorLayout.setVisibility(View.VISIBLE);
        // The doctor line is the name followed by the degree formatted through the doctordegree
        // string.
        String docInfo = tokenCase.getDoctor().getName() + getResources().getString(R.string.doctordegree, tokenCase.getDoctor().getDegree());
        doctorView.setText(getString(R.string.patient_value, docInfo));
        // The note row is shown only for a non-empty note; otherwise it keeps whatever visibility
        // the layout gives it.
        if (tokenCase.getRecommendationNote() != null && tokenCase.getRecommendationNote().length() > 0) {
            recNoteLayout.setVisibility(View.VISIBLE);
            recNoteView.setText(getString(R.string.patient_value, tokenCase.getRecommendationNote()));
        }
        // Row numbers are 1-based, so the first x-ray shows "1".
        int count = 1;
        // Only the first visit is used; with no visits or no x-rays, the container stays empty.
        if (tokenCase.getVisits().size() > 0) {
            if (tokenCase.getVisits().get(0).getXrayTests().size() > 0) {
                for (XrayTest test : tokenCase.getVisits().get(0).getXrayTests()) {
                    addXrayRow(test, count);
                    count++;
                }
            }

        }

    }

    public void initViews() {
        headerTitle.setText(getString(R.string.detail));
        doneButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvdone);
        tokenView = (CustomTextView) findViewById(R.id.tokenlist_tvtoken);
        nameView = (CustomTextView) findViewById(R.id.tokenlist_tvname);
        doctorLayout = (LinearLayout) findViewById(R.id.lldoctor);
        doctorView = (CustomTextView) findViewById(R.id.tokenlist_tvDoctor);
        recNoteView = (CustomTextView) findViewById(R.id.activity_token_detail_tvRec_note);
        doneButton.setOnClickListener(clickListener);
        xrayContainer = (LinearLayout) findViewById(R.id.llMedicine);
        recNoteLayout = (LinearLayout) findViewById(R.id.activity_token_detail_ll_RecNote);

    }

    /**
     * Inflates one numbered row for an x-ray and adds it to xrayContainer, so calling order sets
     * display order.
     */
    public void addXrayRow(XrayTest test, int count) {
        XrayRowHolder holder = new XrayRowHolder();
        // With a null root the attach flag has no effect, and the layout attributes on the row's
        // root are not turned into layout params.
        LinearLayout row = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);
        holder.numberView = (CustomTextView) row
                .findViewById(R.id.raw_lab_detail_tvNumber);
        holder.testNameView = (CustomTextView) row.findViewById(R.id.raw_lab_detail_tvtestName);
        holder.noteView = (CustomTextView) row.findViewById(R.id.raw_lab_detail_tvNote);

        // Appending to "" turns the int into text; setText(int) would look up a string resource
        // instead.
        holder.numberView.setText(count + "");
        holder.testNameView.setText(test.getXrayName());

        // Store the x-ray in the local x-ray table
        ContentValues values = new ContentValues();
        // The stored date is the current time in milliseconds as text, not the test's own date.
        values.put("date", System.currentTimeMillis() + "");
        values.put("xray_name", test.getXrayName());
        // doctor_id is filled from the session's user id.
        values.put("doctor_id", session.getString("userid"));
        try {
            // A failed insert is only logged, so the row is still shown.
            getContentResolver().insert(XrayProvider.xrayUri, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // getXrayNote() must not be null here; an empty note hides the note view instead of
        // showing a blank label.
        if (test.getXrayNote().length() > 0) {
            holder.noteView.setText(getString(R.string.Notevalue, test.getXrayNote()));
        } else {
            holder.noteView.setVisibility(View.GONE);
        }
        xrayContainer.addView(row);
    }

    public class XrayRowHolder {
        CustomTextView numberView, testNameView, noteView;
    }

    /**
     * Tells the server the x-rays for this case are done, sending the user id and the case id.
     */
    public void submitCase() {
        ApiRequest request = new ApiRequest(Request.Method.POST,
                ApiEndpoints.xrayDoneUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                // onStart opens the loading dialog; onError and onSuccess both close it before
                // showing their own dialog.
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String error) {
                dismissLoadingDialog();
                // The error and success dialogs differ only in their text and the last flag, which
                // is false here and true on success.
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

        // Connectivity is checked just before sending; when offline, only the network error is
        // shown and no request is sent.
        if (networkChecker.isConnected()) {
            request.send(requestQueue, params);
        } else {
            showNetworkError();
        }

    }

}
