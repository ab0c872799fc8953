/*
 * Lets a signed-in user change their password. A submit click runs validateInput, which trims the
 * three fields, stores them in the activity's text fields and checks them in order. Only when it
 * returns true does submitChange post the old and new passwords with the user id from the session.
 * Each failed check shows a single message and stops, so the user sees only the first problem. The
 * server's message, or the error text, is then shown in a dialog.
 */
package com.dr102.ui;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.widgets.CustomEditText;
import com.dr102.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePassowrdActivity extends BaseActivity {
    CustomEditText oldPasswordField, newPasswordField, confirmPasswordField;
    CustomTextView submitButton;
    String oldPasswordText = "";
    String confirmPasswordText = "";
    String newPasswordText = "";
    /**
     * Dispatches by view id. The submit case sends a request only after validateInput passes, so
     * submitChange uses the trimmed values that validation just stored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.changepassowrd_activity_tvSubmit:
                    if (validateInput()) {
                        submitChange();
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
        setContentView(R.layout.activity_changepassword);
        initViews();
    }

    public void initViews() {
        headerTitle.setText(getString(R.string.changepassowrd));
        oldPasswordField = (CustomEditText) findViewById(R.id.changepassword_activity_etOldPassowrd);
        newPasswordField = (CustomEditText) findViewById(R.id.changepassowrd_activity_etnewpassword);
        confirmPasswordField = (CustomEditText) findViewById(R.id.changepassowrd_activity_etconfirempassword);
        submitButton = (CustomTextView) findViewById(R.id.changepassowrd_activity_tvSubmit);
        // Only the submit button is registered with the listener here.
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Checks run top to bottom and the first failure wins. For example, new "abc" with confirm
     * "abc" fails the length check (3 < 4) before the match check is reached. Trimming comes
     * first, so a field of only spaces counts as empty. Connectivity is checked last, after every
     * input check has passed.
     */
    public boolean validateInput() {
        boolean status = false;
        oldPasswordText = oldPasswordField.getText().toString().trim();
        newPasswordText = newPasswordField.getText().toString().trim();
        confirmPasswordText = confirmPasswordField.getText().toString().trim();
        if (oldPasswordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
        } else if (newPasswordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
        } else if (newPasswordText.length() < 4) {
            showMessage(getString(R.string.v_Passwordleanth));
        } else if (confirmPasswordText.length() == 0) {
            showMessage(getString(R.string.v_Password));
        } else if (!newPasswordText.equals(confirmPasswordText)) {
            showMessage(getString(R.string.v_Passwordnotmatched));
        } else if (!networkChecker.isConnected()) {
            showNetworkError();
        } else {
            status = true;
        }
        return status;
    }

    public void submitChange() {
        // The callback's onStart shows the loading dialog, and onError and onSuccess each dismiss
        // it before showing their own dialog.
        ApiRequest mRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.changePasswordUrl);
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
                String responseMessage = serverResponse.optString("message");
                // Passes true where onError passes false, so success and failure reach showDialog
                // with different final flags.
                showDialog(getString(R.string.app_name), responseMessage, getString(R.string.Ok), true);
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        // The confirmation value is not sent, because validateInput has already required it to
        // equal the new password. Only the user id and the old and new passwords go to the server.
        params.put("user_id", session.getString("userid") + "");
        params.put("old_password", oldPasswordText);
        params.put("password", newPasswordText);
        // Connectivity is checked again at send time, apart from the check inside validateInput.
        if (networkChecker.isConnected()) {
            mRequest.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }
}
