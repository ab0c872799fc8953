/*
 * Patient main menu: a list of labels loaded from a string-array resource, where the tapped
 * position alone decides which screen opens. On creation it builds the list and, unless the
 * session already marks it sent, registers the device id with the server. On every resume it asks
 * the server for the patient's case count and shows it on a badge attached to the history entry at
 * position 4. The adapter gives that entry its own view type so the badge created with its view
 * stays on that row. The session, network checker, request queue and inflater are inherited from
 * BaseActivity.
 */
package com.dr102.ui.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.dr102.callback.ConfirmCallback;
import com.dr102.ui.BaseActivity;
import com.dr102.ui.ChangePassowrdActivity;
import com.dr102.ui.LoginActivity;
import com.dr102.ui.doctor.DoctorLIstActivity;
import com.dr102.ui.doctor.DoctorTypeActivity;
import com.dr102.widgets.CustomTextView;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class PatientHomeActivity extends BaseActivity {

	HomeAdapter adapter;
	String[] menuItems;
	/**
	 * Filled from the string array in onCreate before the adapter is built; the adapter reads this
	 * list directly.
	 */
	ArrayList<String> menuLabels = new ArrayList<>();
	/**
	 * Created only when the history row (position 4) is first inflated, so it stays null until
	 * that row has been shown. That row has a view type of its own, so its view is never
	 * recycled for another row.
	 */
	public BadgeView badgeView;

	ListView homeList;
	/**
	 * Holds the last count received from the server; the badge is the only place it is shown.
	 */
	int caseCount = 0;

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_home);
		initViews();
		menuItems = getResources().getStringArray(R.array.PatientHome);
		Collections.addAll(menuLabels, menuItems);
		adapter = new HomeAdapter(getApplicationContext());
		homeList.setAdapter(adapter);
		homeList.setOnItemClickListener(itemClickListener);
		// Runs on each creation, but sends nothing when the session already records the device id
		// as sent.
		registerDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here refreshes the badge each time the user comes back from another screen.
		loadCaseCount();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Positions are hard-wired to the order of the PatientHome string array; reordering
			// that array changes which screen each label opens.
			switch (position) {
			case 0:
				startActivity(new Intent(PatientHomeActivity.this, DoctorLIstActivity.class));
				break;
			case 1:
				startActivity(new Intent(PatientHomeActivity.this, DoctorTypeActivity.class));
				break;
			case 2:
				// The favourites list is the same doctor list screen, switched by the
				// "isFavoriteLIst" flag.
				Bundle bundle = new Bundle();
				bundle.putBoolean("isFavoriteLIst", true);
				Intent intent = new Intent(PatientHomeActivity.this, DoctorLIstActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 3:
				startActivity(new Intent(PatientHomeActivity.this, TokenListActivity.class));
				break;
			case 4:
				startActivity(new Intent(PatientHomeActivity.this, PatientHistoryActivity.class));
				break;
			case 5:
				// Opens the same history screen as position 4, with the "isFromOldCase" extra set.
				Intent oldCaseIntent = new Intent(PatientHomeActivity.this, PatientHistoryActivity.class);
				oldCaseIntent.putExtra("isFromOldCase", true);
				startActivity(oldCaseIntent);
				break;
			case 6:
				// Lab and x-ray history share one screen, and EXTRA_IS_FROM_XRAY picks between
				// them: false here, true for position 7.
				Intent labIntent = new Intent(PatientHomeActivity.this, PatientLabHistoryActivity.class);
				labIntent.putExtra(PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY, false);
				startActivity(labIntent);
				break;
			case 7:
				Intent xrayIntent = new Intent(PatientHomeActivity.this, PatientLabHistoryActivity.class);
				xrayIntent.putExtra(PatientLabHistoryActivity.EXTRA_IS_FROM_XRAY, true);
				startActivity(xrayIntent);
				break;
			case 8:
				startActivity(new Intent(PatientHomeActivity.this, ChangePassowrdActivity.class));
				break;
			case 9:
				showConfirmDialog(getString(R.string.Logout), getString(R.string.LogoutText), getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {

					@Override
					public void onConfirm() {
						// Calling finish after starting the login screen closes this menu, so
						// going back from login does not return to it.
						session.restoreSession();
						startActivity(new Intent(PatientHomeActivity.this, LoginActivity.class));
						finish();
					}

					@Override
					public void onCancel() {
					}
				});
				break;
			default:
				break;
			}
		}
	};

	public void initViews() {
		headerTitle.setText(getString(R.string.home));
		headerBack.setVisibility(View.INVISIBLE);
		homeList = (ListView) findViewById(R.id.lvPatientHome);
	}

	public void loadCaseCount() {
		// Posts the user id to the case-count endpoint. Nothing is sent while offline, and the
		// badge then keeps whatever it last showed.
		ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.caseCountForPatientUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(String error) {
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				dismissLoadingDialog();
				if (response.optString("case_count") != null && response.optString("case_count").length() > 0) {
					// A null or non-numeric count reads as zero; an empty or missing value also
					// hides the badge.
					caseCount = response.optInt("case_count");
					// If the history row has not been inflated yet, only caseCount changes. For
					// example, case_count "3" sets the badge text to "3" and shows it, while "0"
					// hides it.
					if (badgeView != null) {
						if (caseCount > 0) {
							badgeView.setText(caseCount + "");
							if (!badgeView.isShown()) {
								badgeView.show();
							}
						} else {
							badgeView.hide();
						}
					}
				} else if (badgeView != null) {
					badgeView.hide();
				}
			}
		});
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", session.getString("userid") + "");
		if (networkChecker.isConnected()) {
			request.send(requestQueue, params);
		}
	}

	public void registerDevice() {
		// Sends the user id and device id to the profile update endpoint. Success marks the id as
		// sent so later creations skip the call; an error leaves the flag unset, so the next
		// onCreate tries again.
		ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.updateProfileUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(String error) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				session.setDeviceIdSent(true);
			}
		});
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", session.getString("userid") + "");
		params.put("device_id", session.getDeviceId());
		if (networkChecker.isConnected() && !session.isDeviceIdSent()) {
			request.send(requestQueue, params);
		}
	}

	public class HomeAdapter extends ArrayAdapter {

		public HomeAdapter(Context context) {
			super(context, 0, menuLabels);
		}

		public String getItemLabel(int position) {
			return menuLabels.get(position);
		}

		@Override
		public int getCount() {
			return menuLabels.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemLabel(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Two view types keep the badge-carrying history row apart from the rest. All other
		 * positions share type 0 and recycle each other's views, which hold only a label.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 4 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomTextView item;
			if (convertView == null) {
				// The tag holds the label view itself, so a recycled row needs no further lookups.
				convertView = layoutInflater.inflate(R.layout.raw_home, parent, false);
				item = (CustomTextView) convertView.findViewById(R.id.raw_home_tvItem);
				// the history entry carries a badge with the case count
				if (position == 4) {
					badgeView = new BadgeView(getApplicationContext(), item);
					badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_17));
					badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
					badgeView.setBadgeBackgroundColor(getResources().getColor(R.color.main_default_green));
				}
				convertView.setTag(item);
			} else {
				item = (CustomTextView) convertView.getTag();
			}
			item.setText(getItemLabel(position));
			return convertView;
		}
	}
}
