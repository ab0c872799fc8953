/*
 * Signs a user in by mobile number and password, and also offers a forgotten-password prompt and a
 * link to sign-up. A login click runs validateInput, which trims and stores both fields. login
 * then posts them with the device id and, on success, writes the user's fields into the session
 * and picks a destination from user_type. Patients whose mobile is not verified go to OTPActivity
 * with the parsed user, after session.restoreSession, instead of to their home screen. Doctors
 * also have their profile fields stored, and every other type opens MedicalHomeActivity.
 */
package com.dr102.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.model.UserModel;
import com.dr102.common.ViewUtils;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.network.VolleyManager;
import com.dr102.ui.doctor.DoctorHomeActivity;
import com.dr102.ui.medical.MedicalHomeActivity;
import com.dr102.ui.patient.PatientHomeActivity;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity{

    CustomEditText mobileField, passwordField;
    CustomTextView loginButton, signUpButton, forgotPasswordButton;
    String passwordText = "";
    String mobileText = "";

    /**
     * Every click first passes the tapped view to ViewUtils.disableTemporarily, then dispatches by
     * id. Opening sign-up finishes this activity, so back from sign-up cannot return here through
     * the stack; SignUpActivity's onBackPressed starts a new LoginActivity instead.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewUtils.disableTemporarily(view);
            switch (view.getId()) {
                case R.id.login_activity_tvLogin:
                    if (validateInput()) {
                        login();
                    }
                    break;
                case R.id.login_activity_tvForgotPassword:
                    showForgotPasswordDialog();
                    break;
                case R.id.login_activity_tvSignUp:
                    startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
                    finish();
                    break;
            }
        }
    };

    /**
     * Builds a prompt for a mobile number that setCancelable(false) keeps from closing on outside
     * touches or back. The OK handler applies the login screen's rules to the trimmed input: empty
     * shows one message, fewer than 10 characters shows another, and only 10 or more characters
     * sends the request.
     */
    private void showForgotPasswordDialog(){

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View promptsView = inflater.inflate(R.layout.layout_forgotpasswod_prompt, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);

        // Declared final so the OK listener can read the typed number when the button is pressed.
        final EditText mobileInput = (EditText) promptsView.findViewById(R.id.prompt_forgotpassword_etmobileNumber);

         builder.setCancelable(false).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(mobileInput.getText().toString().trim().length() == 0){
                    showMessage(getString(R.string.v_mbl_number));
                }else if(mobileInput.getText().toString().trim().length()<10){
                    showMessage(getString(R.string.v_mbl_number_valid));
                }else{
                    requestForgotPassword(mobileInput.getText().toString().trim());
                    dialog.dismiss();
                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Posts only the mobile number. The success Snackbar is anchored to signUpButton, so initViews
     * must have assigned that view before a reply arrives.
     */
    public void requestForgotPassword(String mobile){
        ApiRequest mRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.forgotPasswordUrl);
        mRequest.setCallback(new ApiCallback() {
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
                // The server's own message is what the user sees on success.
                String message = serverResponse.optString("message");
                // optString returns an empty string rather than null for a missing key, so an
                // empty message takes the error dialog.
                if(!TextUtils.isEmpty(message)){
                    Snackbar.make(signUpButton, message, Snackbar.LENGTH_LONG).show();
                }else{
                    showDialog(getResources().getString(R.string.app_name), VolleyManager.defaultErrorMessage,
                            getResources().getString(R.string.Ok), false);
                }

            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        if (networkChecker.isConnected()) {
            mRequest.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    public void initViews() {
        mobileField = (CustomEditText) findViewById(R.id.login_activity_etmobileNumber);
        passwordField = (CustomEditText) findViewById(R.id.login_activity_etpassword);

        loginButton = (CustomTextView) findViewById(R.id.login_activity_tvLogin);
        signUpButton = (CustomTextView) findViewById(R.id.login_activity_tvSignUp);
        forgotPasswordButton = (CustomTextView) findViewById(R.id.login_activity_tvForgotPassword);

        loginButton.setOnClickListener(clickListener);
        signUpButton.setOnClickListener(clickListener);
        forgotPasswordButton.setOnClickListener(clickListener);
    }

    /**
     * The first failure wins and moves focus to the offending field. For example, "98765" is not
     * empty but 5 < 10, so the number-validity message shows and the password is never checked.
     * Unlike the other screens, no connectivity check happens here; login does it before sending.
     */
    public boolean validateInput() {
        boolean status = false;
        mobileText = mobileField.getText().toString().trim();
        passwordText = passwordField.getText().toString().trim();

        if (mobileText.length() == 0) {
            showMessage(getString(R.string.v_mbl_number));
            mobileField.requestFocus();
        } else if (mobileText.length() < 10) {
            showMessage(getString(R.string.v_mbl_number_valid));
            mobileField.requestFocus();
        } else if (passwordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
            passwordField.requestFocus();
        } else {
            status = true;
        }
        return status;
    }

    public void login() {

        ApiRequest mRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.loginUrl);
        mRequest.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            // A null message becomes VolleyManager.defaultErrorMessage. Any other text that
            // differs from it, compared ignoring case, is replaced by the generic login error
            // string. For example, a server reply of "Invalid password" shows the loginerror text,
            // while the default message is shown as is.
            @Override
            public void onError(String message) {

                dismissLoadingDialog();
                if (message == null) message = VolleyManager.defaultErrorMessage;
                if (!message.equalsIgnoreCase(VolleyManager.defaultErrorMessage)) {
                    message = getString(R.string.loginerror);
                }
                showDialog(getResources().getString(R.string.app_name), message,
                        getResources().getString(R.string.Ok), false);
            }

            @Override
            public void onSuccess(JSONObject serverResponse){
                dismissLoadingDialog();
                // Reads the "User" object. Its id, mobile and type are saved to the session before
                // any branch, so every path below starts with those three keys written.
                JSONObject user = serverResponse.optJSONObject("User");
                session.saveString("userid", user.optString("user_id"));
                session.saveString("mobilenumber", user.optString("mobile"));
                session.saveString("usertype", user.optString("user_type"));

                // Type matching ignores case, so "patient" and "PATIENT" both take this branch.
                if(user.optString("user_type").equalsIgnoreCase("Patient")){
                    if(user.optString("mobile_verified").equalsIgnoreCase("y")){
                        Intent intent = new Intent(LoginActivity.this, PatientHomeActivity.class);
                        intent.putExtra("isFromLoginExtra", true);
                        startActivity(intent);
                        finish();
                    }else{

                        // For an unverified patient, restoreSession runs after the three saves
                        // above and both fields are cleared. The whole user JSON is parsed by Gson
                        // into a UserModel and passed as the serializable "user" extra, the key
                        // OTPActivity.readUserFromIntent reads. This activity is not finished, so
                        // back from OTP returns here.
                        session.restoreSession();
                        passwordField.setText("");
                        mobileField.setText("");
                        UserModel userModel = new Gson().fromJson(user.toString(), UserModel.class);
                        Intent intent = new Intent(LoginActivity.this, OTPActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", userModel);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }else if(user.optString("user_type").equalsIgnoreCase("Doctor")){

                    // Doctor fields are stored under session keys that differ from the JSON names;
                    // for example, doctor_degree becomes "degree", clinic_name becomes "clinic"
                    // and another_number becomes "anotherNumber".
                    session.saveString("name", user.optString("name"));
                    session.saveString("doctor_type", user.optString("doctor_type"));
                    session.saveString("degree", user.optString("doctor_degree"));
                    session.saveString("address", user.optString("address"));
                    session.saveString("anotherNumber", user.optString("another_number"));

                    String fees = "";
                    if(user.optString("doctor_fees") != null){
                        fees = user.optString("doctor_fees");
                    }
                    session.saveString("fees", fees);

                    String timing = "";
                    if(user.optString("doctor_timing") != null){
                        timing = user.optString("doctor_timing");
                    }
                    session.saveString("timing", timing);

                    session.saveString("city", user.optString("city"));
                    session.saveString("clinic", user.optString("clinic_name"));
                    session.saveString("doctor_open", user.optString("doctor_open"));
                    session.saveString("latitude", user.optString("latitude"));
                    session.saveString("longitude", user.optString("longitude"));
                    // Server flags arrive as strings. Each is stored as true only for "y" in
                    // either case; any other value, including a missing key, stores false.
                    session.saveBoolean("doctor_push", user.optString("push_on").equalsIgnoreCase("y"));
                    session.saveBoolean("doctor_latlng_update", user.optString("can_update_latlong").equalsIgnoreCase("y"));
                    Intent intent = new Intent(LoginActivity.this, DoctorHomeActivity.class);
                    intent.putExtra("isFromLoginExtra", true);
                    startActivity(intent);
                    finish();

                }else if(user.optString("user_type").equalsIgnoreCase("Laboratory")){
                    Intent intent = new Intent(LoginActivity.this, MedicalHomeActivity.class);
                    intent.putExtra("isFromLoginExtra", true);
                    startActivity(intent);
                    finish();
                }else if(user.optString("user_type").equalsIgnoreCase("X-ray")){
                    Intent intent = new Intent(LoginActivity.this, MedicalHomeActivity.class);
                    intent.putExtra("isFromLoginExtra", true);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(LoginActivity.this, MedicalHomeActivity.class);
                    intent.putExtra("isFromLoginExtra", true);
                    startActivity(intent);
                    finish();
                }
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobileText);
        params.put("password", passwordText);
        // Sends the constant "a" as device_type along with the stored device id.
        params.put("device_type", "a");
        params.put("device_id", session.getDeviceId());
        // Records whether a device id went with this request; TextUtils.isEmpty treats both null
        // and "" as empty, and either case marks it as not sent.
        if (TextUtils.isEmpty(session.getDeviceId())) {
            session.setDeviceIdSent(false);
        } else {
            session.setDeviceIdSent(true);
        }
        if (networkChecker.isConnected()) {
            mRequest.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }
}
