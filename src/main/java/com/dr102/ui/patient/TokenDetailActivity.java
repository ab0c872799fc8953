/*
 * Shows one case's doctor, patient and token details, taken from the "case" intent extra, and
 * offers actions based on the session's user type. Doctors see the medicine, lab and x-ray buttons
 * and can open the old case. Patients see the running-token row, which a Timer refreshes every 30
 * seconds while the screen is resumed. Polling and the ignore request both use a private Volley
 * queue, which is fully cancelled before each poll, before ignoring and on destroy, so each new
 * request replaces any pending one.
 */
package com.dr102.ui.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dr102.R;
import com.dr102.common.AppLog;
import com.dr102.model.CaseRecord;
import com.dr102.model.Doctor;
import com.dr102.model.Patient;
import com.dr102.model.TokenInfo;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.ui.doctor.DoctoryHistoryDetailActivity;
import com.dr102.ui.doctor.GiveLabTestActivity;
import com.dr102.ui.doctor.GiveMedicineActivity;
import com.dr102.ui.doctor.GiveXrayTestActivity;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TokenDetailActivity extends BaseActivity {

	Doctor doctor;
	Patient patient;
	TokenInfo token;
	CaseRecord caseRecord;

	// Doctor Views
	CustomTextView doctorNameView, doctorDegreeView, doctorTypeView,
			doctorStatusView, doctorAddressView, doctorPhoneView;

	// Patient Views
	CustomTextView patientNameView, patientAgeView, patientGenderView,
			patientCityView, patientMobileView, tokenDateView, tokenView,
			oldTokenView, tokenRunningView;
	CustomTextView medicineButton, ignoreButton, labButton, xrayButton;
	CustomTextView recNoteView;

	ImageView emergencyIcon, directionsButton;

	// Layouts
	LinearLayout tokenRunningLayout;
	LinearLayout medicineLayout;

	Timer refreshTimer;
	/**
	 * Poll period in milliseconds: 30000 ms is 30 seconds between running-token requests.
	 */
	final int refreshIntervalMs = 30000;
	/**
	 * Kept separate from the base activity's queue so that cancelAll here cancels only this
	 * screen's polling and ignore requests.
	 */
	RequestQueue ownRequestQueue;
	/**
	 * Latest running token. It is seeded from the case's token in onCreate and replaced by each
	 * non-empty poll result.
	 */
	String runningToken = "";

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tockendetail);

		// Created in onCreate, which runs before the first onResume, so startPolling always finds
		// the queue ready.
		ownRequestQueue = Volley.newRequestQueue(getApplicationContext());

		// Views are bound before the case is read because the code below writes into them.
		bindViews();

		Bundle bundle = getIntent().getExtras();

		// Without a "case" extra, the views keep their layout defaults and caseRecord stays null.
		if (bundle != null && bundle.containsKey("case")) {
			caseRecord = (CaseRecord) bundle.getSerializable("case");

			doctor = caseRecord.getDoctor();
			doctorNameView.setText(doctor.getName());
			doctorDegreeView.setText(getString(R.string.doctordegree,
					doctor.getDegree()));
			doctorTypeView.setText(doctor.getType());
			doctorStatusView.setText(doctor.getStatus());
			doctorAddressView.setText(doctor.getAddress());
			doctorPhoneView.setText(doctor.getPhone());

			// Patient View

			patient = caseRecord.getPatient();

			patientNameView.setText(getString(R.string.patient_value,
					patient.getName()));

			patientAgeView.setText(getString(R.string.patient_value,
					patient.getAge()));

			AppLog.log("gender", patient.getGender());
			String gender = "";
			// Only "M", in either case, maps to Male. Every other value, including an empty
			// string, shows Female.
			if (patient.getGender().equalsIgnoreCase("M")) {
				gender = getString(R.string.patient_value, getString(R.string.Male));
			} else {
				gender = getString(R.string.patient_value, getString(R.string.Female));
			}

			patientGenderView.setText(gender);

			patientCityView.setText(getString(R.string.patient_value,
					patient.getCity()));

			patientMobileView.setText(getString(R.string.patient_value,
					patient.getMobile()));

			token = caseRecord.getToken();
			tokenDateView.setText(getString(R.string.patient_value,
					token.getDate()));
			tokenView.setText(getString(R.string.patient_value,
					token.getToken()));
			tokenRunningView.setText(getString(R.string.patient_value,
					token.getRunningToken()));

			// A non-empty old-case detail shows the old-case line and hides the medicine actions,
			// overriding the doctor visibility set in bindViews.
			if (caseRecord.getOldCaseDetail() != null && caseRecord.getOldCaseDetail().length() > 0) {
				oldTokenView.setText(getString(R.string.str_old_case_detail,
						caseRecord.getOldCaseDetail()));
				oldTokenView.setVisibility(View.VISIBLE);

				medicineLayout.setVisibility(View.GONE);

			} else {
				oldTokenView.setVisibility(View.GONE);
			}

			runningToken = token.getRunningToken();

			// INVISIBLE keeps the icon's space, so the layout does not shift for non-emergency
			// cases.
			if (caseRecord.isEmergency() == true) {
				emergencyIcon.setVisibility(View.VISIBLE);
			} else {
				emergencyIcon.setVisibility(View.INVISIBLE);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dropping every pending request on the private queue stops responses from updating the
		// views of a destroyed screen.
		ownRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Polling runs only between onResume and onPause.
		stopPolling();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startPolling();
	}

	/**
	 * Binds variables to views in xml
	 */
	public void bindViews() {
		// Set header title
		headerTitle.setText(getString(R.string.TokenNumber));

		// -------Doctor View---------
		doctorNameView = (CustomTextView) findViewById(R.id.doctor_detail_tvDrName);
		doctorDegreeView = (CustomTextView) findViewById(R.id.doctor_detail_tvdegree);
		doctorTypeView = (CustomTextView) findViewById(R.id.doctor_detail_tvdrType);
		doctorStatusView = (CustomTextView) findViewById(R.id.doctor_detail_tvDrstatus);
		doctorAddressView = (CustomTextView) findViewById(R.id.doctor_detail_tvAddress);
		doctorPhoneView = (CustomTextView) findViewById(R.id.doctor_detail_tvPhone);

		directionsButton = (ImageView) findViewById(R.id.iv_doctor_directions);

		// -----Patient View ---------
		patientNameView = (CustomTextView) findViewById(R.id.patient_detail_tvname);
		patientAgeView = (CustomTextView) findViewById(R.id.patient_detail_tvage);
		patientGenderView = (CustomTextView) findViewById(R.id.patient_detail_tvgender);
		patientCityView = (CustomTextView) findViewById(R.id.patient_detail_tvCity);
		patientMobileView = (CustomTextView) findViewById(R.id.patient_detail_tvmobile);

		// --------Token View----------
		tokenDateView = (CustomTextView) findViewById(R.id.activity_token_detail_tvdate);
		tokenView = (CustomTextView) findViewById(R.id.activity_token_detail_tvtoken);
		tokenRunningView = (CustomTextView) findViewById(R.id.activity_token_detail_tvtockenrunning);

		// --------old Token View---------
		oldTokenView = (CustomTextView) findViewById(R.id.activity_token_detail_tvOldToken);
		recNoteView = (CustomTextView) findViewById(R.id.activity_token_detail_tvRec_note);

		// ---------- Token View Related to layouts ----------
		tokenRunningLayout = (LinearLayout) findViewById(R.id.activity_token_detail_lltokenrunning);
		medicineLayout = (LinearLayout) findViewById(R.id.activity_token_detail_lmedicine);

		// -------Patient Buttons (Cancel)--------
		ignoreButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvignore);

		// -------Doctor Buttons--------
		medicineButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvmedicine);

		labButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvLab);
		xrayButton = (CustomTextView) findViewById(R.id.activity_token_detail_tvxray);

		// Doctors get the medicine actions and a clickable old-case line. Other users have the
		// medicine actions hidden.
		if (session.getString("usertype").equalsIgnoreCase("Doctor")) {
			medicineLayout.setVisibility(View.VISIBLE);
			oldTokenView.setOnClickListener(clickListener);
		} else {
			medicineLayout.setVisibility(View.GONE);
		}

		// Doctors do not see the running-token row; startPolling refreshes that row only for
		// patients.
		if (session.getString("usertype").equalsIgnoreCase("Doctor")) {
			tokenRunningLayout.setVisibility(View.GONE);
		}

		// ImageView
		emergencyIcon = (ImageView) findViewById(R.id.actvity_token_detail_ivEmergency);

		// Set click listeners
		ignoreButton.setOnClickListener(clickListener);
		medicineButton.setOnClickListener(clickListener);
		labButton.setOnClickListener(clickListener);
		xrayButton.setOnClickListener(clickListener);
		directionsButton.setOnClickListener(clickListener);

		directionsButton.setVisibility(View.VISIBLE);
	}

	// ------------------------- Polling -----------------------------

	public void startPolling() {
		// Stopping first keeps repeated onResume calls from leaving two timers running.
		stopPolling();

		// Only patient sessions poll, so doctors get no timer.
		if (session.getString("usertype").equalsIgnoreCase("Patient")) {
			refreshTimer = new Timer();
			// An initial delay of 0 fetches immediately, then again every refreshIntervalMs on the
			// timer's own thread.
			refreshTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					// The work is posted to the UI thread so the queue and the TextView are used
					// from the main thread. Unfinished earlier polls are cancelled so only the
					// newest response updates the view.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ownRequestQueue
									.cancelAll(new RequestQueue.RequestFilter() {

										@Override
										public boolean apply(
												Request<?> request) {
											return true;
										}
									});

							fetchRunningToken();
						}
					});

				}
			}, 0, refreshIntervalMs);

		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, which is why startPolling creates a new one.
	 * Cancelling an already cancelled timer has no effect.
	 */
	public void stopPolling() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	public void fetchRunningToken() {
		ApiRequest apiRequest = new ApiRequest(Request.Method.POST,
				ApiEndpoints.runningTokenUrl);
		// Errors are ignored because the next tick tries again. An empty running_token leaves the
		// displayed value unchanged.
		apiRequest.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(String error) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				if (response.optString("running_token").length() > 0) {
					runningToken = response.optString("running_token");
					tokenRunningView.setText(getString(R.string.patient_value,
							runningToken));
				}
			}
		});

		HashMap<String, String> data = new HashMap<String, String>();
		// The running token is requested with the case's doctor id sent as user_id, so this needs
		// the caseRecord from the intent.
		data.put("user_id", "" + caseRecord.getDoctor().getId());

		// Offline ticks send nothing and show nothing.
		if (networkChecker.isConnected()) {
			apiRequest.send(ownRequestQueue, data);
		}

	}

	/**
	 * Sends the patient's cancel request for this case and reports success or failure in a dialog.
	 */
	public void ignoreToken() {

		ApiRequest apiRequest = new ApiRequest(Request.Method.POST,
				ApiEndpoints.ignoreCaseUrl);

		apiRequest.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				showDialog(getResources().getString(R.string.app_name), error,
						getResources().getString(R.string.Ok), false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				showDialog(getString(R.string.app_name),
						getString(R.string.Successful),
						getString(R.string.Ok), true);
			}
		});

		HashMap<String, String> data = new HashMap<String, String>();

		data.put("user_id", session.getString("userid"));
		data.put("case_id", caseRecord.getCaseId());

		// Connectivity is checked before polling is stopped, so an attempt made offline leaves
		// polling running.
		if (!networkChecker.isConnected()) {
			showNetworkError();
			return;
		}

		// Polling is stopped and pending polls are cancelled so that no poll request is in flight
		// alongside the cancel. Polling resumes only through onResume.
		stopPolling();
		ownRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});

		apiRequest.send(ownRequestQueue, data);
	}

	// =====================================================
	// Click Listener Handlers
	// ====================================================

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Passes the old case id under "old_tocken_id". Only doctors have this listener set,
			// in bindViews.
			case R.id.activity_token_detail_tvOldToken: {
				Bundle bundle = new Bundle();
				bundle.putSerializable("old_tocken_id",
						caseRecord.getOldCaseId());

				Intent intent = new Intent(TokenDetailActivity.this,
						DoctoryHistoryDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;

			case R.id.activity_token_detail_tvLab: {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);

				Intent intent = new Intent(TokenDetailActivity.this,
						GiveLabTestActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;

			case R.id.activity_token_detail_tvxray: {

				Bundle bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);

				Intent intent = new Intent(TokenDetailActivity.this,
						GiveXrayTestActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
				break;

			case R.id.activity_token_detail_tvignore: {
				ignoreToken();
			}
				break;

			case R.id.activity_token_detail_tvmedicine: {
				Bundle bundle = new Bundle();
				bundle.putSerializable("case", caseRecord);

				Intent intent = new Intent(TokenDetailActivity.this,
						GiveMedicineActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// finish() removes this screen, so leaving the medicine screen returns to the one
				// before it.
				finish();
			}
				break;

			case R.id.iv_doctor_directions: {
				// Opens maps navigation to the doctor's address string.
				openMapsNavigation(doctor.getAddress());
			}
			break;

			default:
				break;
			}
		}
	};

}
