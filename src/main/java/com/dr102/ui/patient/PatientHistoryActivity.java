/*
 * Lists the user's past cases, page by page, from the case-history endpoint, in one of two modes
 * chosen by the "isFromOldCase" extra. In normal mode tapping a row opens the case detail screen.
 * In old-case mode row taps do nothing, and rows whose case allows it show a book-old-case view
 * that opens OnlineCaseActivity with that case. loadHistory posts the user id and the current page
 * number. Its success callback parses each case, with its doctor, patient, token and dated visits,
 * into the shared cases list, advances pageNumber and updates isLastPage. The adapter reads the
 * cases list directly, and the scroll listener installed with it asks for the next page once the
 * end of the list is reached.
 */
package com.dr102.ui.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.CaseRecord;
import com.dr102.model.Doctor;
import com.dr102.model.LabTest;
import com.dr102.model.Medicine;
import com.dr102.model.Patient;
import com.dr102.model.TokenInfo;
import com.dr102.model.Visit;
import com.dr102.model.XrayTest;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientHistoryActivity extends BaseActivity {

    /**
     * Zero-based page to request next. It is reset to 0 for a refresh, so the next response
     * replaces the list, and it is increased after each successful response.
     */
    int pageNumber = 0;
    /**
     * Backing list shared by the adapter and the item click listener; positions in the list view
     * index straight into it.
     */
    ArrayList<CaseRecord> cases = new ArrayList<CaseRecord>();
    ListView listView;
    /**
     * isLastPage starts as true, so no paging happens until a response reports an "is_last" value
     * other than "y".
     */
    boolean fromOldCase = false, isLastPage = true;
    PatientHistoryAdapter adapter;

    /**
     * Header-right refresh: when online, it restarts from page 0 so the whole list is reloaded.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (networkChecker.isConnected()) {
                pageNumber = 0;
                loadHistory();
            } else {
                showNetworkError();
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // In old-case mode row taps are ignored, and booking goes through the per-row view
            // instead.
            if (!fromOldCase) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("case", cases.get(position));
                Intent intent = new Intent(PatientHistoryActivity.this, PatientHistoryDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private void readOldCaseExtra(Bundle extras) {
        if (extras != null && extras.containsKey("isFromOldCase")) {
            fromOldCase = extras.getBoolean("isFromOldCase");
        }
    }

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_history);

        // Must run before initViews, which picks the header title by mode.
        readOldCaseExtra(getIntent().getExtras());

        initViews();

        if (networkChecker.isConnected()) {
            loadHistory();
        } else {
            showNetworkError();
        }
    }

    public void initViews() {

        if (fromOldCase) {
            headerTitle.setText(getString(R.string.str_book_old_case));
        } else {
            headerTitle.setText(getString(R.string.medicinelist));
        }
        listView = (ListView) findViewById(R.id.lvTokenlist);
        headerRight.setVisibility(View.VISIBLE);
        headerRight.setOnClickListener(clickListener);
    }

    public void loadHistory() {

        ApiRequest historyRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.caseHistoryUrl);
        historyRequest.setCallback(new ApiCallback() {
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

                // Page 0 replaces the list contents; any later page appends to them.
                if (pageNumber == 0) {
                    cases.clear();
                }

                // Increased before parsing, so the next request asks for the following page. For
                // example, after the first response pageNumber is 1, and a scroll to the end sends
                // page 1.
                pageNumber++;
                isLastPage = response.optString("is_last").equalsIgnoreCase("y") ? true : false;
                JSONArray caseArray = response.optJSONArray("case");

                // A missing "case" array adds no rows.
                for (int i = 0; caseArray != null && i < caseArray.length(); i++) {

                    JSONObject caseJson = caseArray.optJSONObject(i);

                    TokenInfo token = new TokenInfo();
                    Patient patient = new Patient();
                    CaseRecord caseRecord = new CaseRecord();

                    caseRecord.setId(caseJson.optString("id"));
                    try {
                        caseRecord.setEmergency(caseJson.optString("is_emergency").equalsIgnoreCase("y") ? true : false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Decides whether the book-old-case view is shown for this row in old-case
                    // mode.
                    caseRecord.setCanBookOldCase(caseJson.optString("can_book_old_case").equalsIgnoreCase("y") ? true : false);

                    token.setDate(caseJson.optString("date"));
                    token.setToken(caseJson.optString("token"));
                    token.setTokenRunning(caseJson.optString("token_running"));

                    JSONObject doctorJson = caseJson.optJSONObject("Doctor");
                    Doctor doctor = new Doctor();
                    // The doctor id is read here from "doctor_id".
                    doctor.setId(doctorJson.optString("doctor_id"));
                    doctor.setMobile(doctorJson.optString("mobile"));
                    doctor.setAnotherNumber(doctorJson.optString("another_number"));
                    doctor.setType(doctorJson.optString("doctor_type"));
                    doctor.setDegree(doctorJson.optString("doctor_degree"));
                    doctor.setAddress(doctorJson.optString("address"));
                    doctor.setCity(doctorJson.optString("city"));
                    doctor.setClinicName(doctorJson.optString("clinic_name"));
                    doctor.setTotalTokenCount(doctorJson.optString("total_token_count"));
                    doctor.setName(doctorJson.optString("name"));
                    doctor.setFavorite(doctorJson.optString("is_favorite").equalsIgnoreCase("y") ? true : false);

                    JSONObject patientJson = caseJson.optJSONObject("Patient");
                    patient.setCaseId(patientJson.optString("case_id"));
                    patient.setName(patientJson.optString("name"));
                    patient.setAge(patientJson.optString("age"));
                    patient.setGender(patientJson.optString("gender"));
                    patient.setCity(patientJson.optString("city"));
                    patient.setMobile(patientJson.optString("mobile"));

                    caseRecord.setTokenInfo(token);
                    caseRecord.setPatient(patient);
                    caseRecord.setDoctor(doctor);

                    // Each entry of "dates" becomes one visit, holding its medicines, lab tests
                    // and x-rays in response order.
                    JSONArray dateArray = caseJson.optJSONArray("dates");
                    if (dateArray != null) {
                        for (int j = 0; j < dateArray.length(); j++) {
                            JSONObject dateJson = dateArray.optJSONObject(j);
                            Visit visit = new Visit();
                            visit.setDate(dateJson.optString("date"));
                            // Complaint and diagnosis are copied only from the first dated entry.
                            // Later visits get only their date and their lists.
                            if (j == 0) {
                                if (dateJson.optString("complaint") != null) {
                                    visit.setComplaint(dateJson.optString("complaint"));
                                }
                                if (dateJson.optString("diagnosis") != null) {
                                    visit.setDiagnosis(dateJson.optString("diagnosis"));
                                }
                            }

                            JSONArray medicineArray = dateJson.optJSONArray("Medicine");
                            if (medicineArray != null) {
                                for (int m = 0; m < medicineArray.length(); m++) {
                                    Medicine medicine = new Medicine();
                                    JSONObject medicineJson = medicineArray.optJSONObject(m);
                                    medicine.setName(medicineJson.optString("name"));
                                    medicine.setQuantity(medicineJson.optString("quantity"));
                                    medicine.setMorning(medicineJson.optString("morning"));
                                    medicine.setAfternoon(medicineJson.optString("afternoon"));
                                    medicine.setEvening(medicineJson.optString("evening"));
                                    medicine.setNight(medicineJson.optString("night"));
                                    medicine.setNote(medicineJson.optString("note"));

                                    visit.addMedicine(medicine);
                                }
                            }

                            JSONArray labArray = dateJson.optJSONArray("Lab");
                            if (labArray != null) {
                                for (int l = 0; l < labArray.length(); l++) {
                                    LabTest labTest = new LabTest();
                                    JSONObject labJson = labArray.optJSONObject(l);
                                    labTest.setHintText(labJson.optString("hint_text"));
                                    labTest.setHintLab(labJson.optString("hint_lab"));
                                    labTest.setDate(labJson.optString("date"));
                                    visit.addLabTest(labTest);
                                }
                            }

                            JSONArray xrayArray = dateJson.optJSONArray("Xray");
                            if (xrayArray != null) {
                                for (int x = 0; x < xrayArray.length(); x++) {
                                    XrayTest xrayTest = new XrayTest();
                                    JSONObject xrayJson = xrayArray.optJSONObject(x);
                                    xrayTest.setHintXray(xrayJson.optString("hint_xray"));
                                    xrayTest.setHintText(xrayJson.optString("hint_text"));
                                    xrayTest.setDate(xrayJson.optString("date"));
                                    visit.addXray(xrayTest);
                                }
                            }

                            caseRecord.addVisit(visit);
                        }
                    }
                    // The case date uses the same "date" key that was read for the token date
                    // above.
                    caseRecord.setDate(caseJson.optString("date"));

                    cases.add(caseRecord);
                }
                // The adapter and its listeners are created only on the first successful response.
                // Later responses only notify the existing adapter, which wraps the same cases
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new PatientHistoryAdapter(getApplicationContext());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }

                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                            // Loads the next page when scrolling stops with the last row visible,
                            // unless a load is still in flight behind its loading dialog.
                            if (!isLastPage && !isLoadingDialogShowing() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                // True when the last row is visible. For example, with 20 rows the
                                // last visible position must be at least 19.
                                if (listView.getLastVisiblePosition() >= listView.getCount() - 1) {
                                    if (networkChecker.isConnected()) {
                                        loadHistory();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_id", "" + session.getString("userid"));
        // Sends the current pageNumber, which the previous successful response has already
        // advanced.
        param.put("page", "" + pageNumber);

        // Connectivity is checked again here, so any caller without network only sees the error
        // and no request is sent.
        if (networkChecker.isConnected()) {
            historyRequest.send(requestQueue, param);
        } else {
            showNetworkError();
        }
    }

    /**
     * Wraps the outer cases list. getCount and getItem read that list directly, so rows reflect it
     * after notifyDataSetChanged.
     */
    public class PatientHistoryAdapter extends ArrayAdapter {

        public PatientHistoryAdapter(Context context) {
            super(context, 0, cases);
        }

        public CaseRecord getCase(int index) {
            return cases.get(index);
        }

        @Override
        public int getCount() {
            return cases.size();
        }

        @Override
        public Object getItem(int position) {
            return getCase(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CaseViewHolder holder;
            // Row views are looked up once per inflated row and kept in its tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                holder = new CaseViewHolder();
                convertView = layoutInflater.inflate(R.layout.raw_patient_history, parent, false);
                holder.drNameView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvDrName);
                holder.degreeView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvdegree);
                holder.drTypeView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvdrType);
                holder.dateView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvDate);
                holder.cityView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvDrCity);
                holder.tokenView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvtoken);
                holder.patientNameView = (CustomTextView) convertView.findViewById(R.id.raw_patient_history_tvname);
                holder.bookOldCaseView = (TextView) convertView.findViewById(R.id.raw_patient_history_tvBookOldCase);
                convertView.setTag(holder);
            } else {
                holder = (CaseViewHolder) convertView.getTag();
            }

            CaseRecord caseRecord = getCase(position);

            Doctor doctor = caseRecord.getDoctor();

            holder.drNameView.setText(doctor.getClinicName());
            holder.degreeView.setText(getResources().getString(R.string.doctordegree, doctor.getDegree()));
            // As on the booking screen, the type view shows the doctor's mobile number.
            holder.drTypeView.setText(doctor.getMobile());
            holder.dateView.setText(caseRecord.getDate());
            holder.cityView.setText(doctor.getCity());
            holder.patientNameView.setText(getString(R.string.patient_value, caseRecord.getPatient().getName()));
            holder.tokenView.setText(getString(R.string.patient_value, caseRecord.getTokenInfo().getToken()));

            // Visibility is set on every bind because a recycled row keeps its old setting.
            // INVISIBLE keeps the view's space in the row.
            if (fromOldCase && caseRecord.canBookOldCase()) {
                holder.bookOldCaseView.setVisibility(View.VISIBLE);
            } else {
                holder.bookOldCaseView.setVisibility(View.INVISIBLE);
            }

            // The tag is updated on each bind, so a click on a recycled row reads the position
            // that is currently bound, not the one from when the row was inflated.
            holder.bookOldCaseView.setTag(position);
            holder.bookOldCaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();

                    CaseRecord oldCase = getCase(index);
                    Bundle bundle = new Bundle();
                    // Passes the whole case under "oldCase". OnlineCaseActivity reads it to fill
                    // the doctor and patient fields, lock the form and send the earlier token.
                    bundle.putSerializable("oldCase", oldCase);
                    Intent intent = new Intent(PatientHistoryActivity.this, OnlineCaseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the looked-up views of one row and is stored as that row's tag.
     */
    public class CaseViewHolder {
        CustomTextView drNameView, degreeView, drTypeView, dateView, cityView, tokenView, patientNameView;
        TextView bookOldCaseView;
    }
}
