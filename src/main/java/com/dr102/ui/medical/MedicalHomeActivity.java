/*
 * Serves as the home screen for this role, with links to the token list and the password change
 * screen plus a logout. Each time it is created it tries to register the device id with the
 * server. registerDevice sends the request only while the session says the id has not yet been
 * sent, and a success sets that flag so later launches skip the call.
 */
package com.dr102.ui.medical;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

import java.util.HashMap;

import org.json.JSONObject;

public class MedicalHomeActivity extends BaseActivity {
    CustomTextView tokenListView, changePasswordView, logoutView;

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_home);
        initViews();
        registerDevice();
    }

    public void initViews() {
        headerTitle.setText(getString(R.string.home));
        // INVISIBLE rather than GONE, so the back arrow's space in the header is kept.
        headerBack.setVisibility(View.INVISIBLE);
        tokenListView = (CustomTextView) findViewById(R.id.activity_medicalHome_tvTockenlist);
        changePasswordView = (CustomTextView) findViewById(R.id.activity_medicalHome_tvChangePassword);
        logoutView = (CustomTextView) findViewById(R.id.activity_medicalHome_tvLogout);

        tokenListView.setOnClickListener(clickListener);
        changePasswordView.setOnClickListener(clickListener);
        logoutView.setOnClickListener(clickListener);

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.activity_medicalHome_tvTockenlist:
                    startActivity(new Intent(MedicalHomeActivity.this,
                            TokenListActivity.class));
                    break;
                case R.id.activity_medicalHome_tvChangePassword:
                    startActivity(new Intent(MedicalHomeActivity.this,
                            ChangePassowrdActivity.class));
                    break;
                case R.id.activity_medicalHome_tvLogout:
                    // Logout waits for confirmation, and cancelling leaves the session untouched.
                    showConfirmDialog(getString(R.string.Logout), getString(R.string.LogoutText), getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // The session is reset before the login screen opens. finish then
                            // removes this screen so that back does not return to it.
                            session.restoreSession();
                            startActivity(new Intent(MedicalHomeActivity.this,
                                    LoginActivity.class));
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });


                    break;
            }
        }
    };

    /**
     * Reports the session's device id, together with the user id, to
     * ApiEndpoints.updateProfileUrl.
     */
    public void registerDevice() {
        ApiRequest request = new ApiRequest(Request.Method.POST,
                ApiEndpoints.updateProfileUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {

            }

            // Failures are ignored. The sent flag stays false, so the next creation of this screen
            // tries again.
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                session.setDeviceIdSent(true);

            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", session.getString("userid")+"");
        params.put("device_id", session.getDeviceId());

        // Both conditions must hold. If the device is offline or the id was already sent, no
        // request is made and no callback fires.
        if (networkChecker.isConnected()&&!session.isDeviceIdSent()) {
            request.send(requestQueue, params);
        }
    }

}
