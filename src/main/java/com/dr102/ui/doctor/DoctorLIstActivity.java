/*
 * Shows a paged list of doctors fetched by POST from the server, in one of three modes taken from
 * the launching intent: nearby (the default, with a location row and a search box), one doctor
 * type, or favourites. loadDoctors fills `doctors` page by page, and searchDoctors fills
 * `searchResults`. Typing in the box cancels every queued request and switches the ListView to a
 * search adapter with its own click and scroll listeners. Clearing the box switches back to the
 * main adapter. The two flows share the coordinates and are told apart by the `searching` flag and
 * their separate page counters and last-page flags. toggleFavorite uses that flag to pick which
 * list to update.
 */
package com.dr102.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dr102.R;
import com.dr102.callback.ConfirmCallback;
import com.dr102.model.Doctor;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.ui.patient.OnlineCaseActivity;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * headerRight, headerTitle, networkChecker, requestQueue, session, layoutInflater and the dialog,
 * permission and location helpers are used here but not declared in this class, so they come from
 * BaseActivity. Connection failures from Play services are only reported as a toast.
 */
public class DoctorLIstActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    ListView doctorListView;
    DoctorListAdapter doctorAdapter;
    TextView currentAddressView;
    CustomEditText searchEditText;
    ProgressBar progressBar;
    RelativeLayout searchLayout;

    /**
     * Matched in onActivityResult so that only the place picker's result changes the location.
     */
    int placePickerRequestCode = 523;

    /**
     * Backs the main adapter, and doctorClickListener reads it by row position, so both must stay
     * the same list instance for rows and clicks to line up.
     */
    ArrayList<Doctor> doctors = new ArrayList<>();
    /**
     * Only ever cleared here, on a first-page load; nothing in this class adds to it.
     */
    ArrayList<Doctor> cachedDoctors = new ArrayList<>();
    /**
     * Backs the search adapter and searchClickListener. The text watcher empties it on every
     * keystroke before a new search starts.
     */
    ArrayList<Doctor> searchResults = new ArrayList<>();

    DoctorListAdapter searchAdapter;

    /**
     * Becomes true on the first successful search page and false when the box is emptied.
     * toggleFavorite uses it to choose between searchResults and doctors.
     */
    boolean searching = false;

    /**
     * Zero means no position yet; coordinates are sent only when both are non-zero. For example,
     * latitude 0 with longitude 77.2 sends no coordinates at all.
     */
    double latitude = 0;
    double longitude = 0;

    /**
     * The page number sent with the next main-list request. It rises by one only on success, so a
     * failed page is requested again on the next scroll. resetAndLoad sets it back to 0, and a
     * page-0 success replaces the list instead of appending.
     */
    int pageNumber = 0;
    boolean lastPage = false;

    int searchPage = 0;
    boolean searchLastPage = false;
    /**
     * Set from request start until its success or error. Only the search scroll listeners check
     * it, to avoid asking for the next page while one is pending.
     */
    boolean loading = false;

    String doctorType = "";

    /**
     * Decided once in onCreate. When the extras hold both keys, "doctortype" wins and the
     * favourites key is ignored.
     */
    int listMode = 0;
    /*
    0 - default
    1 - for doctor type list
    2 - for favorite doctors
     */

    String currentLocation = "";

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows Play services' own error text.
        Toast.makeText(getApplicationContext(), connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code leaves the current coordinates and label
        // unchanged.
        if(requestCode == placePickerRequestCode && resultCode==RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            latitude = place.getLatLng().latitude;
            longitude = place.getLatLng().longitude;
            // The place name becomes the address label that resetAndLoad writes into
            // currentAddressView.
            currentLocation  =place.getName().toString();

            // Starts over from page 0 so the new location's doctors replace the old ones rather
            // than being appended.
            resetAndLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorlist);
        // Default label shown until a place is picked.
        currentLocation = getString(R.string.currentLocation);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("doctortype")) {
                listMode = 1;
                doctorType = bundle.getString("doctortype");
            } else if(bundle.containsKey("isFavoriteLIst")) {
                listMode = 2;
            }
        }

        // Must come after the extras are read, because initViews sets the title and the search-box
        // visibility from listMode. It must also come before the watcher is added, because it
        // looks up searchEditText.
        initViews();
        if(networkChecker.isConnected()) {
            // Type and favourite lists load at once without a location. The location row and the
            // map button that initViews just showed are hidden again.
            if(listMode == 1 || listMode == 2) {
                findViewById(R.id.locaitonView).setVisibility(View.GONE);
                headerRight.setVisibility(View.GONE);
                loadDoctors();
            } else {
                findViewById(R.id.locaitonView).setVisibility(View.VISIBLE);
                headerRight.setVisibility(View.VISIBLE);
                // The nearby list waits for permission and a location fix. If no fix arrives,
                // onLocationUnavailable does nothing and no list is requested.
                requestPermissionsAndLocate();
            }
        } else {
            // Nothing is loaded, but the search watcher below is still attached.
            showNetworkError();
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // An empty box returns to the main list.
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

                    // The new adapter wraps the same doctors list, so pages loaded before the
                    // search reappear. pageNumber is kept, so scrolling to the end continues with
                    // the next page.
                    doctorAdapter = new DoctorListAdapter(getApplicationContext(), doctors);
                    doctorListView.setAdapter(doctorAdapter);
                    doctorListView.setOnItemClickListener(doctorClickListener);
                    // Loads the next page when scrolling stops with the last row visible. For
                    // example, with 20 rows and last visible position 19, 19 >= 19 triggers a
                    // load, unless lastPage is set or the device is offline.
                    doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (!lastPage) {
                                int currentLastItem = doctorListView.getLastVisiblePosition();
                                if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && currentLastItem >= doctorListView.getCount() - 1) {
                                    if (networkChecker.isConnected()) {
                                        loadDoctors();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });
                } else {
                    // Resetting searchPage and dropping searchAdapter makes the next success start
                    // again from page 0 and install a fresh adapter. Results from an earlier word
                    // are not appended; the adapter still showing them is told they are cleared.
                    searchPage = 0;
                    searchLastPage = false;
                    searchResults.clear();
                    if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                    searchAdapter = null;

                    // cancel every pending request
                    requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return true;
                        }
                    });

                    // Every change to non-empty text starts a fresh page-0 search for the whole
                    // current text.
                    searchDoctors(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Clearing the box first runs the watcher's empty-text branch, which cancels queued requests
     * and reinstalls the main adapter. Calling loadDoctors after that keeps the new page-0 request
     * out of that cancel. When offline, nothing is reset and the old list stays.
     */
    private void resetAndLoad() {
        if(networkChecker.isConnected()) {
            pageNumber = 0;
            searchEditText.setText("");
            currentAddressView.setText(currentLocation);
            loadDoctors();
        } else {
            showNetworkError();
        }
    }

    /**
     * Always shows the map button; onCreate hides it again for the type and favourite modes. The
     * search box is shown only in the default mode, and the title reads Favorite only in mode 2.
     */
    public void initViews() {
        doctorListView = (ListView)findViewById(R.id.lvDoctorLIst);
        headerRight.setVisibility(View.VISIBLE);
        headerRight.setImageResource(R.drawable.ic_map_black_24dp);
        headerRight.setOnClickListener(locationClickListener);
        searchEditText = (CustomEditText)findViewById(R.id.layout_Search_etSeach);
        // Plain text with the first letter of each sentence capitalised.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        progressBar = (ProgressBar)findViewById(R.id.search_progressbar);
        searchLayout = (RelativeLayout)findViewById(R.id.customSearchLayout);
        currentAddressView = (TextView)findViewById(R.id.doctor_list_tvCurrentAddress);
        currentAddressView.setText(currentLocation);

        searchLayout.setVisibility(View.GONE);
        if(listMode == 2) {
            headerTitle.setText(getString(R.string.Favorite));
        } else {
            headerTitle.setText(getString(R.string.doctorlist));
        }

        if(listMode == 0) {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installed only together with the main adapter, so a row position indexes doctors. The chosen
     * doctor is passed as a Serializable under "doctor" to OnlineCaseActivity.
     */
    AdapterView.OnItemClickListener doctorClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Doctor doctor = doctors.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("doctor",doctor);

            Intent intent = new Intent(DoctorLIstActivity.this, OnlineCaseActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Same as doctorClickListener, but positions index searchResults because this listener is
     * installed only with the search adapter.
     */
    AdapterView.OnItemClickListener searchClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Doctor doctor = searchResults.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("doctor",doctor);

            Intent intent = new Intent(DoctorLIstActivity.this, OnlineCaseActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Opens the Play services place picker; its result arrives in onActivityResult under
     * placePickerRequestCode.
     */
    View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            try {
                startActivityForResult(builder.build(DoctorLIstActivity.this), placePickerRequestCode);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
                ex.printStackTrace();
                showMessage(getString(R.string.somethingwentwrong));
            }
        }
    };

    /**
     * The small progress bar is driven only by searches; main-list loads use the loading dialog
     * instead.
     */
    public void showProgress() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if(progressBar!=null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request now and handles the reply later in the callbacks. pageNumber, listMode
     * and the coordinates are read when the parameters are built, so they reflect the state at the
     * moment of the call.
     */
    public void loadDoctors() {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.doctorListUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String errorMessage) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), errorMessage ,getResources().getString(R.string.Ok),false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();

                // A first page replaces whatever was listed, so a new location or a restart does
                // not mix with old rows.
                if(pageNumber == 0) {
                    doctors.clear();
                    cachedDoctors.clear();
                }
                pageNumber++;

                // Only "y" in any case ends paging. A missing key gives an empty string, which
                // leaves paging on.
                lastPage = response.optString("is_last").equalsIgnoreCase("y");

                Doctor doctor = new Doctor();
                // Each array element becomes a Doctor. The "is_favorite" and "free_visit" flags
                // are true only for "y" in any case.
                JSONArray jsonDoctorList = response.optJSONArray("Doctor");
                for(int i = 0; i < jsonDoctorList.length(); ++i) {
                    JSONObject jsonObject = jsonDoctorList.optJSONObject(i);
                    doctor = new Doctor();

                    doctor.setUserId(jsonObject.optString("user_id"));
                    doctor.setMobile(jsonObject.optString("mobile"));
                    doctor.setDoctorType(jsonObject.optString("doctor_type"));
                    doctor.setDoctorDegree(jsonObject.optString("doctor_degree"));
                    doctor.setAddress(jsonObject.optString("address"));
                    doctor.setCity(jsonObject.optString("city"));
                    doctor.setDoctorFees(jsonObject.optString("doctor_fees"));
                    doctor.setClinicName(jsonObject.optString("clinic_name"));
                    doctor.setTotalTokenCount(jsonObject.optString("total_token_count"));
                    doctor.setName(jsonObject.optString("name"));
                    doctor.setFavorite(jsonObject.optString("is_favorite").equalsIgnoreCase("y"));
                    doctor.setAnotherNumber(jsonObject.optString("another_number"));
                    doctor.setDoctorTiming(jsonObject.optString("doctor_timing"));
                    doctor.setFreeVisit(jsonObject.optString("free_visit").equalsIgnoreCase("y"));

                    doctors.add(doctor);
                }

                // The adapter wraps the same list instance, so later pages only need a notify. The
                // adapter and its listeners are created on the first success only.
                if(doctorAdapter != null) {
                    doctorAdapter.notifyDataSetChanged();
                } else {
                    doctorAdapter = new DoctorListAdapter(getApplicationContext(), doctors);
                    doctorListView.setAdapter(doctorAdapter);
                    doctorListView.setOnItemClickListener(doctorClickListener);
                    doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (!lastPage) {
                                int currentLastItem = doctorListView.getLastVisiblePosition();
                                if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && currentLastItem >= doctorListView.getCount() - 1) {
                                    if (networkChecker.isConnected()) {
                                        loadDoctors();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });
                }
            }
        });

        HashMap<String,String> params = new HashMap<>();
        // Every call sends the session's user id and the page number as strings.
        params.put("user_id",session.getString("userid")+"");
        params.put("page",pageNumber+"");

        // Favourites send favorite_doctor=y and type lists send doctor_type. The default mode
        // sends neither, relying on the coordinates instead.
        if(listMode == 2) {
            params.put("favorite_doctor","y");
        } else if (listMode == 1) {
            params.put("doctor_type",doctorType);
        }

        if(latitude!=0 && longitude!=0) {
            params.put("latitude",String.valueOf(latitude));
            params.put("longitude",String.valueOf(longitude));
        }

        // When offline, nothing is sent and pageNumber stays as it was.
        if (networkChecker.isConnected()) {
            request.send(requestQueue,params);
        } else {
            showNetworkError();
        }
    }

    /**
     * Count and rows come from the list given to the constructor. Changes that the activity makes
     * to that same list show up after notifyDataSetChanged. filteredDoctors holds a separate copy
     * that only the constructor and setDoctors fill.
     */
    public class DoctorListAdapter extends ArrayAdapter {
        ArrayList<Doctor> doctors,filteredDoctors;

        public DoctorListAdapter(Context context, ArrayList<Doctor> doctors) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, doctors);
            this.doctors = doctors;
            this.filteredDoctors = new ArrayList<>();
            this.filteredDoctors.addAll(doctors);
        }

        public Doctor getDoctor(int position) {
            return doctors.get(position);
        }

        /**
         * Refills the copy and notifies. Because searchDoctors passes the very list this adapter
         * already wraps, the new rows appear through getCount and getDoctor.
         */
        public void setDoctors(ArrayList<Doctor> doctors) {
            this.filteredDoctors.clear();
            this.filteredDoctors.addAll(doctors);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return doctors.size(); }

        @Override
        public Object getItem(int position) {
            return getDoctor(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when there is no recycled view, and caches the view lookups in a
         * holder stored as the view's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DoctorViewHolder holder;
            if(convertView == null) {
                holder = new DoctorViewHolder();
                convertView = layoutInflater.inflate(R.layout.raw_doctorlist,parent,false);
                holder.nameText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvDrName);
                holder.degreeText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvdegree);
                holder.typeText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvdrType);
                holder.statusText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvDrstatus);
                holder.cityText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvDrCity);
                holder.timeText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvTime);
                holder.favIcon = (ImageView)convertView.findViewById(R.id.raw_doctorlist_ivFav);
                holder.feesText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvFees);
                holder.freeText = (CustomTextView)convertView.findViewById(R.id.raw_doctorlist_tvFree);
                convertView.setTag(holder);
            } else {
                holder = (DoctorViewHolder)convertView.getTag();
            }

            Doctor doctor = getDoctor(position);
            holder.nameText.setText(doctor.getName());
            // The degree and fee values are wrapped in the doctordegree and inr format strings.
            holder.degreeText.setText(getResources().getString(R.string.doctordegree,doctor.getDoctorDegree()));
            holder.typeText.setText(doctor.getDoctorType());
            holder.statusText.setText(doctor.getStatus());
            holder.cityText.setText(doctor.getCity());
            holder.timeText.setText(doctor.getDoctorTiming());
            holder.freeText.setVisibility(doctor.isFreeVisit()?View.VISIBLE:View.GONE);
            holder.feesText.setText(getString(R.string.inr,doctor.getDoctorFees()));
            if(doctor.isFavorite()) {
                holder.favIcon.setImageResource(R.drawable.icn_filledstar);
            } else {
                holder.favIcon.setImageResource(R.drawable.icn_emptystar);
            }

            // The position is stored on the icon so the shared click code reads the row the
            // recycled view currently shows.
            holder.favIcon.setTag(position);
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer positionTag = (Integer) v.getTag();
                    // The confirm text depends on the current flag, read from this adapter's own
                    // list.
                    String message = doctors.get(positionTag).isFavorite()?getString(R.string.areyousureunfavorite):getString(R.string.areyousurefavorite);
                    showConfirmDialog(getString(R.string.Favorite),message,getString(R.string.yes),getString(R.string.no), new ConfirmCallback() {
                        @Override
                        public void onConfirm() { toggleFavorite(positionTag); }
                        @Override
                        public void onCancel() {}
                    });
                }
            });

            return convertView;
        }
    }

    public class DoctorViewHolder {
        CustomTextView nameText,degreeText,typeText,statusText,cityText,timeText,feesText,freeText;
        ImageView favIcon;
    }

    /**
     * Sends the desired new state: "n" when the doctor is already a favourite and "y" otherwise.
     * The local flag flips only once the server succeeds. For example, a favourite sends "n" and
     * then becomes false on success.
     */
    public void toggleFavorite(final int position) {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.favoriteDoctorUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String errorMessage) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), errorMessage ,getResources().getString(R.string.Ok),false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                // Both branches below simply negate the flag of the doctor at this position.
                if(searching) {
                    if(searchResults.get(position).isFavorite()) {
                        searchResults.get(position).setFavorite(!searchResults.get(position).isFavorite());
                    } else {
                        searchResults.get(position).setFavorite(searchResults.get(position).isFavorite() ? false : true);
                    }
                    searchAdapter.notifyDataSetChanged();
                } else {
                    if(doctors.get(position).isFavorite()) {
                        doctors.get(position).setFavorite(doctors.get(position).isFavorite() ? false : true);
                        // In the favourites list, a doctor who is no longer a favourite is
                        // removed. For example, with 3 rows, removing position 1 leaves 2.
                        if(listMode == 2) {
                            doctors.remove(position);
                        }
                    } else {
                        doctors.get(position).setFavorite(doctors.get(position).isFavorite() ? false : true);
                    }
                    doctorAdapter.notifyDataSetChanged();
                }
            }
        });

        HashMap<String,String> params = new HashMap<>();
        params.put("user_id",session.getString("userid")+"");
        if(searching) {
            params.put("doctor_id",searchResults.get(position).getUserId()+"");
            params.put("is_favorite",searchResults.get(position).isFavorite()?"n":"y");
        } else {
            params.put("doctor_id",doctors.get(position).getUserId()+"");
            params.put("is_favorite",doctors.get(position).isFavorite()?"n":"y");
        }

        if (networkChecker.isConnected()) {
            request.send(requestQueue,params);
        } else {
            showNetworkError();
        }
    }

    /**
     * The word `s` is captured by the scroll listeners, so each further page is requested for the
     * same word.
     */
    public void searchDoctors(final String s) {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.searchUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                // Blocks the search scroll listener from firing a second page request while this
                // one is pending.
                loading = true;
                showProgress();
            }

            @Override
            public void onError(String errorMessage) {
                loading = false;
                hideProgress();
                searchAdapter = new DoctorListAdapter(getApplicationContext(), searchResults);
                doctorListView.setAdapter(searchAdapter);
                doctorListView.setOnItemClickListener(searchClickListener);
                doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (!loading && !searchLastPage) {
                            int currentLastItem = doctorListView.getLastVisiblePosition();
                            if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && currentLastItem >= doctorListView.getCount() - 1) {
                                if (networkChecker.isConnected()) {
                                    searchDoctors(s);
                                }
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                loading = false;
                hideProgress();

                // A first page replaces earlier results; later pages append.
                if(searchPage == 0) {
                    searchResults.clear();
                }
                // From here on, favourite toggles act on searchResults.
                searching = true;
                searchPage++;
                searchLastPage = response.optString("is_last").equalsIgnoreCase("y");

                Doctor doctor = new Doctor();
                JSONArray jsonDoctorList = response.optJSONArray("Doctor");
                for(int i = 0; i < jsonDoctorList.length(); ++i) {
                    JSONObject jsonObject = jsonDoctorList.optJSONObject(i);
                    doctor = new Doctor();

                    doctor.setUserId(jsonObject.optString("user_id"));
                    doctor.setMobile(jsonObject.optString("mobile"));
                    doctor.setDoctorType(jsonObject.optString("doctor_type"));
                    doctor.setDoctorDegree(jsonObject.optString("doctor_degree"));
                    doctor.setAddress(jsonObject.optString("address"));
                    doctor.setDoctorFees(jsonObject.optString("doctor_fees"));
                    doctor.setCity(jsonObject.optString("city"));
                    doctor.setClinicName(jsonObject.optString("clinic_name"));
                    doctor.setTotalTokenCount(jsonObject.optString("total_token_count"));
                    doctor.setName(jsonObject.optString("name"));
                    doctor.setFavorite(jsonObject.optString("is_favorite").equalsIgnoreCase("y"));
                    doctor.setAnotherNumber(jsonObject.optString("another_number"));
                    doctor.setDoctorTiming(jsonObject.optString("doctor_timing"));
                    doctor.setFreeVisit(jsonObject.optString("free_visit").equalsIgnoreCase("y"));

                    searchResults.add(doctor);
                }

                // Set only by an earlier page of the current word, because the watcher drops the
                // adapter on every keystroke.
                if(searchAdapter != null) {
                    searchAdapter.setDoctors(DoctorLIstActivity.this.searchResults);
                } else {
                    searchAdapter = new DoctorListAdapter(getApplicationContext(), searchResults);
                    doctorListView.setAdapter(searchAdapter);
                    doctorListView.setOnItemClickListener(searchClickListener);
                    doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // No page while one is pending, nor after the last page of this word.
                            if (!loading && !searchLastPage) {
                                int currentLastItem = doctorListView.getLastVisiblePosition();
                                if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && currentLastItem >= doctorListView.getCount() - 1) {
                                    if (networkChecker.isConnected()) {
                                        searchDoctors(s);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });
                }
            }
        });

        HashMap<String,String> params = new HashMap<>();
        params.put("user_id",session.getString("userid")+"");
        params.put("page",searchPage+"");
        // The raw search text is sent as "word", along with the search page number and, when
        // known, the coordinates.
        params.put("word",s+"");
        if(latitude!=0 && longitude!=0) {
            params.put("latitude",String.valueOf(latitude));
            params.put("longitude",String.valueOf(longitude));
        }

        // When offline, no request is sent and no error is shown; the next keystroke or scroll
        // tries again.
        if (networkChecker.isConnected()) {
            request.send(requestQueue,params);
        }
    }

    /**
     * Once permission is granted, takes a location fix, stores its coordinates and loads the
     * current main-list page. A denial shows a snackbar whose action runs this whole sequence
     * again.
     */
    private void requestPermissionsAndLocate() {
        requestLocationPermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                findLocation(new LocationCallback() {
                    @Override
                    public void onLocationUnavailable() {}

                    @Override
                    public void onLocationFound(Location location) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        loadDoctors();
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                Snackbar.make(searchEditText, "Permission Dennied!", Snackbar.LENGTH_LONG)
                        .setAction("Try Again?", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestPermissionsAndLocate();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }
}
