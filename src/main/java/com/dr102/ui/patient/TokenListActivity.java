/*
 * Loads the signed-in user's active token cases from the server with a POST carrying only the user
 * id, turns each JSON case into a CaseRecord with its doctor, patient and visit history, and shows
 * them in a list. The adapter reads the shared cases list directly, so each successful load only
 * has to refill that list and notify. Resetting pageNumber to 0 before calling loadTokens makes
 * the next success replace the list instead of appending to it. After the first success a timer
 * repeats this load every 30 seconds without a loading dialog; the timer stops in onPause. Tapping
 * a row opens a detail screen chosen by the session's user type.
 */
package com.dr102.ui.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import com.dr102.ui.lab.LabTokenDetailActivity;
import com.dr102.ui.medical.MedicalTokenDetailActivity;
import com.dr102.ui.xray.XrayTokenDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TokenListActivity extends BaseActivity {

	/**
	 * List of registered token cases.
	 */
	ArrayList<CaseRecord> cases = new ArrayList<CaseRecord>();

	/**
	 * Up to which page data we have in cases.
	 */
	int pageNumber = 0;
	/**
	 * Set on each successful load; true when the response's is_last value is "y" in any letter
	 * case.
	 */
	boolean isLastPage = false;
	/**
	 * The adapter.
	 */
	TokenAdapter adapter;
	ListView listView;
	/**
	 * Interval for automatically refreshing token list.
	 */
	Timer refreshTimer;
	/**
	 * 30000 ms gives one automatic reload every 30 seconds.
	 */
	final int refreshIntervalMs = 30000;
	/**
	 * True only for loads started by the timer; it keeps onStart from showing the loading dialog,
	 * and onSuccess and onError set it back to false.
	 */
	boolean silentRefresh = false;

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tokenlist);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The filter returns true for every request, so every request still queued is cancelled
		// and its callbacks are not delivered after the activity is gone.
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the timer here means no background reload runs while the screen is not visible.
		stopAutoRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Patient users always reload from the first page when they return. Other users reload
		// only when the list is still empty. Otherwise they just restart the timer, and its first
		// tick reloads at once.
		if (session.getString("usertype").equalsIgnoreCase("Patient")) {
			pageNumber = 0;
			loadTokens();
		} else {
			if (cases.size() > 0) {
				startAutoRefresh();
			} else {
				pageNumber = 0;
				loadTokens();
			}
		}
	}

	/**
	 * To setup views.
	 */
	public void setupViews() {

		headerTitle.setText(getString(R.string.Tokenlist));
		listView = (ListView) findViewById(R.id.lvTokenlist);
		// The right side of the header acts as the manual refresh button.
		headerRight.setVisibility(View.VISIBLE);
		headerRight.setOnClickListener(refreshClickListener);
	}

	/**
	 * To start refresh token list after specified interval.
	 */
	public void startAutoRefresh() {

		// Cancelling any earlier timer first keeps only one timer scheduled, even when this is
		// called more than once.
		stopAutoRefresh();
		refreshTimer = new Timer();
		// The initial delay of 0 makes the first reload happen right away, then every
		// refreshIntervalMs.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the load is posted to the UI
				// thread, where the views and the cases list are touched.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Dropping pending requests first keeps an older load from finishing after
						// this one and appending its cases to the freshly cleared list.
						requestQueue.cancelAll(new RequestQueue.RequestFilter() {

							@Override
							public boolean apply(Request<?> request) {
								return true;
							}
						});

						// When offline the tick does nothing, and the user gets no error dialog.
						if (networkChecker.isConnected()) {
							pageNumber = 0;
							silentRefresh = true;
							loadTokens();
						}
					}
				});
			}
		}, 0, refreshIntervalMs);
	}

	/**
	 * To stop refresh token list.
	 */
	public void stopAutoRefresh() {

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * To refresh the list of tokens from server.
	 */
	public void loadTokens() {

		// The request is built and given its callback first, and is sent only at the end if the
		// device is connected. When offline, onStart never runs and the list is left as it is.
		ApiRequest apiRequest = new ApiRequest(Request.Method.POST,
				ApiEndpoints.activeCasesUrl);
		apiRequest.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				if (!silentRefresh) {
					showLoadingDialog(getResources().getString(
							R.string.pleasewait));
				}
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				silentRefresh = false;
				// This dialog appears even when the failed load was a silent timer refresh.
				showDialog(getResources().getString(R.string.app_name), error,
						getResources().getString(R.string.Ok),
						true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				silentRefresh = false;
				// Only a first-page load clears the list. With pageNumber at 0, the list is
				// replaced and pageNumber becomes 1, while a later load would append to the list.
				if (pageNumber == 0) {
					cases.clear();
				}

				pageNumber++;
				isLastPage = response.optString("is_last")
						.equalsIgnoreCase("y");


				// Each entry of the case array is expected to carry Doctor and Patient objects,
				// since their fields are read without a null check.
				JSONArray array = response.optJSONArray("case");
				for (int index = 0; index < array.length(); index++) {
					JSONObject array_object = array.optJSONObject(index);
					TokenInfo tokenInfo = new TokenInfo();
					Patient patient = new Patient();
					CaseRecord caseRecord = new CaseRecord();

					caseRecord.setId(array_object.optString("id"));
					// optString gives an empty string for a missing key, so a missing flag reads
					// as false, and "Y" or "y" reads as true.
					caseRecord.setEmergency(array_object.optString("is_emergency")
							.equalsIgnoreCase("y"));

					caseRecord.setOldToken(array_object.optString("old_token"));

					caseRecord.setReceptionistNote(array_object.optString("receptionist_note"));

					caseRecord.setOldCaseId(array_object.optString("old_case_id")!=null? array_object.optString("old_case_id") : "");

					caseRecord.setFreeVisit(array_object.optString("free_visit").equalsIgnoreCase("y"));

					tokenInfo.setDate(array_object.optString("date"));
					tokenInfo.setToken(array_object.optString("token"));
					tokenInfo.setTokenRunning(array_object.optString("token_running"));

					JSONObject doctor_object = array_object
							.optJSONObject("Doctor");
					Doctor doctor = new Doctor();
					doctor.setUserId(doctor_object.optString("user_id"));
					doctor.setMobile(doctor_object.optString("mobile"));
					doctor.setDoctorType(doctor_object.optString("doctor_type"));
					doctor.setDoctorDegree(doctor_object.optString("doctor_degree"));
					doctor.setAddress(doctor_object.optString("address"));
					doctor.setCity(doctor_object.optString("city"));
					doctor.setClinicName(doctor_object.optString("clinic_name"));
					doctor.setTotalTokenCount(doctor_object.optString("total_token_count"));
					doctor.setName(doctor_object.optString("name"));
					doctor.setFavorite(doctor_object.optString("is_favorite")
							.equalsIgnoreCase("y"));
					doctor.setAnotherNumber(doctor_object.optString("another_number"));

					JSONObject patientObj = array_object.optJSONObject("Patient");
					patient.setCaseId(patientObj.optString("case_id"));
					patient.setName(patientObj.optString("name"));
					patient.setAge(patientObj.optString("age"));
					patient.setGender(patientObj.optString("gender"));
					patient.setCity(patientObj.optString("city"));
					patient.setMobile(patientObj.optString("mobile"));

					caseRecord.setTokenInfo(tokenInfo);
					caseRecord.setPatient(patient);
					caseRecord.setDoctor(doctor);

					// A case with no dates array keeps an empty visit history.
					JSONArray dates_array = array_object.optJSONArray("dates");
					if (dates_array!=null) {

						for (int j = 0; j < dates_array.length(); j++) {

							JSONObject dates_array_object = dates_array
									.optJSONObject(j);
							Visit visit = new Visit();
							visit.setDate(dates_array_object.optString("date"));
							// Complaint and diagnosis are stored only for users who are not
							// patients, so patient sessions never hold them.
							if (!session.getString("usertype").equalsIgnoreCase(
									"Patient")) {

								if (dates_array_object.optString("complaint") != null) {
									visit.setComplaint(dates_array_object
											.optString("complaint"));
								}

								if (dates_array_object.optString("diagnosis") != null) {
									visit.setDiagnosis(dates_array_object
											.optString("diagnosis"));
								}
							}

							JSONArray Medicine_array = dates_array_object
									.optJSONArray("Medicine");
							if (Medicine_array != null) {
								for (int k = 0; k < Medicine_array.length(); k++) {

									Medicine medicine = new Medicine();
									JSONObject medicine_object = Medicine_array
											.optJSONObject(k);
									medicine.setName(medicine_object
											.optString("name"));
									medicine.setQuantity(medicine_object
											.optString("quantity"));
									medicine.setMorning(medicine_object
											.optString("morning"));
									medicine.setAfternoon(medicine_object
											.optString("afternoon"));
									medicine.setEvening(medicine_object
											.optString("evening"));
									medicine.setNight(medicine_object
											.optString("night"));
									medicine.setNote(medicine_object
											.optString("note"));
									// Same rule as for visits: medicine-level complaint and
									// diagnosis are kept only for non-patient users.
									if (!session.getString("usertype")
											.equalsIgnoreCase("Patient")) {

										if (medicine_object
												.optString("complaint") != null) {
											medicine.setComplaint(medicine_object
													.optString("complaint"));
										}

										if (medicine_object
												.optString("diagnosis") != null) {
											medicine.setDiagnosis(medicine_object
													.optString("diagnosis"));
										}
									}
									visit.addMedicine(medicine);
								}
							}

							JSONArray Lab_array = dates_array_object
									.optJSONArray("Lab");
							if (Lab_array != null) {
								for (int k = 0; k < Lab_array.length(); k++) {

									LabTest labTest = new LabTest();
									JSONObject lab_object = Lab_array
											.optJSONObject(k);
									labTest.setHintText(lab_object
											.optString("hint_text"));
									labTest.setHintLab(lab_object
											.optString("hint_lab"));
									labTest.setDate(lab_object.optString("date"));
									visit.addLabTest(labTest);
								}
							}

							JSONArray Xray_array = dates_array_object
									.optJSONArray("Xray");
							if (Xray_array != null) {
								for (int l = 0; l < Xray_array.length(); l++) {

									XrayTest xrayTest = new XrayTest();
									JSONObject xray_object = Xray_array
											.optJSONObject(l);
									xrayTest.setHintXray(xray_object
											.optString("hint_xray"));
									xrayTest.setHintText(xray_object
											.optString("hint_text"));
									xrayTest.setDate(xray_object.optString("date"));
									visit.addXrayTest(xrayTest);
								}
							}

							caseRecord.addVisit(visit);
						}
					}

					cases.add(caseRecord);
				}

				// Now assign/re-assign adapter to views.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new TokenAdapter(getApplicationContext());
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(itemClickListener);
				}

				// The first successful load starts the timer. Later loads leave the running timer
				// in place.
				if (refreshTimer == null) {
					startAutoRefresh();
				}
			}
		});

		HashMap<String, String> params = new HashMap<String, String>();
		// The request sends only the user id.
		params.put("user_id", "" + session.getString("userid"));

		if (networkChecker.isConnected()) {
			apiRequest.send(requestQueue, params);
		} else {
			showNetworkError();
		}
	}

	/**
	 * Implementation of refresh button.
	 */
	OnClickListener refreshClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// A manual refresh leaves silentRefresh false, so the loading dialog is shown.
			if (networkChecker.isConnected()) {
				pageNumber = 0;
				loadTokens();
			} else {
				showNetworkError();
			}
		}
	};

	/**
	 * Implementation of list item click event listener.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The row position indexes cases directly. The chosen CaseRecord is passed under the
			// key "case" to the Medical, Laboratory or X-ray detail screen, and to
			// TokenDetailActivity for any other user type.
			if (session.getString("usertype").equalsIgnoreCase("Medical")) {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", cases.get(position));
				Intent intent = new Intent(TokenListActivity.this,
						MedicalTokenDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (session.getString("usertype").equalsIgnoreCase(
					"Laboratory")) {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", cases.get(position));
				Intent intent = new Intent(TokenListActivity.this,
						LabTokenDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (session.getString("usertype").equalsIgnoreCase("X-ray")) {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", cases.get(position));
				Intent intent = new Intent(TokenListActivity.this,
						XrayTokenDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", cases.get(position));
				Intent intent = new Intent(TokenListActivity.this,
						TokenDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Implementation of recycled listview.
	 */
	public class ViewHolder {

		/**
		 * Caches the row's views in the row's tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		TextView tokenView;
		TextView nameView;
		TextView emergencyView;
		TextView oldTokenView;
		TextView freeView;
	}

	/**
	 * Every count and item lookup reads the activity's cases list, so the adapter always mirrors
	 * that list.
	 */
	public class TokenAdapter extends ArrayAdapter {

		public TokenAdapter(Context context) {
			super(context, 0, cases);
		}

		public CaseRecord getCase(int position) {
			return cases.get(position);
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
			// Every row reports id 0; clicks are handled by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no recycled view to reuse. A reused row's
			// views come back from its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.raw_tokenlist,
						parent, false);
				viewHolder.tokenView = (TextView) convertView
						.findViewById(R.id.tokenlist_tvtoken);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.tokenlist_tvname);
				viewHolder.emergencyView = (TextView) convertView
						.findViewById(R.id.tokenlist_tvEmergency);
				viewHolder.oldTokenView = (TextView) convertView
						.findViewById(R.id.tokenlist_tvOldToken);
				viewHolder.freeView = (TextView) convertView
						.findViewById(R.id.tokenlist_tvFree);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CaseRecord caseRecord = getCase(position);

			viewHolder.tokenView.setText(getString(R.string.patient_value,
					caseRecord.getTokenInfo().getToken()));
			viewHolder.nameView.setText(getString(R.string.patient_value,
					caseRecord.getPatient().getName()));
			// The emergency marker is shown only to Doctor users. INVISIBLE keeps its space in the
			// row, unlike the GONE used for the free and old-case labels.
			if (session.getString("usertype")
					.equalsIgnoreCase("Doctor") && caseRecord.isEmergency()) {
				viewHolder.emergencyView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.emergencyView.setVisibility(View.INVISIBLE);
			}

			if (session.getString("usertype").equalsIgnoreCase("Doctor") && caseRecord.isFreeVisit()) {
				viewHolder.freeView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.freeView.setVisibility(View.GONE);
			}

			// The old-case label appears only for a non-empty old case id. A missing old_case_id
			// is read as "" and hides the label.
			if (caseRecord.getOldCaseId() != null && caseRecord.getOldCaseId().length() > 0) {
				viewHolder.oldTokenView.setText(getString(
						R.string.str_old_case, caseRecord.getOldCaseId()));
				viewHolder.oldTokenView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.oldTokenView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
