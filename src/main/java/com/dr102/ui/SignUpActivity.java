/*
 * Registers a new account from a mobile number and password. A sign-up click runs validateInput,
 * which trims and stores the fields and stops at the first failure; signUp then posts the mobile
 * number, password and device id. On success, the returned "User" object is parsed with Gson. Only
 * a Patient gets session values saved and is navigated onward; any other type stays on this
 * screen. A back press goes to a freshly started LoginActivity.
 */
package com.dr102.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.UserModel;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.patient.PatientHomeActivity;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity{

    CustomEditText mobileField, passwordField, confirmPasswordField;
    CustomTextView signUpButton;
    String confirmPasswordText, passwordText = "";
    String mobileText = "";

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    /**
     * Starts LoginActivity and finishes this screen, because LoginActivity finished itself when it
     * opened sign-up, leaving no login screen in the stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
    }

    public void initViews() {

        headerTitle.setText(getString(R.string.Register));
        mobileField = (CustomEditText) findViewById(R.id.signup_activity_etmobileNumber);
        passwordField = (CustomEditText) findViewById(R.id.signup_activity_etpassword);
        confirmPasswordField = (CustomEditText) findViewById(R.id.signup_activity_etconfirempassword);
        signUpButton = (CustomTextView) findViewById(R.id.signup_activity_tvSignup);
        signUpButton.setOnClickListener(clickListener);
    }

    /**
     * Checks run in order and the first failure wins. For example, mobile "9876543210", password
     * "abcd" and confirm "abce" pass the length check (4 is not < 4) but fail the match check.
     * Connectivity is checked only after all input passes.
     */
    public boolean validateInput() {
        boolean status = false;
        mobileText = mobileField.getText().toString().trim();
        passwordText = passwordField.getText().toString().trim();
        confirmPasswordText = confirmPasswordField.getText().toString().trim();

        if (mobileText.length() == 0) {
            showMessage(getString(R.string.v_mbl_number));
        } else if (mobileText.length() < 10) {
            showMessage(getString(R.string.v_mbl_number_valid));
        }else if (passwordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
        }else if(passwordText.length() < 4){
            showMessage(getString(R.string.v_Passwordleanth));
        } else if (confirmPasswordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
        } else if (!passwordText.equals(confirmPasswordText)) {
            showMessage(getString(R.string.v_Passwordnotmatched));
        }  else if (!networkChecker.isConnected()) {
            showNetworkError();
        } else {
            status = true;
        }
        return status;
    }

    public void signUp() {
        ApiRequest requestData = new ApiRequest(Request.Method.POST, ApiEndpoints.signupUrl);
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
                JSONObject user = serverResponse.optJSONObject("User");
                // The parsed model drives the type check and the OTP extra, while the session
                // values below are read from the raw JSON.
                UserModel userModel = new Gson().fromJson(user.toString(), UserModel.class);

                if(userModel != null && userModel.getUserType().equalsIgnoreCase("Patient")) {

                    session.saveString("userid", user.optString("user_id"));
                    session.saveString("mobilenumber", user.optString("mobile"));
                    session.saveString("usertype", user.optString("user_type"));

                    if(user.optString("mobile_verified").equalsIgnoreCase("y")){
                        Intent intent = new Intent(SignUpActivity.this, PatientHomeActivity.class);
                        intent.putExtra("isFromLoginExtra", true);
                        startActivity(intent);
                        finish();
                    }else{
                        // restoreSession runs after the three saves above. This activity is kept,
                        // so back from OTP returns here, as on the login screen's unverified path.
                        session.restoreSession();
                        Intent intent = new Intent(SignUpActivity.this, OTPActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", userModel);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        // The confirmation field is not sent. Unlike the login request, this request records no
        // device-id-sent flag.
        params.put("mobile",mobileText);
        params.put("password",passwordText);
        params.put("device_id", session.getDeviceId());
        params.put("device_type", "a");
        if (networkChecker.isConnected()) {
            requestData.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }


    /**
     * Although it is declared after the methods, this field is set when the activity is
     * constructed, so it exists before onCreate's initViews attaches it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.signup_activity_tvSignup:
                    if (validateInput()) {
                        signUp();
                    }
                    break;
                case R.id.header_ivBack:
                    onBackPressed();
                    break;
            }
        }
    };
}
