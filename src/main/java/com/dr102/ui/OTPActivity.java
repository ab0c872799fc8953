/*
 * Verifies a mobile number with a one-time code for the user that the login and sign-up screens
 * pass in the intent. onCreate reads that user and schedules enableResendRunnable after
 * RESEND_DELAY_MS to reveal the resend button. A successful resend hides the button and schedules
 * it again, and onDestroy removes any pending post. Submitting runs validateInput and then
 * verifyOtp, which on success saves the user's id, mobile and type to the session and opens the
 * patient home screen for a Patient.
 */
package com.dr102.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.UserModel;
import com.dr102.common.ViewUtils;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.patient.PatientHomeActivity;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class OTPActivity extends BaseActivity {
    CustomEditText otpField;
    CustomTextView submitButton, resendButton;
    Handler resendHandler;
    Runnable enableResendRunnable;
    UserModel user;
    /**
     * In milliseconds, and used both for the first wait and for the wait after each successful
     * resend.
     */
    private final int RESEND_DELAY_MS = 30000; //30 seconds
    String otpText = "";

    /**
     * Leaves user unchanged when there are no extras or no "user" key.
     */
    private void readUserFromIntent(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("user")){
                user = (UserModel) extras.getSerializable("user");
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disables the tapped view temporarily before dispatching, as the login screen does.
            ViewUtils.disableTemporarily(view);
            switch (view.getId()) {
                case R.id.otp_activity_tvResendOtp:
                    resendOtp();
                    break;
                case R.id.otp_activity_tvSubmit:
                    if (validateInput()) {
                        verifyOtp();
                    }
                    break;
                case R.id.header_ivBack:
                    onBackPressed();
                    break;
            }
        }
    };

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        initViews();
        readUserFromIntent();

        // One Handler and one Runnable serve every post, so removeCallbacks in onDestroy can match
        // the pending one.
        if(resendHandler == null) resendHandler = new Handler();
        if(enableResendRunnable == null) enableResendRunnable = new Runnable() {
            @Override
            public void run() {
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setEnabled(true);
            }
        };

        // The runnable touches resendButton, so initViews must run before this post, as it does
        // above.
        resendHandler.postDelayed(enableResendRunnable, RESEND_DELAY_MS);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending reveal so it does not run against a destroyed activity's views. Any
        // exception is printed and swallowed so destruction still completes.
        try{
            resendHandler.removeCallbacks(enableResendRunnable);
        }catch (Exception e){e.printStackTrace();}
    }

    public void initViews() {

        headerTitle.setText(getString(R.string.otp_verify));
        otpField = (CustomEditText) findViewById(R.id.otp_activity_etOOTP);
        submitButton = (CustomTextView) findViewById(R.id.otp_activity_tvSubmit);
        submitButton.setOnClickListener(clickListener);
        resendButton = (CustomTextView) findViewById(R.id.otp_activity_tvResendOtp);
        resendButton.setOnClickListener(clickListener);
    }

    /**
     * The only input rule is that the trimmed code is not empty; its length and content are left
     * to the server.
     */
    public boolean validateInput() {
        boolean status = false;
        otpText = otpField.getText().toString().trim();
        if (otpText.length() == 0) {
            showMessage(getString(R.string.v_otp));
        } else if (!networkChecker.isConnected()) {
            showNetworkError();
        } else {
            status = true;
        }
        return status;
    }

    public void verifyOtp() {
        ApiRequest requestData = new ApiRequest(Request.Method.POST, ApiEndpoints.verifyMobileUrl);
        requestData.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String message) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), message,
                        getResources().getString(R.string.Ok), false);
            }

            @Override
            public void onSuccess(JSONObject serverResponse) {
                dismissLoadingDialog();

                // The session is filled from the user passed in the intent, not from the
                // verification response.
                session.saveString("userid", String.valueOf(user.getUserId()));
                session.saveString("mobilenumber", user.getMobile());
                session.saveString("usertype", user.getUserType());

                if(user != null && user.getUserType().equalsIgnoreCase("Patient")){
                    Intent intent = new Intent(OTPActivity.this, PatientHomeActivity.class);
                    // With CLEAR_TOP, an existing PatientHomeActivity in the task has the
                    // activities above it removed. Any other user type gets no navigation and
                    // stays on this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("isFromLoginExtra", true);
                    startActivity(intent);
                    finish();
                }
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", user.getUserId()+"");
        // The device id goes with both verify and resend requests.
        params.put("device_id", session.getDeviceId());
        params.put("otp", otpText);
        if (networkChecker.isConnected()) {
            requestData.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }

    public void resendOtp() {
        ApiRequest requestData = new ApiRequest(Request.Method.POST, ApiEndpoints.requestNewOtpUrl);
        requestData.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String message) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), message,
                        getResources().getString(R.string.Ok), false);
            }

            @Override
            public void onSuccess(JSONObject serverResponse) {
                dismissLoadingDialog();
                Toast.makeText(getApplicationContext(), R.string.otp_sent, Toast.LENGTH_SHORT).show();
                // Hiding the button and posting again restarts the 30-second wait after each
                // successful resend. A failed resend leaves the button as it was.
                resendButton.setVisibility(View.GONE);
                resendButton.setEnabled(false);
                resendHandler.postDelayed(enableResendRunnable, RESEND_DELAY_MS);
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", user.getUserId()+"");
        params.put("device_id", session.getDeviceId());
        // The same device-id-sent bookkeeping as the login request.
        if (TextUtils.isEmpty(session.getDeviceId())) {
            session.setDeviceIdSent(false);
        } else {
            session.setDeviceIdSent(true);
        }
        if (networkChecker.isConnected()) {
            requestData.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }
}
