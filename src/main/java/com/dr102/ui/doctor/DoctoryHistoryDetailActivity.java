/*
 * Shows one patient case's visit history to a doctor and offers follow-up actions on it. The case
 * comes either as a serialized CaseRecord extra or is fetched by id from the case-details endpoint
 * and parsed from JSON. Both paths end in initViews, which binds a patient header and a ListView
 * whose adapter reads the case's visit list. Each visit row is rebuilt by inflating nested rows
 * for lab tests, x-rays and medicines. The buttons pass the same caseRecord to the medicine, lab
 * and x-ray screens, or post a cancel request for it.
 */
package com.dr102.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.common.AppLog;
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

public class DoctoryHistoryDetailActivity extends BaseActivity {

	ListView historyList;
	CaseHistoryAdapter historyAdapter;
	LinearLayout headerLayout;
	CustomTextView tokenText;
	CustomTextView nameText;
	CustomTextView ageText;
	CustomTextView phoneText;
	CustomTextView cityText;
	/**
	 * Shared state for the whole screen: set in onCreate or fillCaseFromJson, then read by
	 * initViews, the adapter constructor and every button action. It is null until one of those
	 * paths runs, and the buttons get their listener only in initViews, so no action can fire
	 * before it is set.
	 */
	CaseRecord caseRecord;

	CustomTextView cancelButton;
	CustomTextView doneButton;
	CustomTextView labButton;
	CustomTextView xrayButton;

