/*
 * Shows the doctor categories returned by the server in a list and opens the doctor list for the
 * tapped category. onCreate finds the list view and starts fetchDoctorTypes, whose success
 * callback appends names to doctorTypes. That list is shared by the adapter and the click
 * listener. Both are attached on the first successful response, and later responses only notify
 * the existing adapter.
 */
package com.dr102.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorTypeActivity extends BaseActivity {

	ListView typeList;

	/**
	 * Backing list for both the adapter and the click listener, so a row position indexes the same
	 * name in each.
	 */
	ArrayList<String> doctorTypes = new ArrayList<>();
	DoctorTypeAdapter typeAdapter;

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_home);
		initViews();
		fetchDoctorTypes();
	}

	public void initViews() {
		headerTitle.setText(getString(R.string.typeofdoctor));
		typeList = (ListView) findViewById(R.id.lvPatientHome);
	}

	/**
	 * Passes the tapped row's name as the "doctortype" extra to the doctor list screen.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Bundle bundle = new Bundle();
			bundle.putString("doctortype", doctorTypes.get(position));
			Intent intent = new Intent(DoctorTypeActivity.this,
					DoctorLIstActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	public void fetchDoctorTypes() {
		ApiRequest request = new ApiRequest(Request.Method.POST,
				ApiEndpoints.doctorTypesUrl);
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
				// Each object entry of the "Doctortypes" array gives its "name"; an entry without one
				// is added as an empty string, and a missing array or a non-object entry adds nothing.
				JSONArray jsonArray = response.optJSONArray("Doctortypes");
				String name = "";
				for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					if (jsonArray.optJSONObject(i) == null)
						continue;
					name = jsonArray.optJSONObject(i).optString("name");
					doctorTypes.add(name);
				}

				// The first successful response creates and attaches the adapter and click
				// listener; any later one only refreshes the existing adapter.
				if (typeAdapter != null)
					typeAdapter.notifyDataSetChanged();
				else {
					 typeAdapter = new DoctorTypeAdapter(
							getApplicationContext());
					typeList.setAdapter(typeAdapter);
					typeList.setOnItemClickListener(itemClickListener);
				}

			}

		});

		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", ""
				+ session.getString("userid"));

		if (networkChecker.isConnected())
			request.send(requestQueue, params);
		else
			showNetworkError();
	}

	/**
	 * getView inflates raw_type itself, so the 0 passed as the layout resource to the superclass
	 * is not used for list rows.
	 */
	public class DoctorTypeAdapter extends ArrayAdapter {

		public DoctorTypeAdapter(Context context) {
			super(context, 0, doctorTypes);
		}

		public String getTypeAt(int position) {
			return doctorTypes.get(position);
		}

		public int getCount() {
			return doctorTypes.size();
		}

		public Object getItem(int position) {
			return getTypeAt(position);
		}

		/**
		 * Every row reports id 0, so callers must go by position, as itemClickListener does.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CustomTextView nameView;
			// Reuses a recycled row and the text view cached in its tag, and inflates a new row
			// only when none is given.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.raw_type, parent,
						false);
				nameView = (CustomTextView) convertView
						.findViewById(R.id.raw_home_tvItem);
				convertView.setTag(nameView);
			} else {
				nameView = (CustomTextView) convertView.getTag();
			}

			nameView.setText(getTypeAt(position));
			return convertView;
		}
	}
}
