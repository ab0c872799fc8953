/*
 * Lets a doctor edit clinic timing, fees, address, clinic number and map position, and switch push
 * notifications on or off. onCreate builds the views, fills them from values held in the session,
 * and wires the done and header buttons. The done button runs validateInput, which copies the
 * trimmed inputs into fields. submitProfile then posts those fields and, on success, writes them
 * back to the session under the keys loadSavedProfile reads before closing. Picking a place
 * replaces the address and coordinates that the next submit sends.
 */
package com.dr102.ui.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.util.HashMap;

import org.json.JSONObject;

public class DoctorProfile extends BaseActivity {
	EditText timingInput, feesInput, clinicNumberInput;
	TextView addressView;
	TextView doneButton;
	ImageView locationButton;
	/**
	 * Trimmed copies of the inputs, filled by validateInput and read by submitProfile's request
	 * and success callback; they stay empty until validation runs.
	 */
	String timing = "", fees = "", address = "", clinicNumber = "";

	/**
	 * Coordinates sent with the profile; they stay 0 when nothing is saved or picked, so an
	 * untouched profile sends "0.0".
	 */
	double latitude = 0, longitude = 0;
	/**
	 * Matched in onActivityResult so that only the place picker's result is handled.
	 */
	int placePickerRequestCode = 523;