	/**
	 * Dispatches on the clicked view's id. Done opens the medicine screen and finishes this one,
	 * so Back does not return here. Lab and x-ray also send is_history=true and leave this screen
	 * on the back stack.
	 */
	OnClickListener actionClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.activity_giveMedicine_tvCancel:
				cancelCase();
				break;
			case R.id.activity_giveMedicine_tvDone:
				Bundle bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);
				Intent intent = new Intent(DoctoryHistoryDetailActivity.this, GiveMedicineActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();

				break;

			case R.id.activity_giveMedicine_tvLab:
				bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);
				bundle.putBoolean("is_history", true);
				intent = new Intent(DoctoryHistoryDetailActivity.this, GiveLabTestActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			case R.id.activity_giveMedicine_tvxray:
				bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);
				bundle.putBoolean("is_history", true);
				intent = new Intent(DoctoryHistoryDetailActivity.this, GiveXrayTestActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);

				break;

			default:
				break;
			}

		}
	};

	/**
	 * Returning true selects the custom header; initViews then writes this screen's title into
	 * headerTitle.
	 */
	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_doctor_history_detail);

		// If there are no extras, or neither key is present, nothing is bound and initViews never
		// runs.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("case")) {
				// "case" wins over "old_tocken_id": when both are present no network fetch is
				// made.
				caseRecord = (CaseRecord) bundle.getSerializable("case");
				initViews();
			} else  if (bundle.containsKey("old_tocken_id")) {
				// Asynchronous: views are bound later, from fillCaseFromJson, only if the request
				// succeeds.
				fetchCaseById(bundle.getString("old_tocken_id"));
			}
		}
	}

	/**
	 * Requires caseRecord with its token info and patient set. It should run once per screen,
	 * because each call adds another header view to the list and replaces the adapter.
	 */
	public void initViews() {
		headerTitle.setText(getString(R.string.detail));

		cancelButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvCancel);
		doneButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvDone);
		labButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvLab);
		xrayButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvxray);

		// Reuses the token-list row as the list header, inflated without a parent. The divider and
		// the city, phone and age sections are set VISIBLE explicitly, so they show whatever their
		// default is in that layout.
		headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.raw_tokenlist, null);
		headerLayout.findViewById(R.id.dividerview).setVisibility(View.VISIBLE);

		tokenText = (CustomTextView) headerLayout.findViewById(R.id.tokenlist_tvtoken);
		nameText = (CustomTextView) headerLayout.findViewById(R.id.tokenlist_tvname);

		ageText = (CustomTextView) headerLayout.findViewById(R.id.tokenlist_tvAge);
		phoneText = (CustomTextView) headerLayout.findViewById(R.id.tokenlist_tvPhone);
		cityText = (CustomTextView) headerLayout.findViewById(R.id.tokenlist_tvCity);

		headerLayout.findViewById(R.id.llcity).setVisibility(View.VISIBLE);
		headerLayout.findViewById(R.id.llPhone).setVisibility(View.VISIBLE);
		headerLayout.findViewById(R.id.llage).setVisibility(View.VISIBLE);

		cancelButton.setOnClickListener(actionClickListener);
		doneButton.setOnClickListener(actionClickListener);
		labButton.setOnClickListener(actionClickListener);
		xrayButton.setOnClickListener(actionClickListener);
		historyList = (ListView) findViewById(R.id.lvPatinetHistoryDetail);
		// The header is added before setAdapter, which older Android versions require. It also
		// occupies list position 0, ahead of the adapter's first visit.
		historyList.addHeaderView(headerLayout);
		historyAdapter = new CaseHistoryAdapter(getApplicationContext());

		historyList.setAdapter(historyAdapter);

		// Each patient field goes through the same patient_value format string, with the raw value
		// as its argument.
		tokenText.setText(getString(R.string.patient_value, caseRecord.getTokenInfo().getToken()));
		nameText.setText(getString(R.string.patient_value, caseRecord.getPatient().getName()));

		ageText.setText(getString(R.string.patient_value, caseRecord.getPatient().getAge()));
		phoneText.setText(getString(R.string.patient_value, caseRecord.getPatient().getMobile()));
		cityText.setText(getString(R.string.patient_value, caseRecord.getPatient().getCity()));

		// The main container is revealed only after the header is filled, so the fetch path shows
		// no content until parsing succeeds.
		findViewById(R.id.rlMain).setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a fresh CaseRecord, replacing any earlier one, and then binds the views. optString
	 * returns "" for a missing key, so absent scalar fields become empty strings rather than null.
	 * The response must contain Doctor and Patient objects, because their fields are read without
	 * a check.
	 */
	private void fillCaseFromJson(JSONObject jObj) {
		TokenInfo tokenInfo = new TokenInfo();
		Patient patient = new Patient();
		caseRecord = new CaseRecord();

		AppLog.log("id", "=>>>>" + jObj.optString("id"));
		// The id falls back to case_id when "id" is empty or absent. For example, {"case_id":"42"}
		// with no id yields id "42".
		if (jObj.optString("id") != null && jObj.optString("id").length() > 0) {
			caseRecord.setId(jObj.optString("id"));
		} else {
			caseRecord.setId(jObj.optString("case_id"));
		}
		// The flag is true only for "y" in either case; a missing key gives "" and so false.
		caseRecord.setEmergency(jObj.optString("is_emergency").equalsIgnoreCase("y"));
		caseRecord.setOldToken(jObj.optString("old_token"));
		caseRecord.setReceptionistNote(jObj.optString("receptionist_note"));

		tokenInfo.setDate(jObj.optString("date"));
		tokenInfo.setToken(jObj.optString("token"));
		tokenInfo.setTokenRunning(jObj.optString("token_running"));

		JSONObject doctorJson = jObj.optJSONObject("Doctor");

		Doctor doctor = new Doctor();

		doctor.setUserId(doctorJson.optString("user_id"));
		doctor.setMobile(doctorJson.optString("mobile"));
		doctor.setDoctorType(doctorJson.optString("doctor_type"));
		doctor.setDoctorDegree(doctorJson.optString("doctor_degree"));
		doctor.setAddress(doctorJson.optString("address"));
		doctor.setCity(doctorJson.optString("city"));
		doctor.setClinicName(doctorJson.optString("clinic_name"));
		doctor.setTotalTokenCount(doctorJson.optString("total_token_count"));
		doctor.setName(doctorJson.optString("name"));
		doctor.setFavorite(doctorJson.optString("is_favorite").equalsIgnoreCase("y") ? true : false);
		doctor.setAnotherNumber(doctorJson.optString("another_number"));

		JSONObject patientJson = jObj.optJSONObject("Patient");

		patient.setCaseId(patientJson.optString("case_id"));
		patient.setName(patientJson.optString("name"));
		patient.setAge(patientJson.optString("age"));
		patient.setGender(patientJson.optString("gender"));
		patient.setCity(patientJson.optString("city"));
		patient.setMobile(patientJson.optString("mobile"));

		caseRecord.setTokenInfo(tokenInfo);
		caseRecord.setPatient(patient);
		caseRecord.setDoctor(doctor);

		// Each element of dates becomes one Visit, in array order, with its own Medicine, Lab and
		// Xray lists. A missing dates array leaves the case with no visits, so the list shows only
		// the header.
		JSONArray dates = jObj.optJSONArray("dates");

		if (dates != null) {
			for (int i = 0; i < dates.length(); i++) {
				JSONObject data = dates.optJSONObject(i);

				Visit visit = new Visit();

				visit.setDate(data.optString("date"));
				visit.setComplaint(data.optString("complaint"));
				visit.setDiagnosis(data.optString("diagnosis"));

				JSONArray medicineArray = data.optJSONArray("Medicine");

				if (medicineArray != null) {
					for (int j = 0; j < medicineArray.length(); j++) {
						Medicine med = new Medicine();
						JSONObject medObj = medicineArray.optJSONObject(j);
						med.setName(medObj.optString("name"));
						med.setQuantity(medObj.optString("quantity"));
						med.setMorning(medObj.optString("morning"));
						med.setAfternoon(medObj.optString("afternoon"));
						med.setEvening(medObj.optString("evening"));
						med.setNight(medObj.optString("night"));
						med.setNote(medObj.optString("note"));
						// Per-medicine complaint and diagnosis are copied only when the session's
						// usertype is not "Patient", compared case-insensitively. getView uses
						// them to decide where to start a new medicine header group.
						if (!session.getString("usertype").equalsIgnoreCase("Patient")) {
							if (medObj.optString("complaint") != null) {
								med.setComplaint(medObj.optString("complaint"));
							}
							if (medObj.optString("diagnosis") != null)
								med.setDiagnosis(medObj.optString("diagnosis"));
						}
						visit.addMedicine(med);
					}
				}
				JSONArray labArray = data.optJSONArray("Lab");

				if (labArray != null) {
					for (int j = 0; j < labArray.length(); j++) {
						LabTest lab = new LabTest();
						JSONObject labObj = labArray.optJSONObject(j);

						lab.setHintText(labObj.optString("hint_text"));
						lab.setHintLab(labObj.optString("hint_lab"));
						lab.setDate(labObj.optString("date"));
						visit.addLabTest(lab);
					}
				}

				JSONArray xrayArray = data.optJSONArray("Xray");

				if (xrayArray != null) {
					for (int j = 0; j < xrayArray.length(); j++) {
						XrayTest xray = new XrayTest();
						JSONObject xrayObj = xrayArray.optJSONObject(j);

						xray.setHintXray(xrayObj.optString("hint_xray"));
						xray.setHintText(xrayObj.optString("hint_text"));
						xray.setDate(xrayObj.optString("date"));

						visit.addXrayTest(xray);
					}
				}

				caseRecord.addVisit(visit);
			}
		}

		// Bound only after the record is complete, because the adapter captures the visit list
		// when it is built.
		initViews();
	}

	/**
	 * Adapts the case's visits to list rows. The resource id 0 is never used for inflation,
	 * because getView inflates its own layout. Count and items come from the list captured in the
	 * constructor, so caseRecord must be set before the adapter is built.
	 */
	public class CaseHistoryAdapter extends ArrayAdapter {
		ArrayList<Visit> items;

		public CaseHistoryAdapter(Context context) {
			super(context, 0, caseRecord.getVisits());
			items = caseRecord.getVisits();
		}

		public Visit getEntry(int index) {
			return items.get(index);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. ListView relies on item ids only when the adapter declares
			// stable ids, which ArrayAdapter does not.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled through the holder stored in the tag. The lab, x-ray and
			// medicine containers are cleared and refilled on every bind, because a recycled row
			// still holds the child views of the visit it showed before.
			Visit visit = getEntry(position);
			HistoryViewHolder holder;
			if (convertView == null) {
				holder = new HistoryViewHolder();

				convertView = layoutInflater.inflate(R.layout.raw_patient_history_detail, parent, false);
				holder.dateText = (CustomTextView) convertView.findViewById(R.id.activity_patient_history_detail_tvDate);
				holder.medicineLayout = (LinearLayout) convertView.findViewById(R.id.llMedicine);
				holder.labLayout = (LinearLayout) convertView.findViewById(R.id.llLab);
				holder.xrayLayout = (LinearLayout) convertView.findViewById(R.id.llXray);
				holder.complaintLayout = (LinearLayout) convertView
						.findViewById(R.id.activity_patient_history_detail_llComplaint);
				holder.diagnosisLayout = (LinearLayout) convertView
						.findViewById(R.id.activity_patient_history_detail_llDignosis);
				holder.complaintText = (CustomTextView) convertView
						.findViewById(R.id.activity_patient_history_detail_tvComplain);
				holder.diagnosisText = (CustomTextView) convertView
						.findViewById(R.id.activity_patient_history_detail_tvDignosis);
				convertView.setTag(holder);
			} else {
				holder = (HistoryViewHolder) convertView.getTag();
			}

			holder.labLayout.removeAllViews();

			// The lab header is added only when the visit has at least one test. Rows are numbered
			// from 1, so three tests show 1, 2 and 3.
			if (visit.getLabTests().size() > 0) {
				View header = layoutInflater.inflate(R.layout.layout_lab_detail_header, null, false);
				holder.labLayout.addView(header);
				for (int i = 0; i < visit.getLabTests().size(); i++) {
					addLabRow(visit.getLabTests().get(i), holder.labLayout, i + 1);
				}
			}

			holder.xrayLayout.removeAllViews();

			// Same pattern as the lab block, with the x-ray header and numbering.
			if (visit.getXrayTests().size() > 0) {
				View header = layoutInflater.inflate(R.layout.layout_xray_detail_header, null, false);
				holder.xrayLayout.addView(header);
				for (int i = 0; i < visit.getXrayTests().size(); i++) {
					addXrayRow(visit.getXrayTests().get(i), holder.xrayLayout, i + 1);
				}
			}

			holder.medicineLayout.removeAllViews();

			if (visit.getMedicines().size() > 0) {

				// Example: medicines A (no complaint), B (complaint "fever") and C (none) render
				// as header+A, header showing fever+B, then C under B's header. A's header hides
				// both of its sections because A has neither a complaint nor a diagnosis.
				for (int k = 0; k < visit.getMedicines().size(); k++) {
					// A medicine header is shown before the first row and before any row carrying its own complaint or diagnosis
					if (k == 0
							|| (visit.getMedicines().get(k).getComplaint() != null
									&& visit.getMedicines().get(k).getComplaint().length() > 0 || (visit
									.getMedicines().get(k).getDiagnosis() != null && visit.getMedicines()
									.get(k).getDiagnosis().length() > 0))) {

						// Each group header is freshly inflated, and its complaint and diagnosis
						// views are looked up inside headerMed. That keeps them apart from the
						// row-level views with the same ids held in the holder.
						View headerMed = layoutInflater.inflate(R.layout.layout_medicine_detail_header, null, false);
						holder.medicineLayout.addView(headerMed);

						LinearLayout complaintLayout = (LinearLayout) headerMed
								.findViewById(R.id.activity_patient_history_detail_llComplaint);
						LinearLayout diagnosisLayout = (LinearLayout) headerMed
								.findViewById(R.id.activity_patient_history_detail_llDignosis);
						CustomTextView complaintText = (CustomTextView) headerMed
								.findViewById(R.id.activity_patient_history_detail_tvComplain);
						CustomTextView diagnosisText = (CustomTextView) headerMed
								.findViewById(R.id.activity_patient_history_detail_tvDignosis);
						if (visit.getMedicines().get(k).getComplaint() != null
								&& visit.getMedicines().get(k).getComplaint().length() > 0) {
							complaintLayout.setVisibility(View.VISIBLE);
							complaintText.setText(getResources().getString(R.string.patient_value,
									visit.getMedicines().get(k).getComplaint()));
						} else {
							complaintLayout.setVisibility(View.GONE);
						}

						if (visit.getMedicines().get(k).getDiagnosis() != null
								&& visit.getMedicines().get(k).getDiagnosis().length() > 0) {
							diagnosisLayout.setVisibility(View.VISIBLE);
							diagnosisText.setText(getResources().getString(R.string.patient_value,
									visit.getMedicines().get(k).getDiagnosis()));
						} else {
							diagnosisLayout.setVisibility(View.GONE);
						}

					}
					// Numbering runs across the whole visit (k + 1) and does not restart in each
					// header group.
					addMedicineRow(visit.getMedicines().get(k), holder.medicineLayout, k + 1);

				}

			}

			// Both branches below set visibility explicitly, so a recycled row does not keep the
			// previous visit's complaint or diagnosis.
			holder.dateText.setText(visit.getDate());

			if (visit.getComplaint() != null && visit.getComplaint().length() > 0) {
				holder.complaintLayout.setVisibility(View.VISIBLE);
				holder.complaintText.setText(getResources().getString(R.string.patient_value, visit.getComplaint()));
			} else {
				holder.complaintLayout.setVisibility(View.GONE);
			}
			if (visit.getDiagnosis() != null && visit.getDiagnosis().length() > 0) {
				holder.diagnosisLayout.setVisibility(View.VISIBLE);
				holder.diagnosisText.setText(getResources().getString(R.string.patient_value, visit.getDiagnosis()));
			} else {
				holder.diagnosisLayout.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Row-level views for one visit, kept in the convertView tag so that rebinding skips
	 * findViewById.
	 */
	public class HistoryViewHolder {

		LinearLayout diagnosisLayout;
		LinearLayout complaintLayout;
		LinearLayout labLayout;
		LinearLayout xrayLayout;
		LinearLayout medicineLayout;
		CustomTextView dateText;
		CustomTextView complaintText;
		CustomTextView diagnosisText;
	}

	/**
	 * Inflates a fresh medicine row, fills it and appends it to the given container. With a null
	 * root the attach flag has no effect, so inflate returns the row itself, which is added
	 * explicitly at the end. The holder is local and only groups the lookups. The dose-time
	 * strings go through Html.fromHtml so markup in those resources is rendered.
	 */
	public void addMedicineRow(Medicine med, LinearLayout linearLayout, int rowCount) {
		MedicineDetailViewHolder holder = new MedicineDetailViewHolder();
		LinearLayout medicineLayout = (LinearLayout) layoutInflater
				.inflate(R.layout.raw_mediine_detail, null, true);
		holder.numberText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvNumber);
		holder.nameText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvMedicineName);
		holder.countText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvMedicineCount);
		holder.morningText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvMorining);
		holder.afternoonText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvAfternoon);
		holder.eveningText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvEvening);
		holder.nightText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvNight);
		holder.noteText = (CustomTextView) medicineLayout.findViewById(R.id.raw_medicine_detail_tvNote);

		holder.numberText.setText(String.valueOf(rowCount));
		holder.nameText.setText(med.getName());
		holder.countText.setText(med.getQuantity());
		holder.morningText.setText(Html.fromHtml(getResources().getString(R.string.morningBold, med.getMorning())));
		holder.afternoonText.setText(Html.fromHtml(getResources().getString(R.string.afternoonBold, med.getAfternoon())));
		holder.eveningText.setText(Html.fromHtml(getResources().getString(R.string.eveningBold, med.getEvening())));
		holder.nightText.setText(Html.fromHtml(getResources().getString(R.string.nightBold, med.getNight())));

		// getNote must not be null. An empty note hides the note view, and since each row is new,
		// that hidden state never carries over.
		if (med.getNote().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, med.getNote()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}

		linearLayout.addView(medicineLayout);
	}

	/**
	 * Created per medicine row and discarded once the row is filled; it is never stored as a tag.
	 */
	public class MedicineDetailViewHolder {

		CustomTextView countText;

		CustomTextView morningText;

		CustomTextView afternoonText;

		CustomTextView eveningText;

		CustomTextView nightText;

		CustomTextView nameText;

		CustomTextView noteText;

		CustomTextView numberText;

	}

	/**
	 * Same pattern as addMedicineRow for one lab test: the name comes from hint_lab, and the note
	 * from hint_text, which is hidden when empty and must not be null.
	 */
	public void addLabRow(LabTest lab, LinearLayout linearLayout, int rowCount) {
		LabDetailViewHolder holder = new LabDetailViewHolder();
		LinearLayout rowLayout = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null,
				true);
		holder.numberText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvNumber);
		holder.nameText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvtestName);
		holder.noteText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvNote);

		holder.numberText.setText(rowCount + "");
		holder.nameText.setText(lab.getHintLab());
		if (lab.getHintText().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, lab.getHintText()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}

		linearLayout.addView(rowLayout);
	}

	/**
	 * Used by both lab and x-ray rows, since both inflate raw_lab_detail with the same view ids.
	 */
	public class LabDetailViewHolder {

		CustomTextView nameText;

		CustomTextView noteText;

		CustomTextView numberText;

	}

	/**
	 * X-ray rows reuse the lab row layout and holder; only the name source differs (hint_xray).
	 */
	public void addXrayRow(XrayTest xray, LinearLayout linearLayout, int rowCount) {
		LabDetailViewHolder holder = new LabDetailViewHolder();
		LinearLayout rowLayout = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null,
				true);
		holder.numberText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvNumber);
		holder.nameText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvtestName);
		holder.noteText = (CustomTextView) rowLayout.findViewById(R.id.raw_lab_detail_tvNote);

		holder.numberText.setText(rowCount + "");
		holder.nameText.setText(xray.getHintXray());
		if (xray.getHintText().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, xray.getHintText()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}
		linearLayout.addView(rowLayout);
	}

	/**
	 * Posts user_id from the session and the given case_id. A loading dialog shows while the
	 * request runs. On success the response is parsed and the views are bound; on error the server
	 * message is shown and the screen stays unbound.
	 */
	public void fetchCaseById(String caseId) {
		ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.caseDetailsUrl);

		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String message) {
				dismissLoadingDialog();

				showDialog(getResources().getString(R.string.app_name), message,
						getResources().getString(R.string.Ok), true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				fillCaseFromJson(response);
			}

		});

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("user_id", session.getString("userid"));
		params.put("case_id", caseId);

		// When offline, no request is sent and the screen stays blank apart from the network
		// error.
		if (networkChecker.isConnected()) {
			request.send(requestQueue, params);
		} else {
			showNetworkError();
		}
	}

	/**
	 * Posts the current case to the ignore-case endpoint. On success it shows a confirmation
	 * dialog and does not finish the activity itself. It is reachable only from the cancel button,
	 * which initViews wires after caseRecord is set.
	 */
	public void cancelCase() {
		ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.ignoreCaseUrl);

		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String message) {
				dismissLoadingDialog();

				showDialog(getResources().getString(R.string.app_name), message,
						getResources().getString(R.string.Ok), false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				showDialog(getString(R.string.app_name), getString(R.string.Successful),
						getString(R.string.Ok), true);

			}

		});

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("user_id", session.getString("userid"));
		// The id is read through getCaseId, while fillCaseFromJson fills it through setId.
		params.put("case_id", caseRecord.getCaseId());

		if (networkChecker.isConnected()) {
			request.send(requestQueue, params);
		} else {
			showNetworkError();
		}
	}
}
