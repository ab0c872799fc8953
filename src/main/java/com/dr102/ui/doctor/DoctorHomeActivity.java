/*
 * Shows the doctor's home menu as a list whose row texts come from one of two string arrays,
 * chosen by the session's "doctor_open" flag. Tapping a row either opens another screen by its
 * position, toggles the open flag through a POST request, or logs out after confirmation. On a
 * successful toggle, the new flag is written to the session, the shared items list is rebuilt and
 * the adapter is notified. The adapter reads that same list and flag to draw and colour its rows.
 * On creation the screen also sends the device id, and marks it as sent only on success.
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
import com.dr102.callback.ConfirmCallback;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.ui.ChangePassowrdActivity;
import com.dr102.ui.LoginActivity;
import com.dr102.ui.patient.TokenListActivity;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DoctorHomeActivity extends BaseActivity {
    ListView homeList;
    HomeAdapter adapter;

    /**
     * HomeAdapter is built over this exact list, so refreshItems must clear and refill this
     * instance rather than assign a new list, or the adapter would keep showing the old rows.
     */
    ArrayList<String> items = new ArrayList<>();
    String[] openItems, closeItems;

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_home);

        initViews();


        // Both arrays must be loaded before refreshItems reads them, and refreshItems runs before
        // the adapter is attached so the first draw already has rows.
        openItems = getResources().getStringArray(R.array.DoctorHomeOpen);
        closeItems = getResources().getStringArray(R.array.DoctorHomeClose);

        refreshItems();
        adapter = new HomeAdapter(getApplicationContext());
        homeList.setAdapter(adapter);
        homeList.setOnItemClickListener(itemClickListener);
        sendDeviceInfo();
    }

    public void refreshItems() {
        items.clear();
        // Any flag value other than "y" (in any case) selects the closed texts, and the row count
        // follows the chosen array's length.
        if (session.getString("doctor_open").equalsIgnoreCase("y"))
            for (int i = 0; i < openItems.length; i++)
                items.add(openItems[i]);
        else
            for (int i = 0; i < closeItems.length; i++)
                items.add(closeItems[i]);
    }

    public void initViews() {
        headerTitle.setText(getString(R.string.home));
        headerBack.setVisibility(View.INVISIBLE);

        homeList = (ListView) findViewById(R.id.lvPatientHome);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Actions are picked by row index, not by text, so both string arrays must list their
            // actions in the same order, with the open/close toggle at index 1.
            switch (position) {

                case 0:
                    startActivity(new Intent(DoctorHomeActivity.this, TokenListActivity.class));
                    break;
                case 1:
                    // Requests the opposite of the current state. The session flag itself changes
                    // only in the request's success callback.
                    if (session.getString("doctor_open").equalsIgnoreCase("y"))
                        updateDoctorOpen(false);
                    else
                        updateDoctorOpen(true);
                    break;
                case 2:
                    Intent historyIntent = new Intent(DoctorHomeActivity.this, DoctorHistoryActivity.class);
                    startActivity(historyIntent);

                    break;
                case 3:
                    startActivity(new Intent(DoctorHomeActivity.this, DoctorCount.class));
                    break;


                case 4:
                    startActivity(new Intent(DoctorHomeActivity.this, DoctorProfile.class));
                    break;

                case 5:
                    startActivity(new Intent(DoctorHomeActivity.this, ChangePassowrdActivity.class));
                    break;

                case 6:
                    showConfirmDialog(
                            getString(R.string.Logout),
                            getString(R.string.LogoutText),
                            getString(R.string.yes),
                            getString(R.string.no),
                            new ConfirmCallback() {

                                @Override
                                public void onConfirm() {
                                    // The session is reset before the login screen starts, and
                                    // finish closes this home screen.
                                    session.restoreSession();
                                    startActivity(new Intent(DoctorHomeActivity.this,
                                            LoginActivity.class));
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                    break;

            }
        }
    };

    public class HomeAdapter extends ArrayAdapter {


        public HomeAdapter(Context context) {
            // A layout id of 0 is passed because getView inflates its own row layout and every
            // accessor reads items directly.
            super(context, 0, items);

        }

        public String getItemText(int pos) {
            return items.get(pos);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        /**
         * Every row reports id 0, because the click listener relies on position alone.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CustomTextView item;
            // The text view is stored as the row's tag so that recycled rows skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.raw_home, parent,
                        false);
                item = (CustomTextView) convertView
                        .findViewById(R.id.raw_home_tvItem);
                convertView.setTag(item);
            } else
                item = (CustomTextView) convertView.getTag();



            // Only the open/close toggle row is recoloured. Red means the doctor is currently
            // open, and green means closed; other rows keep the layout's black, even in a
            // recycled view.
            if (position == 1) {
                if (session.getString("doctor_open").equalsIgnoreCase("y")) {
                    item.setTextColor(getResources().getColor(R.color.red)); // change color according to status. Red if open and Green if close
                } else {
                    item.setTextColor(getResources().getColor(R.color.main_default_green));
                }
            } else {
                item.setTextColor(getResources().getColor(R.color.black));
            }
            item.setText(getItemText(position));

            return convertView;
        }
    }


    /**
     * isOpen is the requested new state. It is sent as "y" or "n" and stored in the same form only
     * on success, so a failed request leaves the rows and colours unchanged.
     */
    public void updateDoctorOpen(final boolean isOpen) {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.changeOpenCloseStatusUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String message) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), message, getResources().getString(R.string.Ok), false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                
                // The flag must be saved before refreshItems reads it. notifyDataSetChanged then
                // redraws the new texts and the toggle colour.
                session.saveString("doctor_open", isOpen? "y":"n");
                refreshItems();
                adapter.notifyDataSetChanged();
            }
        });

        HashMap<String, String> params = new HashMap<>();

        params.put("user_id", session.getString("userid"));
        params.put("is_open", isOpen? "y":"n");

        // When offline, nothing is sent and the stored flag stays as it was.
        if (networkChecker.isConnected()) {
            request.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }

    /**
     * Posts the user id and device id to the profile endpoint until one send succeeds. The sent
     * flag is set only in onSuccess and errors are ignored, so a failed or offline attempt is
     * retried on the next onCreate.
     */
    public void sendDeviceInfo() {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.updateProfileUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(JSONObject response) {
                session.setDeviceIdSent(true);
            }
        });

        HashMap<String, String> params = new HashMap<>();

        // Concatenating with "" turns a null userid into the text "null" instead of putting a null
        // value into the map.
        params.put("user_id", "" + session.getString("userid"));
        params.put("device_id", session.getDeviceId());
        if (networkChecker.isConnected() && !session.isDeviceIdSent())
            request.send(requestQueue, params);
    }
}