	/**
	 * Fills the inputs from the session, trimming each value, and restores the coordinates. The
	 * location button is hidden only when the update flag is off and an address is already saved,
	 * so a doctor with no saved address can still pick one.
	 */
	private void loadSavedProfile() {
		timingInput.setText(session.getStringOrDefault("timing", "").trim());
		addressView.setText(session.getStringOrDefault("address", "").trim());
		feesInput.setText(session.getStringOrDefault("fees", "").trim());
		clinicNumberInput.setText(session.getStringOrDefault("anotherNumber", "").trim());

		// A missing or unparsable saved coordinate falls back to 0 instead of throwing out of
		// loadSavedProfile.
		try {
			latitude = Double.parseDouble(session.getString("latitude"));
		} catch (Exception e) {
			latitude = 0;
		}
		try {
			longitude = Double.parseDouble(session.getString("longitude"));
		} catch (Exception e) {
			longitude = 0;
		}

		// The location picker is only offered while the position may still be changed
		if (!session.getBoolean("doctor_latlng_update")
				&& !TextUtils.isEmpty(session.getString("address")))
			locationButton.setVisibility(View.GONE);
		else
			locationButton.setVisibility(View.VISIBLE);
		
	}

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and other request codes are ignored. A picked place overwrites both
		// coordinates and the address, and the shown address is updated so validateInput reads the
		// picked one.
		if (requestCode == placePickerRequestCode && resultCode == RESULT_OK) {
			Place place = PlacePicker.getPlace(this, data);

			latitude = place.getLatLng().latitude;
			longitude = place.getLatLng().longitude;
			address = place.getAddress().toString();
			addressView.setText(address);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_profile);
		initViews();
		// The views must exist before loadSavedProfile writes into them.
		loadSavedProfile();

		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateInput())
					submitProfile();
			}
		});

		// The header button's selected state mirrors the saved push setting, and
		// togglePushNotifications relies on it to decide the next state.
		if (session.getBoolean("doctor_push"))
			headerRight.setSelected(true);
		else
			headerRight.setSelected(false);

		headerRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (networkChecker.isConnected())
					togglePushNotifications();
				else
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_internet), Toast.LENGTH_SHORT)
							.show();
				
			}
		});
	}

	public void initViews() {
		headerTitle.setText(getString(R.string.change_profile));
		timingInput = (EditText) findViewById(R.id.activity_doctor_profile_etTiming);
		feesInput = (EditText) findViewById(R.id.activity_doctor_profile_etFees);
		addressView = (TextView) findViewById(R.id.activity_doctor_profile_etAddress);
		clinicNumberInput = (EditText) findViewById(R.id.activity_doctor_profile_etClinicNumber);
		doneButton = (TextView) findViewById(R.id.activity_doctor_profile_tvDone);

		headerRight.setVisibility(View.VISIBLE);
		headerRight.setImageResource(R.drawable.ic_notification);

		locationButton = (ImageView) findViewById(R.id.settings_location);
		locationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

				// If Play services are missing or need repair, the picker cannot open and a
				// generic message is shown instead.
				try {
					startActivityForResult(builder.build(DoctorProfile.this),
							placePickerRequestCode);
				} catch (GooglePlayServicesNotAvailableException
						| GooglePlayServicesRepairableException e) {
					e.printStackTrace();
					showMessage(getString(R.string.somethingwentwrong));
				}
			}
		});

	}

	/**
	 * Checks timing, fees, address and clinic number in that order and shows the message for the
	 * first empty one; for example, blank fees and a blank address report only fees. Returns true
	 * only when all four are non-empty after trimming.
	 */
	public boolean validateInput() {
		timing = timingInput.getText().toString().trim();
		address = addressView.getText().toString().trim();
		fees = feesInput.getText().toString().trim();
		clinicNumber = clinicNumberInput.getText().toString().trim();

		if (timing.length() == 0)
			showMessage(getString(R.string.v_timing));
		else if (fees.length() == 0)
			showMessage(getString(R.string.v_fees));
		else if (address.length() == 0)
			showMessage(getString(R.string.v_address));
		else if (clinicNumber.length() == 0)
			showMessage(getString(R.string.v_clinic_number));
		else
			return true;

		return false;
	}

	/**
	 * Must follow validateInput, because it sends the fields that method filled rather than
	 * reading the views.
	 */
	public void submitProfile() {
		ApiRequest request = new ApiRequest(Request.Method.POST,
				ApiEndpoints.updateProfileUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				showDialog(
						getResources().getString(R.string.app_name),
						error,
						getResources().getString(R.string.Ok),
						false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				
				// Saved under the keys loadSavedProfile reads, so reopening the screen shows the
				// submitted values.
				session.saveString("address", address);
				session.saveString("anotherNumber", clinicNumber);
				session.saveString("fees", fees);
				session.saveString("timing", timing);

				// Stored as text that Double.parseDouble accepts when the profile is loaded again.
				session.saveString("longitude", String.valueOf(longitude));
				session.saveString("latitude", String.valueOf(latitude));
				finish();
			}
		});

		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", ""
				+ session.getString("userid"));
		params.put("another_number", "" + clinicNumber);
		params.put("doctor_timing", "" + timing);
		params.put("doctor_fees", "" + fees);
		params.put("doctor_room_address", "" + address);
		params.put("device_id", session.getDeviceId());
		params.put("latitude", "" + latitude);
		params.put("longitude", "" + longitude);

		// Without a connection the request is never sent, so no callback runs and nothing is
		// saved.
		if (networkChecker.isConnected())
			request.send(requestQueue, params);
		else
			showNetworkError();

	}

	/**
	 * Asks the server to flip push notifications, deriving the requested state from the header
	 * button's current selection.
	 */
	public void togglePushNotifications() {
		ApiRequest request = new ApiRequest(Request.Method.POST,
				ApiEndpoints.changePushStatusUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				showDialog(
						getResources().getString(R.string.app_name),
						error,
						getResources().getString(R.string.Ok),
						false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();

				// Saves the negated selection before flipping it, so the stored value is the new
				// state; swapping these two steps would store the old one.
				session.saveBoolean("doctor_push",
						!headerRight.isSelected());
				headerRight.setSelected(!headerRight.isSelected());

			}
		});

		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", ""
				+ session.getString("userid"));
		// Selected means notifications are on now, so a selected button requests "n" and an
		// unselected one requests "y".
		params.put("push_on", headerRight.isSelected() ? "n" : "y");

		if (networkChecker.isConnected())
			request.send(requestQueue, params);
		else
			showNetworkError();
	}

}
