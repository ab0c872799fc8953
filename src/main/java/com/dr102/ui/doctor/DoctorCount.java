/*
 * Shows a user's case counts on one screen that works at two levels. Without a "dayextra" extra,
 * it posts the user id to the case-count endpoint, parses years, months and days into three lists,
 * and lists the months. Tapping a month starts a new instance of this same activity, carrying the
 * days that match that month as a serializable extra. With the extra present, onCreate skips the
 * request and lists those days in black text. The adapter reads fromExtras while drawing rows, so
 * readDayExtra must run before any row is shown.
 */
package com.dr102.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.common.AppLog;
import com.dr102.model.CountItem;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorCount extends BaseActivity {
	ArrayList<CountItem> yearList = new ArrayList<CountItem>();
	ArrayList<CountItem> monthList = new ArrayList<CountItem>();
	ArrayList<CountItem> dayList = new ArrayList<CountItem>();
	ListView listView;
	/**
	 * True only when the activity was started with a day list; it picks the list source in
	 * onCreate and turns row text black.
	 */
	boolean fromExtras = false;
	CountAdapter adapter;
	
	/**
	 * A plain launch has null extras, which leaves fromExtras false so that onCreate fetches the
	 * counts from the network.
	 */
	public void readDayExtra(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		if (bundle.containsKey("dayextra")) {
			dayList = (ArrayList<CountItem>) bundle.getSerializable("dayextra");
			fromExtras = true;
		}
		
	}
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			Bundle dayBundle = new Bundle();
			// The tapped position indexes monthList, which lines up because the month adapter
			// shows monthList in the same order.
			dayBundle.putSerializable("dayextra", getDaysForMonth(position));
			Intent intent = new Intent(DoctorCount.this, DoctorCount.class);
			intent.putExtras(dayBundle);
			startActivity(intent);
		}
	};

	// Collects the days whose month key matches the title of the selected month
	public ArrayList<CountItem> getDaysForMonth(int position) {

		ArrayList<CountItem> days = new ArrayList<CountItem>();
		CountItem month = monthList.get(position);
		for (CountItem day : dayList) {

			// A day's key holds its "month" value and a month's title holds its "month" value, so
			// a month titled "Mar" collects days keyed "Mar" or "mar"; only this string is
			// compared, not the year.
			if (day.getKey().equalsIgnoreCase(month.getTitle())) {
				AppLog.log("Adding", "key " + day.getKey() + " title" + day.getTitle());
				days.add(day);
			}
		}
		AppLog.log("Arr", "" + days.size());
		return days;
	}

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_home);
		initViews();
		readDayExtra(getIntent().getExtras());

		// On the day level the received list is shown as it is, and no click listener is attached.
		if (fromExtras) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {

				adapter = new CountAdapter(getApplicationContext(), dayList);
				listView.setAdapter(adapter);
			}
		} else {
			loadCounts();
		}

	}

	public void initViews() {
        headerTitle.setText(getString(R.string.MyCount));
		listView = (ListView) findViewById(R.id.lvPatientHome);
	}

	public void loadCounts() {

		ApiRequest caseCountRequest = new ApiRequest(Request.Method.POST,
				ApiEndpoints.caseCountUrl);
		caseCountRequest.setCallback(new ApiCallback() {

			@Override
			public void onSuccess(JSONObject responseJson) {

				// The dialog is dismissed before parsing, so a parse failure does not leave it on
				// screen.
				dismissLoadingDialog();

				// optJSONObject and optJSONArray return null when a key is missing or has another
				// type, as for a user with no cases yet; such a part adds no rows.
				JSONObject countObj = responseJson.optJSONObject("counts");
				if (countObj == null) {
					countObj = new JSONObject();
				}
				JSONArray yearArr = countObj.optJSONArray("years");
				JSONArray monthArr = countObj.optJSONArray("months");
				JSONArray dayArr = countObj.optJSONArray("days");

				for (int i = 0; yearArr != null && i < yearArr.length(); i++) {

					JSONObject yearJson = yearArr.optJSONObject(i);
					CountItem yearItem = new CountItem();
					yearItem.setTitle(yearJson.optString("year"));
					yearItem.setKey(yearJson.optString("year"));
					yearItem.setCount(yearJson.optString("cases_count"));
					yearList.add(yearItem);
				}

				// Months are added in the reverse of the response order
				for (int i = monthArr == null ? -1 : monthArr.length() - 1; i >= 0; i--) {

					JSONObject monthJson = monthArr.optJSONObject(i);
					CountItem monthItem = new CountItem();
					monthItem.setTitle(monthJson.optString("month"));
					// The month key stores the year, while getDaysForMonth matches on the month
					// title rather than on this key.
					monthItem.setKey(monthJson.optString("year"));
					monthItem.setCount(monthJson.optString("cases_count"));

					monthList.add(monthItem);
				}

				for (int i = 0; dayArr != null && i < dayArr.length(); i++) {

					JSONObject dayJson = dayArr.optJSONObject(i);
					CountItem dayItem = new CountItem();
					dayItem.setTitle(dayJson.optString("day"));
					dayItem.setKey(dayJson.optString("month"));
					dayItem.setCount(dayJson.optString("cases_count"));
					dayList.add(dayItem);
				}

				// Each successful response appends to the lists. The first one creates the month
				// adapter and its click listener; later ones only refresh the list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {

					adapter = new CountAdapter(getApplicationContext(),
							monthList);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(itemClickListener);
				}

			}

			@Override
			public void onStart() {
				// Both onSuccess and onError dismiss this dialog.
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
				showDialog(getResources().getString(R.string.app_name), error,
						getResources().getString(R.string.Ok), false);
			}
		});

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", "" + session.getString("userid"));
		// When offline, no request is sent and the list stays empty.
		if (networkChecker.isConnected()) {
			caseCountRequest.send(requestQueue, params);
		} else {
			showNetworkError();
		}
	}

	class CountViewHolder {

		CustomTextView titleView;
		CustomTextView countView;
	}

	public class CountAdapter extends ArrayAdapter {

		ArrayList<CountItem> items = new ArrayList<CountItem>();

		@SuppressWarnings("unchecked")
		public CountAdapter(Context context, ArrayList<CountItem> items) {

			super(context, 0, items);
			// The adapter keeps the activity's own list, so entries appended to it appear after
			// notifyDataSetChanged.
			this.items = items;
		}

		public CountItem getEntry(int index) {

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

			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CountViewHolder holder;
			// Each inflated row looks up its text views once and stores them in its tag, so reused
			// rows skip findViewById.
			if (convertView == null) {

				convertView = layoutInflater.inflate(R.layout.raw_count,
						parent, false);
				holder = new CountViewHolder();
				holder.titleView = (CustomTextView) convertView
						.findViewById(R.id.raw_count_tvtitle);
				holder.countView = (CustomTextView) convertView
						.findViewById(R.id.raw_count_tvCount);

				convertView.setTag(holder);

			} else {

				holder = (CountViewHolder) convertView.getTag();
			}

			holder.countView.setText(getEntry(position).getCount());
			holder.titleView.setText(getEntry(position).getTitle());
			// fromExtras is fixed for each activity instance, so recycled rows never need their
			// color set back.
			if (fromExtras) {

				holder.countView
						.setTextColor(getResources().getColor(R.color.black));
				holder.titleView
						.setTextColor(getResources().getColor(R.color.black));

			}

			return convertView;
		}

	}
}
