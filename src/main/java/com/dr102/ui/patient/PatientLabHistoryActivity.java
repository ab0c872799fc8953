/*
 * Shows a paged list of the signed-in user's past pathology cases, or radiology cases when the
 * launching intent sets EXTRA_IS_FROM_XRAY. onCreate reads that flag and binds the header and
 * list. loadHistory then posts the user id and current page to the lab or x-ray history endpoint.
 * Each successful response is parsed into CaseRecord objects and added to the shared cases list,
 * which CaseAdapter reads directly. The first response also creates the adapter and a scroll
 * listener that asks for the next page at the bottom of the list, while the header's right view
 * reloads from page zero and tapping a row opens the case detail screen.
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

public class PatientLabHistoryActivity extends BaseActivity {
	/**
	 * Intent extra key. When its boolean is true the screen uses the x-ray endpoint and the
	 * radiology title; otherwise it uses the lab endpoint and the pathology title.
	 */
	public static String EXTRA_IS_FROM_XRAY = "isFromXray";

	ListView listView;
	/**
	 * Shared backing list. onSuccess adds to it and CaseAdapter reads it by position, so rows and
	 * row clicks index the same data.
	 */
	ArrayList<CaseRecord> cases = new ArrayList<CaseRecord>();
	/**
	 * Zero-based page to request next. It is sent as the "page" parameter, incremented after each
	 * successful response, and reset to 0 by retry so the next response replaces the list.
	 */
	int page = 0;
	/**
	 * Starts true so that no scroll can trigger a load before the first response sets it from the
	 * "is_last" flag.
	 */
	boolean isLastPage = true;
	CaseAdapter adapter;

	boolean fromXray = false;

	/**
	 * Adapter over the activity's cases list. ArrayAdapter is given the same list, but count and
	 * items are overridden to read cases directly.
	 */
	public class CaseAdapter extends ArrayAdapter {

		public CaseAdapter(Context context) {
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
			// Every row reports id 0, so the item click handler works from position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row is inflated and its text views cached in a ViewHolder only when no recycled
			// view is passed in. A recycled row reuses the holder stored as its tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = layoutInflater.inflate(
						R.layout.raw_patient_history, parent, false);

				holder.doctorName = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvDrName);
				holder.doctorDegree = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvdegree);
				holder.doctorType = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvdrType);
				holder.date = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvDate);
				holder.doctorCity = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvDrCity);
				holder.token = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvtoken);
				holder.patientName = (CustomTextView) convertView
						.findViewById(R.id.raw_patient_history_tvname);
				holder.bookOldCaseView = (TextView) convertView
						.findViewById(R.id.raw_patient_history_tvBookOldCase);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CaseRecord record = getCase(position);
			Doctor doctor = record.getDoctor();

			holder.doctorName.setText(doctor.getName());

			holder.doctorDegree.setText(getResources().getString(
					R.string.doctordegree, doctor.getDegree()));
			holder.doctorType.setText(doctor.getType());

			holder.date.setText(record.getDate());

			holder.doctorCity.setText(doctor.getCity());
			holder.patientName.setText(getString(R.string.patient_value,
					record.getPatient().getName()));
			holder.token.setText(getString(R.string.patient_value, record.getToken()
					.getToken()));

			// The book-old-case control is hidden in this list but keeps its layout space, and its
			// listener is still wired with the row position.
			holder.bookOldCaseView.setVisibility(View.INVISIBLE);

			// The position is stored on the view because the same view is recycled for other rows.
			// The listener reads this tag at click time rather than capturing a fixed position.
			holder.bookOldCaseView.setTag(position);
			holder.bookOldCaseView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int tag = (Integer) v.getTag();
							CaseRecord record = getCase(tag);
							Bundle bundle = new Bundle();
							// The whole case is passed as a Serializable under "oldCase" for
							// OnlineCaseActivity.
							bundle.putSerializable("oldCase", record);

							Intent intent = new Intent(
									PatientLabHistoryActivity.this,
									OnlineCaseActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);

						}
					});

			return convertView;

		}
	}

	/**
	 * Header refresh. It resets page to 0 so the next successful response clears cases before
	 * adding, then reloads. When offline it only shows the network error.
	 */
	View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (networkChecker.isConnected()) {
				page = 0;
				loadHistory();
			} else {
				showNetworkError();
			}
		}
	};

	public class ViewHolder {
		CustomTextView doctorName;
		CustomTextView doctorDegree;
		CustomTextView doctorType;
		CustomTextView date;
		CustomTextView doctorCity;
		CustomTextView token;
		CustomTextView patientName;
		TextView bookOldCaseView;
	}

	/**
	 * Expects a non-null bundle. fromXray stays false when the key is absent.
	 */
	private void readXrayExtra(Bundle bundle) {
		if (bundle.containsKey(PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY)) {
			fromXray = bundle.getBoolean(
					PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY, false);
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

		// The flag must be read before bindViews, which picks the header title from it, and before
		// loadHistory, which picks the endpoint from it.
		readXrayExtra(getIntent().getExtras());
		bindViews();

		if (networkChecker.isConnected()) {
			loadHistory();
		} else {
			showNetworkError();
		}
	}

	public void bindViews() {
		if (fromXray) {
			headerTitle.setText(getString(R.string.my_radiology_test));
		} else {
			headerTitle.setText(getString(R.string.my_pathology_test));
		}

		listView = (ListView) findViewById(R.id.lvTokenlist);

		// The header's right view is shown and serves as the refresh button.
		headerRight.setVisibility(View.VISIBLE);
		headerRight.setOnClickListener(retryClickListener);
	}

	/**
	 * Builds a POST to the x-ray or lab history endpoint, attaches a callback that parses the page
	 * and adds it to the list, then sends user_id and page. The initial load, retry and scroll
	 * paging all come through here. page is read when the request data is built, so it must
	 * already hold the page wanted.
	 */
	public void loadHistory() {
		ApiRequest apiRequest = null;
		if (fromXray) {
			apiRequest = new ApiRequest(Request.Method.POST,
					ApiEndpoints.xrayHistoryUrl);
		} else {
			apiRequest = new ApiRequest(Request.Method.POST,
					ApiEndpoints.labHistoryUrl);
		}

		apiRequest.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				showDialog(getResources().getString(R.string.app_name), error,
						getResources().getString(R.string.Ok), true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();

				// Page 0 means a fresh load, so old rows are dropped; later pages add to the list.
				// Example: after retry, page is 0, so cases is cleared and refilled, and page
				// becomes 1.
				if (page == 0) {
					cases.clear();
				}

				page++;
				// Any value other than "y" (case-insensitive), including a missing key, means more
				// pages remain to load.
				isLastPage = response.optString("is_last").equalsIgnoreCase("y");

				// Each element of the "case" array becomes one CaseRecord holding its token,
				// doctor, patient and visits.
				JSONArray caseArray = response.optJSONArray("case");

				for (int caseIndex = 0; caseIndex < caseArray.length(); caseIndex++) {
					JSONObject caseJson = caseArray.optJSONObject(caseIndex);

					TokenInfo tokenInfo = new TokenInfo();
					Patient patient = new Patient();
					CaseRecord caseRecord = new CaseRecord();

					caseRecord.setId(caseJson.optString("id"));

					// Only the emergency flag is parsed inside a try block. A failure is printed
					// and leaves the record's default value.
					try {
						caseRecord.setEmergency(caseJson.optString("is_emergency")
								.equalsIgnoreCase("y") ? true : false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					caseRecord
							.setCanBookOldCase(caseJson.optString("can_book_old_case")
									.equalsIgnoreCase("y") ? true : false);

					tokenInfo.setDate(caseJson.optString("date"));
					tokenInfo.setToken(caseJson.optString("token"));
					tokenInfo.setRunningToken(caseJson.optString("token_running"));

					JSONObject doctorJson = caseJson.optJSONObject("Doctor");
					Doctor doctor = new Doctor();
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
					doctor.setFavorite(doctorJson.optString("is_favorite")
							.equalsIgnoreCase("y") ? true : false);

					JSONObject patientJson = caseJson.optJSONObject("Patient");

					patient.setCaseId(patientJson.optString("case_id"));
					patient.setName(patientJson.optString("name"));
					patient.setAge(patientJson.optString("age"));
					patient.setGender(patientJson.optString("gender"));
					patient.setCity(patientJson.optString("city"));
					patient.setMobile(patientJson.optString("mobile"));

					caseRecord.setToken(tokenInfo);
					caseRecord.setPatient(patient);
					caseRecord.setDoctor(doctor);

					// Add dates here
					JSONArray dates = caseJson.optJSONArray("dates");

					if (dates != null) {

						// Each entry of "dates" becomes a Visit with its medicines, lab tests and
						// x-ray tests. Sub-arrays that are absent are skipped by the null checks.
						for (int dateIndex = 0; dateIndex < dates.length(); dateIndex++) {
							JSONObject dateJson = dates.optJSONObject(dateIndex);
							Visit visit = new Visit();
							visit.setDate(dateJson.optString("date"));

							// Complaint and diagnosis are read only from the first date entry, so
							// later visits carry just a date and tests.
							if (dateIndex == 0) {

								if (dateJson.optString("complaint") != null) {
									visit.setComplaint(dateJson.optString("complaint"));
								}

								if (dateJson.optString("diagnosis") != null) {
									visit.setDiagnosis(dateJson.optString("diagnosis"));
								}
							}
							JSONArray medicineJsonArray = dateJson
									.optJSONArray("Medicine");

							if (medicineJsonArray != null) {

								for (int medIndex = 0; medIndex < medicineJsonArray
										.length(); medIndex++) {
									Medicine medicine = new Medicine();
									JSONObject medJson = medicineJsonArray
											.optJSONObject(medIndex);

									medicine.setName(medJson.optString("name"));
									medicine.setQuantity(medJson.optString("quantity"));
									medicine.setMorning(medJson.optString("morning"));
									medicine.setAfternoon(medJson.optString("afternoon"));
									medicine.setEvening(medJson.optString("evening"));
									medicine.setNight(medJson.optString("night"));
									medicine.setNote(medJson.optString("note"));

									visit.addMedicine(medicine);
								}
							}

							JSONArray labJsonArray = dateJson
									.optJSONArray("Lab");// "hint_lab","date","hint_text"

							if (labJsonArray != null) {

								for (int labIndex = 0; labIndex < labJsonArray
										.length(); labIndex++) {
									LabTest lab = new LabTest();
									JSONObject labJson = labJsonArray
											.optJSONObject(labIndex);

									lab.setHintText(labJson.optString("hint_text"));
									lab.setHintLab(labJson.optString("hint_lab"));
									lab.setDate(labJson.optString("date"));

									visit.addLabTest(lab);
								}
							}

							JSONArray xrayJsonArray = dateJson
									.optJSONArray("Xray");// "hint_xray","date","hint_text"

							if (xrayJsonArray != null) {

								for (int xrayIndex = 0; xrayIndex < xrayJsonArray
										.length(); xrayIndex++) {
									XrayTest xray = new XrayTest();
									JSONObject xrayJson = xrayJsonArray
											.optJSONObject(xrayIndex);

									xray.setHintXray(xrayJson.optString("hint_xray"));
									xray.setHintText(xrayJson.optString("hint_text"));
									xray.setDate(xrayJson.optString("date"));

									visit.addXrayTest(xray);
								}
							}

							caseRecord.addVisit(visit);

						}
					}

					// The case date comes from the top-level "date", the same key already used for
					// the token date.
					caseRecord.setDate(caseJson.optString("date"));
					cases.add(caseRecord);

				}

				// The first successful response creates the adapter and the list listeners. Later
				// responses only refresh the existing adapter.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new CaseAdapter(getApplicationContext());
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(itemClickListener);
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Loads the next page only when more pages exist, scrolling has
							// stopped and the last row is visible. Example: with 20 rows,
							// getCount() - 1 is 19, so the request fires once position 19 is on
							// screen.
							if (!isLastPage && scrollState == SCROLL_STATE_IDLE
									&& listView
											.getLastVisiblePosition() >= listView
											.getCount() - 1) {
								// When offline, paging waits quietly for the next idle scroll
								// instead of showing an error.
								if (!networkChecker.isConnected()) {
									return;
								}

								loadHistory();
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});

				}

			}
		});

		HashMap<String, String> data = new HashMap<String, String>();

		data.put("user_id", session.getString("userid") + "");
		// page is sent at its current value, so the first call sends "0" and the first
		// scroll-triggered call sends "1".
		data.put("page", page + "");

		// When offline, the request just built is not sent and only the network error is shown.
		if (networkChecker.isConnected()) {
			apiRequest.send(requestQueue, data);
		} else {
			showNetworkError();
		}
	}

	/**
	 * A row tap passes the tapped CaseRecord under "case" to PatientHistoryDetailActivity.
	 */
	android.widget.AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable("case", cases.get(position));
			final Intent intent = new Intent(PatientLabHistoryActivity.this,
					PatientHistoryDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

}
