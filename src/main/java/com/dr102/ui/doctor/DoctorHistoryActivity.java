/*
 * Shows the signed-in user's cases in one ListView that switches between two modes: token mode,
 * which pages through the user's cases, and search mode, which pages through cases matching the
 * text in the search box. loadTokens and loadHistory both POST to the same case-history endpoint
 * with the user id and a page number. Each parses every returned case into a CaseRecord with its
 * doctor, patient and visits, and appends it to its own list. Each mode has its own list, adapter,
 * page counter and last-page flag, and the search watcher swaps the ListView's adapter and
 * listeners between the modes. Tapping a row opens the detail screen for that case.
 */
package com.dr102.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorHistoryActivity extends BaseActivity {
	/**
	 * The one ListView for both modes; whichever adapter, click listener and scroll listener were
	 * set last decide what it shows and what scrolling loads.
	 */
	ListView tokenList;
	CaseAdapter tokenAdapter;
	/**
	 * Token-mode rows, held by reference by tokenAdapter, so the list is changed in place and then
	 * notifyDataSetChanged is called; it is never replaced.
	 */
	ArrayList<CaseRecord> tokenCases = new ArrayList<CaseRecord>();
	/**
	 * Page number the next loadTokens sends. 0 makes the reply clear the list first, and each
	 * successful reply adds one, so the first scroll-triggered load asks for page 1.
	 */
	int tokenPage = 0;
	/**
	 * Starts true so token-mode paging stays off until a reply sets it from is_last; any value but
	 * "y" in either case turns paging on.
	 */
	boolean tokenIsLast = true;
	CaseAdapter historyAdapter;
	/**
	 * Search-mode rows, shared by reference with historyAdapter in the same way as tokenCases.
	 */
	ArrayList<CaseRecord> historyCases = new ArrayList<CaseRecord>();
	boolean searching = false;
	/**
	 * Page number the next loadHistory sends; reset to 0 for each new search term, so that reply
	 * replaces the previous results.
	 */
	int historyPage = 0;
	boolean historyIsLast = false;
	CustomEditText searchEdit;
	/**
	 * Shown from a search request's onStart until its onSuccess or onError, so the search scroll
	 * listener reads its visibility to tell that a page is still pending.
	 */
	ProgressBar progressBar;
	RelativeLayout searchLayout;

	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews, because every findViewById there looks it up.
		this.setContentView(R.layout.activity_doctor_history);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty search box is the watcher's cue for token mode, so each resume starts from the
		// token list.
		searchEdit.setText("");
		// Both counters go back to 0 so the next reply in either mode replaces its list instead of
		// appending to it.
		tokenPage = 0;
		historyPage = 0;
		if (networkChecker.isConnected()) {
			loadTokens();
		} else {
			showNetworkError();
		}
	}

	public void setupViews() {
		headerTitle.setText(getString(R.string.history));
		tokenList = (ListView) findViewById(R.id.lvTokenlist);
		headerRight.setVisibility(View.VISIBLE);
		// The header's right button reloads token mode from page 0.
		headerRight.setOnClickListener(refreshClickListener);
		searchEdit = (CustomEditText) findViewById(R.id.layout_Search_etSeach);
		progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		searchLayout = (RelativeLayout) findViewById(R.id.customSearchLayout);
		// All the mode switching happens in onTextChanged, which receives the full new text in s
		// after each edit.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text switches back to token mode without a reload: pending requests are
				// dropped and the rows already in tokenCases are shown again.
				if (s.length() == 0) {
					// cancel every pending request
					requestQueue.cancelAll(new RequestQueue.RequestFilter() {

						@Override
						public boolean apply(Request<?> request) {
							return true;
						}
					});
					hideProgress();
					searching = false;
					// A new adapter over the existing tokenCases replaces the search adapter, so
					// the token rows reappear as they were left.
					tokenAdapter = new CaseAdapter(getApplicationContext(),
							tokenCases);
					tokenList.setAdapter(tokenAdapter);
					tokenList
							.setOnItemClickListener(tokenItemClickListener);
					tokenList.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Loads the next page only once scrolling stops with the last row in
							// view. Example: 20 rows, last visible position 19, and 19 >= 20 - 1
							// holds, so page tokenPage is requested.
							if (!tokenIsLast
									&& scrollState == SCROLL_STATE_IDLE) {
								if (tokenList.getLastVisiblePosition() >= tokenList
										.getCount() - 1
										&& networkChecker.isConnected()) {
									loadTokens();
								}
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});
				} else {
					// Every keystroke starts a fresh search. Page 0 is sent, and the success
					// branch clears the list. The adapter showing the cleared list is told of it
					// first; a null adapter makes that branch install a new adapter and the
					// history listeners.
					historyPage = 0;
					historyCases.clear();
					if (historyAdapter != null) {
						historyAdapter.notifyDataSetChanged();
					}
					historyAdapter = null;
					// cancel every pending request
					requestQueue.cancelAll(new RequestQueue.RequestFilter() {

						@Override
						public boolean apply(Request<?> request) {
							return true;
						}
					});
					// The term is captured by this request's callback and its scroll listeners, so
					// every later page of these results is asked for with the same term.
					loadHistory(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The callback is attached before the params are built, so the page sent is historyPage as it
	 * stands at send time. For example, a new search sends 0, its success raises historyPage to 1,
	 * and the next scroll-triggered call sends 1.
	 */
	public void loadHistory(final String searchToken) {
		ApiRequest request = new ApiRequest(Request.Method.POST,
				ApiEndpoints.caseHistoryUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onError(String errormsg) {
				// A failure still installs a new adapter over historyCases with the history
				// listeners. The list therefore leaves token mode and shows whatever search rows
				// are kept (none after a failed first page), and scrolling to the bottom retries
				// the same term.
				hideProgress();
				historyAdapter = new CaseAdapter(getApplicationContext(),
						historyCases);
				tokenList.setAdapter(historyAdapter);
				tokenList.setOnItemClickListener(historyItemClickListener);
				tokenList.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (!historyIsLast && scrollState == SCROLL_STATE_IDLE
								&& progressBar.getVisibility() != View.VISIBLE) {
							if (tokenList.getLastVisiblePosition() >= tokenList
									.getCount() - 1 && networkChecker.isConnected()) {
								loadHistory(searchToken);
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});

			}

			@Override
			public void onSuccess(JSONObject responseJson) {
				hideProgress();
				// Page 0 is a new search, so rows from an earlier term are dropped before this
				// page is added.
				if (historyPage == 0) {
					historyCases.clear();
				}
				// The counter moves on only after a success, so a failed page is asked for again
				// with the same number.
				historyPage++;
				String is_last = responseJson.optString("is_last");
				// Only "y", in either case, marks the last page; a missing is_last reads as "" and
				// leaves paging on.
				historyIsLast = is_last.equalsIgnoreCase("y");
				// Each element of the "case" array becomes one CaseRecord, appended in response
				// order.
				JSONArray jsonArray = responseJson.optJSONArray("case");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject caseJson = jsonArray.optJSONObject(i);
					TokenInfo token = new TokenInfo();
					Doctor doctor = new Doctor();
					Patient patient = new Patient();
					CaseRecord caseRecord = new CaseRecord();
					caseRecord.setId(caseJson.optString("id"));
					token.setDate(caseJson.optString("date"));
					token.setToken(caseJson.optString("token"));
					token.setTokenRunning(caseJson.optString("token_running"));
					JSONObject doctorJson = caseJson.optJSONObject("Doctor");
					doctor = new Doctor();
					doctor.setUserId(doctorJson.optString("user_id"));
					doctor.setMobile(doctorJson.optString("mobile"));
					doctor.setDoctorType(doctorJson.optString("doctor_type"));
					doctor.setDoctorDegree(doctorJson.optString("doctor_degree"));
					doctor.setAddress(doctorJson.optString("address"));
					doctor.setCity(doctorJson.optString("city"));
					doctor.setClinicName(doctorJson.optString("clinic_name"));
					doctor.setTotalTokenCount(doctorJson.optString("total_token_count"));
					doctor.setName(doctorJson.optString("name"));
					// Only "y", in either case, counts as a favourite; any other value, or a
					// missing key, stores false.
					doctor.setFavorite(doctorJson.optString("is_favorite")
							.equalsIgnoreCase("y"));
					doctor.setAnotherNumber(doctorJson.optString("another_number"));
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
					// The visit, medicine, lab and x-ray arrays may be absent; optJSONArray then
					// returns null and that part is skipped, leaving the record or visit with no
					// such entries.
					JSONArray visitsJsonArray = caseJson.optJSONArray("dates");
					if (visitsJsonArray != null) {
						for (int j = 0; j < visitsJsonArray.length(); j++) {
							JSONObject visitJsonObject = visitsJsonArray
									.optJSONObject(j);
							Visit visit = new Visit();
							visit.setDate(visitJsonObject.optString("date"));
							if (visitJsonObject.optString("complaint") != null) {
								visit.setComplaint(visitJsonObject.optString("complaint"));
							}
							if (visitJsonObject.optString("diagnosis") != null) {
								visit.setDiagnosis(visitJsonObject.optString("diagnosis"));
							}
							JSONArray medicineJsonArray = visitJsonObject
									.optJSONArray("Medicine");
							if (medicineJsonArray != null) {
								for (int m = 0; m < medicineJsonArray.length(); m++) {
									Medicine medicine = new Medicine();
									JSONObject medicineJson = medicineJsonArray
											.optJSONObject(m);
									medicine.setName(medicineJson.optString("name"));
									medicine.setQuantity(medicineJson
											.optString("quantity"));
									medicine.setMorning(medicineJson
											.optString("morning"));
									medicine.setAfternoon(medicineJson
											.optString("afternoon"));
									medicine.setEvening(medicineJson
											.optString("evening"));
									medicine.setNight(medicineJson
											.optString("night"));
									medicine.setNote(medicineJson.optString("note"));
									// A medicine's complaint and diagnosis are copied only when
									// the session's user type is not "Patient", compared ignoring
									// case.
									if (!session.getString("usertype")
											.equalsIgnoreCase("Patient")) {
										if (medicineJson.optString("complaint") != null) {
											medicine.setComplaint(medicineJson
													.optString("complaint"));
										}
										if (medicineJson.optString("diagnosis") != null) {
											medicine.setDiagnosis(medicineJson
													.optString("diagnosis"));
										}
									}
									visit.addMedicine(medicine);
								}
							}
							JSONArray labJsonArray = visitJsonObject
									.optJSONArray("Lab");
							if (labJsonArray != null) {
								for (int m = 0; m < labJsonArray.length(); m++) {
									LabTest lab = new LabTest();
									JSONObject labJson = labJsonArray
											.optJSONObject(m);
									lab.setHintText(labJson.optString("hint_text"));
									lab.setHintLab(labJson.optString("hint_lab"));
									lab.setDate(labJson.optString("date"));
									visit.addLab(lab);
								}
							}
							JSONArray xrayJsonArray = visitJsonObject
									.optJSONArray("Xray");
							if (xrayJsonArray != null) {
								for (int m = 0; m < xrayJsonArray.length(); m++) {
									XrayTest xray = new XrayTest();
									JSONObject xrayJson = xrayJsonArray
											.optJSONObject(m);
									xray.setHintXray(xrayJson.optString("hint_xray"));
									xray.setHintText(xrayJson.optString("hint_text"));
									xray.setDate(xrayJson.optString("date"));
									visit.addXray(xray);
								}
							}
							caseRecord.addVisit(visit);
						}
					}
					historyCases.add(caseRecord);
				}
				// A null adapter means this is the first reply for a new term, so the ListView is
				// switched to the history adapter and listeners; later pages only need a refresh.
				if (historyAdapter != null) {
					historyAdapter.notifyDataSetChanged();
				} else {
					historyAdapter = new CaseAdapter(getApplicationContext(),
							historyCases);
					tokenList.setAdapter(historyAdapter);
					tokenList.setOnItemClickListener(historyItemClickListener);
					tokenList.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Same paging rule as in token mode, but driven by historyIsLast and
							// reusing this search term; none while a page is pending, as its
							// progress bar shows.
							if (!historyIsLast
									&& scrollState == SCROLL_STATE_IDLE
									&& progressBar.getVisibility() != View.VISIBLE) {
								if (tokenList.getLastVisiblePosition() >= tokenList
										.getCount() - 1
										&& networkChecker.isConnected()) {
									loadHistory(searchToken);
								}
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
		// Both modes send user_id and page; the search term is what sets this request apart from a
		// token-mode request.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", session.getString("userid") + "");
		params.put("page", historyPage + "");
		// Concatenating with "" turns a null term into the text "null" rather than leaving the
		// value out.
		params.put("search_token", searchToken + "");
		// When offline nothing is sent and no message is shown.
		if (networkChecker.isConnected()) {
			request.send(requestQueue, params);
		}
	}

	/**
	 * Token-mode counterpart of loadHistory: the same endpoint and parsing, but no search term. It
	 * shows a blocking loading dialog instead of the inline progress bar, shows an error dialog on
	 * failure, and also copies the case date onto the CaseRecord itself.
	 */
	public void loadTokens() {
		ApiRequest request = new ApiRequest(Request.Method.POST,
				ApiEndpoints.caseHistoryUrl);
		request.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showLoadingDialog(getResources().getString(R.string.pleasewait));
			}

			@Override
			public void onError(String errormsg) {
				dismissLoadingDialog();
				// Unlike search mode, a failure leaves the list and its listeners untouched and
				// only reports the message.
				showDialog(getResources().getString(R.string.app_name),
						errormsg, getResources().getString(R.string.Ok), true);
			}

			@Override
			public void onSuccess(JSONObject responseJson) {
				dismissLoadingDialog();
				// tokenPage is 0 after a resume or a refresh, so that reply replaces the token
				// rows instead of appending to them.
				if (tokenPage == 0) {
					tokenCases.clear();
				}
				tokenPage++;
				String is_last = responseJson.optString("is_last");
				tokenIsLast = is_last.equalsIgnoreCase("y");
				JSONArray jsonArray = responseJson.optJSONArray("case");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject caseJson = jsonArray.optJSONObject(i);
					TokenInfo token = new TokenInfo();
					Doctor doctor = new Doctor();
					Patient patient = new Patient();
					CaseRecord caseRecord = new CaseRecord();
					caseRecord.setId(caseJson.optString("id"));
					token.setDate(caseJson.optString("date"));
					token.setToken(caseJson.optString("token"));
					token.setTokenRunning(caseJson.optString("token_running"));
					JSONObject doctorJson = caseJson.optJSONObject("Doctor");
					doctor = new Doctor();
					doctor.setUserId(doctorJson.optString("user_id"));
					doctor.setMobile(doctorJson.optString("mobile"));
					doctor.setDoctorType(doctorJson.optString("doctor_type"));
					doctor.setDoctorDegree(doctorJson.optString("doctor_degree"));
					doctor.setAddress(doctorJson.optString("address"));
					doctor.setCity(doctorJson.optString("city"));
					doctor.setClinicName(doctorJson.optString("clinic_name"));
					doctor.setTotalTokenCount(doctorJson.optString("total_token_count"));
					doctor.setName(doctorJson.optString("name"));
					doctor.setFavorite(doctorJson.optString("is_favorite")
							.equalsIgnoreCase("y"));
					doctor.setAnotherNumber(doctorJson.optString("another_number"));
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
					JSONArray visitsJsonArray = caseJson.optJSONArray("dates");
					if (visitsJsonArray != null) {
						for (int j = 0; j < visitsJsonArray.length(); j++) {
							JSONObject visitJsonObject = visitsJsonArray
									.optJSONObject(j);
							Visit visit = new Visit();
							visit.setDate(visitJsonObject.optString("date"));
							if (visitJsonObject.optString("complaint") != null) {
								visit.setComplaint(visitJsonObject.optString("complaint"));
							}
							if (visitJsonObject.optString("diagnosis") != null) {
								visit.setDiagnosis(visitJsonObject.optString("diagnosis"));
							}
							JSONArray medicineJsonArray = visitJsonObject
									.optJSONArray("Medicine");
							if (medicineJsonArray != null) {
								for (int m = 0; m < medicineJsonArray.length(); m++) {
									Medicine medicine = new Medicine();
									JSONObject medicineJson = medicineJsonArray
											.optJSONObject(m);
									medicine.setName(medicineJson.optString("name"));
									medicine.setQuantity(medicineJson
											.optString("quantity"));
									medicine.setMorning(medicineJson
											.optString("morning"));
									medicine.setAfternoon(medicineJson
											.optString("afternoon"));
									medicine.setEvening(medicineJson
											.optString("evening"));
									medicine.setNight(medicineJson
											.optString("night"));
									medicine.setNote(medicineJson.optString("note"));
									if (!session.getString("usertype")
											.equalsIgnoreCase("Patient")) {
										if (medicineJson.optString("complaint") != null) {
											medicine.setComplaint(medicineJson
													.optString("complaint"));
										}
										if (medicineJson.optString("diagnosis") != null) {
											medicine.setDiagnosis(medicineJson
													.optString("diagnosis"));
										}
									}
									visit.addMedicine(medicine);
								}
							}
							JSONArray labJsonArray = visitJsonObject
									.optJSONArray("Lab");
							if (labJsonArray != null) {
								for (int m = 0; m < labJsonArray.length(); m++) {
									LabTest lab = new LabTest();
									JSONObject labJson = labJsonArray
											.optJSONObject(m);
									lab.setHintText(labJson.optString("hint_text"));
									lab.setHintLab(labJson.optString("hint_lab"));
									lab.setDate(labJson.optString("date"));
									visit.addLab(lab);
								}
							}
							JSONArray xrayJsonArray = visitJsonObject
									.optJSONArray("Xray");
							if (xrayJsonArray != null) {
								for (int m = 0; m < xrayJsonArray.length(); m++) {
									XrayTest xray = new XrayTest();
									JSONObject xrayJson = xrayJsonArray
											.optJSONObject(m);
									xray.setHintXray(xrayJson.optString("hint_xray"));
									xray.setHintText(xrayJson.optString("hint_text"));
									xray.setDate(xrayJson.optString("date"));
									visit.addXray(xray);
								}
							}
							caseRecord.addVisit(visit);
						}
					}
					// Only token mode stores the case date on the record itself; search results
					// keep it in their TokenInfo alone.
					caseRecord.setDate(caseJson.optString("date"));
					tokenCases.add(caseRecord);
				}
				// The adapter and listeners are installed on the first successful reply; after
				// that each page only triggers a refresh.
				if (tokenAdapter != null) {
					tokenAdapter.notifyDataSetChanged();
				} else {
					tokenAdapter = new CaseAdapter(getApplicationContext(),
							tokenCases);
					tokenList.setAdapter(tokenAdapter);
					tokenList
							.setOnItemClickListener(tokenItemClickListener);
					tokenList.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							if (!tokenIsLast
									&& scrollState == SCROLL_STATE_IDLE) {
								if (tokenList.getLastVisiblePosition() >= tokenList
										.getCount() - 1
										&& networkChecker.isConnected()) {
									loadTokens();
								}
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
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", session.getString("userid") + "");
		// The page sent is tokenPage at send time, the same page number a successful reply has
		// just raised.
		params.put("page", tokenPage + "");
		if (networkChecker.isConnected()) {
			request.send(requestQueue, params);
		} else {
			showNetworkError();
		}
	}

	/**
	 * Reloads token mode from page 0 so the reply replaces tokenCases; the search text and the
	 * attached adapter are left as they are.
	 */
	View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (networkChecker.isConnected()) {
				tokenPage = 0;
				loadTokens();
			} else {
				showNetworkError();
			}
		}
	};

	/**
	 * The position indexes tokenCases directly; this matches the rows because tokenAdapter draws
	 * them from that same list.
	 */
	AdapterView.OnItemClickListener tokenItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			Bundle extra = new Bundle();
			// The whole CaseRecord, with its visits, goes to the detail screen as a Serializable
			// extra under the key "case".
			extra.putSerializable("case", tokenCases.get(position));
			Intent intent = new Intent(DoctorHistoryActivity.this,
					DoctoryHistoryDetailActivity.class);
			intent.putExtras(extra);
			startActivity(intent);
		}
	};

	/**
	 * The search-mode counterpart, indexing historyCases, the list behind historyAdapter.
	 */
	AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			Bundle extra = new Bundle();
			extra.putSerializable("case", historyCases.get(position));
			Intent intent = new Intent(DoctorHistoryActivity.this,
					DoctoryHistoryDetailActivity.class);
			intent.putExtras(extra);
			startActivity(intent);
		}
	};

	/**
	 * Resource id 0 goes to ArrayAdapter because getView inflates raw_tokenlist itself. The list
	 * is held by reference, so in-place changes in the activity show after notifyDataSetChanged.
	 */
	public class CaseAdapter extends ArrayAdapter {
		ArrayList<CaseRecord> cases;

		public CaseAdapter(Context context, ArrayList<CaseRecord> cases) {
			super(context, 0, cases);
			this.cases = cases;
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
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			CaseViewHolder viewHolder;
			// Recycled rows keep their CaseViewHolder in the view tag, so findViewById runs only
			// when a row is first inflated.
			if (view == null) {
				viewHolder = new CaseViewHolder();
				view = layoutInflater.inflate(R.layout.raw_tokenlist,
						viewGroup, false);
				viewHolder.tokenView = (CustomTextView) view
						.findViewById(R.id.tokenlist_tvtoken);
				viewHolder.nameView = (CustomTextView) view
						.findViewById(R.id.tokenlist_tvname);
				view.setTag(viewHolder);
			} else {
				viewHolder = (CaseViewHolder) view.getTag();
			}
			CaseRecord caseRecord = getCase(position);
			// Both lines are formatted through the same patient_value resource: one with the token
			// number, the other with the patient's name.
			viewHolder.tokenView.setText(getString(R.string.patient_value,
					caseRecord.getTokenInfo().getToken()));
			viewHolder.nameView.setText(getString(R.string.patient_value,
					caseRecord.getPatient().getName()));
			return view;

		}
	}

	/**
	 * Holds a row's two text views once they have been found, stored as the row's tag.
	 */
	public class CaseViewHolder {
		CustomTextView tokenView;
		CustomTextView nameView;
	}
}
