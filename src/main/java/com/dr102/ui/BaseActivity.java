/*
 * Base screen that other activities extend. onCreate asks the subclass for a layout id and whether
 * to use a custom header, then builds the shared helpers: preferences, network checker, request
 * queue and loading dialog. It also fetches sponsors when the launching intent carries a login
 * extra. Location work has two steps: requestLocationPermission asks for fine and then coarse
 * location and reports through a PermissionCallback, and findLocation polls a tracker through a
 * Handler until a fix comes or the retries run out. The dialog helpers keep at most one alert and
 * one confirm dialog at a time, and a touch override hides the keyboard when a tap ends outside
 * the focused text field.
 */
package com.dr102.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dr102.R;
import com.dr102.adapter.SponsorAdapter;
import com.dr102.callback.ActionCallback;
import com.dr102.callback.ConfirmCallback;
import com.dr102.model.SponsorItem;
import com.dr102.common.LoadingDialog;
import com.dr102.common.LocationTracker;
import com.dr102.common.NetworkChecker;
import com.dr102.common.PreferenceStore;
import com.dr102.common.ViewUtils;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.network.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Request code used both to ask for location permission and to pick out its result in
     * onRequestPermissionsResult; as a final field with a constant initializer it can serve as a
     * case label there.
     */
    private final int permissionRequestCode = 551;
    public ImageView headerBack, headerRight;
    public TextView headerTitle;
    protected ActionBar actionBar;
    /**
     * Replaced in onCreate by a string resource.
     */
    public String errorMessage = "";
    public RequestQueue requestQueue;
    public NetworkChecker networkChecker;
    public PreferenceStore session;
    /**
     * Held so that a request made while one of these is showing is dropped instead of stacking
     * dialogs.
     */
    AlertDialog alertDialog, confirmDialog;
    protected LayoutInflater layoutInflater;
    /**
     * Created in onCreate, so showLoadingDialog usually updates this dialog's message instead of
     * building a new one.
     */
    LoadingDialog loadingDialog;
    /**
     * Stays -1 when the subclass gives no layout, and then onCreate sets no content view.
     */
    private int layoutId;
    protected boolean customHeaderEnabled = false;
    boolean permissionGranted = false;
    LocationTracker locationTracker;
    /**
     * The handler and runnable drive the polling in findLocation; onDestroy clears the handler's
     * queue.
     */
    Handler retryHandler;
    Runnable retryRunnable;
    /**
     * Callback of the latest permission request, kept so onRequestPermissionsResult and the
     * snackbar's retry action can reach it.
     */
    BaseActivity.PermissionCallback permissionCallback;
    /**
     * Number of retries already posted for the current search.
     */
    int locationRetryCount = 0;

    /**
     * Loads sponsors only when the extras hold the isFromLoginExtra key; the key's value is not
     * read, and null extras do nothing.
     */
    private void checkLoginExtra(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("isFromLoginExtra")) {
                loadSponsors();
            }
        }
    }

    /**
     * Reads the tracker's location and creates the tracker with the application context on first
     * use. A null location, or a latitude or longitude of exactly zero, counts as no fix. Example:
     * with GPS on and no fix, the first call shows the loading dialog and posts a retry one second
     * later. The count climbs from 0 to 10 over ten posted retries, so the eleventh call gives up
     * and reports unavailable.
     */
    protected void findLocation(final BaseActivity.LocationCallback callback) {
        Location location;
        if (locationTracker != null) {
            location = locationTracker.getLocation();
        } else {
            locationTracker = new LocationTracker(getApplicationContext());
            location = locationTracker.getLocation();
        }
        // With GPS off the search ends at once: the callback hears that no location is available,
        // and the user is offered the location settings.
        if (locationTracker.isGpsEnabled()) {
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                if (retryHandler == null) {
                    retryHandler = new Handler();
                }
                // The runnable captures the callback of the search that created it. Later calls
                // reuse it until that search ends with a fix or gives up.
                if (retryRunnable == null) {
                    retryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Re-enters with the captured callback, so each retry reads the
                            // tracker's newest location.
                            findLocation(callback);
                        }
                    };
                }
                // Polls once a second ten times before giving up; each search starts at zero.
                if (locationRetryCount < 10) {
                    // Only the first retry opens the dialog; later retries find it already showing
                    // and leave its message alone.
                    if (!isLoadingDialogShowing()) {
                        showLoadingDialog(getString(R.string.str_finding_location));
                    }
                    retryHandler.postDelayed(retryRunnable, 1000);
                    locationRetryCount++;
                } else {
                    locationRetryCount = 0;
                    dismissLoadingDialog();
                    callback.onLocationUnavailable();
                    retryRunnable = null;
                    Toast.makeText(getApplicationContext(), "Can't find Locaiton", Toast.LENGTH_LONG).show();
                }
            } else {
                // A fix ends the search: the count starts again and the next search gets a
                // runnable of its own.
                locationRetryCount = 0;
                retryRunnable = null;
                if (callback != null) {
                    // The loading dialog is closed only when a callback exists to receive the fix.
                    dismissLoadingDialog();
                    callback.onLocationFound(location);
                }
            }
        } else {
            callback.onLocationUnavailable();
            showGpsDialog();
        }

    }

    /**
     * Fine location is asked for first. Coarse location is asked for only when fine is held but
     * coarse is not. A grant comes back through onRequestPermissionsResult and re-enters here
     * until both are held, and then the callback hears the grant. Below Android M, permissions are
     * granted at install, so the callback hears the grant at once.
     */
    protected void requestLocationPermission(BaseActivity.PermissionCallback callback) {

        this.permissionCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accessFineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int accessCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
            } else if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
            } else if (callback != null) {
                callback.onPermissionGranted();
            }
        } else {
            if (callback != null) {
                callback.onPermissionGranted();
            }
        }
    }


    /**
     * Shows msg under the app name with a single OK button that only closes the dialog.
     */
    public void showMessage(String msg) {
        showDialogWithCallback(getResources().getString(R.string.app_name), msg,
                getResources().getString(R.string.Ok), false, null);
    }

    /**
     * Does nothing while a confirm dialog is already showing, so the callback of that later call
     * is never used. The dialog can't be cancelled, so the user must pick a button, and both
     * buttons call the callback without a null check.
     */
    public void showConfirmDialog(String title, String message, String poButtonText, String negButtonText, final ConfirmCallback callback) {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(poButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callback.onConfirm();
                }
            });
            builder.setNegativeButton(negButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    callback.onCancel();
                }
            });

            confirmDialog = builder.create();
            if (confirmDialog != null && !confirmDialog.isShowing())
                confirmDialog.show();
        }
    }


    public void showDialog(String title, String message, String buttonText, boolean finishActivity) {
        showDialogWithCallback(title, message, buttonText, finishActivity, null);
    }


    /**
     * Single-button dialog that can't be cancelled. It is dropped while the previous alert is
     * still showing. When finishOnDismiss is true, closing the dialog finishes the activity.
     */
    public void showDialogWithCallback(String title, String message, String buttonText, final boolean finishOnDismiss, final ActionCallback callback) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });

            alertDialog = builder.create();
            if (alertDialog != null && !alertDialog.isShowing())
                alertDialog.show();

            // Clicking the button dismisses the dialog, so this listener runs after
            // callback.onAction and may then finish the activity.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (finishOnDismiss) {
                        finish();
                    }
                }
            });
        }
    }


    /**
     * Full-screen, cancelable dialog that lists the sponsors three per row. It is shown only when
     * the list isn't empty, and an exception from show is printed and ignored.
     */
    public void showSponsorPopup(ArrayList<SponsorItem> sponsorItems) {

        final Dialog dialog = new Dialog(this, R.style.DialogAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.setContentView(R.layout.custom_popup_full_screen_image);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only the width and height change when they
        // are set back.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setAttributes(lp);
        RecyclerView rvImageSponser = (RecyclerView) dialog.findViewById(R.id.rvImageSponser);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.custom_popup_full_screen_image_iv_close);
        SponsorAdapter adapter = new SponsorAdapter(BaseActivity.this, sponsorItems);
        rvImageSponser.setLayoutManager(new GridLayoutManager(BaseActivity.this, 3));
        rvImageSponser.setAdapter(adapter);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.disableTemporarily(v);
                dialog.dismiss();
            }
        });
        if (sponsorItems.size() > 0) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the message of the existing dialog; a new dialog is built and shown only when none
     * exists yet.
     */
    public void showLoadingDialog(String message) {
        if (loadingDialog != null) {
            loadingDialog.showMessage(message);
        } else {
            loadingDialog = new LoadingDialog(BaseActivity.this, message);
            loadingDialog.show();
        }
    }

    protected void openMapsNavigation(String address) {
        // Asks Google Maps for driving navigation to the address; the address is URI-encoded so
        // spaces and symbols survive. If Maps isn't installed, the ActivityNotFoundException is
        // printed and nothing opens.
        Uri gmapIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address) + "&mode=d");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the check applies to the field that was focused when
        // the touch arrived.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        try {
            // Hide the keyboard when a touch ends outside the focused text field
            if (view instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Turns the raw screen position into the focused view's parent coordinates, the
                // same space as getLeft and getTop. Example: a view with left 20 that sits at
                // screen x 50 maps a raw x of 100 to 100 + 20 - 50 = 70.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight()
                        || y < w.getTop() || y > w.getBottom())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
        // Any exception while hiding the keyboard is swallowed, so the dispatch result is still
        // returned; the dispatch itself is outside the try, so its failures are not hidden.
        return ret;
    }

    /**
     * Subclasses override this to return true and get the custom header view in the action bar.
     */
    public boolean shouldUseCustomHeader() {
        return false;
    }

    /**
     * Subclasses return a layout resource here; -1 means onCreate sets no content view.
     */
    public int getLayoutId() {
        return -1;
    }

    /**
     * Goes through showDialogWithCallback, so it is dropped while another alert is showing.
     */
    public void showNetworkError() {
        showDialogWithCallback(getResources().getString(R.string.networkerror),
                getResources().getString(R.string.no_internet),
                getResources().getString(R.string.Ok), false, null);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected boolean isLoadingDialogShowing() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return true;
        }
        return false;
    }


    /**
     * Unlike the other dialogs, this one isn't tracked, so repeated calls stack copies. The
     * positive button opens the system location settings.
     */
    public void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Trun ON GPS");
        builder.setMessage("Please trun on your GPS to use this feature");
        builder.setCancelable(false);
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and header choices come from the subclass overrides before anything is
        // inflated.
        layoutId = getLayoutId();
        customHeaderEnabled = shouldUseCustomHeader();
        if (layoutId != -1)
            setContentView(layoutId);
        session = new PreferenceStore(this);
        loadingDialog = new LoadingDialog(this);
        networkChecker = new NetworkChecker(this);
        requestQueue = VolleyManager.getRequestQueue();
        errorMessage = getResources().getString(R.string.somethingwentwrong);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requestQueue = VolleyManager.getRequestQueue();


        // The header is set up only if the subclass asks for it and the theme provides an action
        // bar; otherwise the header fields stay null.
        if (customHeaderEnabled && getSupportActionBar() != null) {
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            View view = LayoutInflater.from(this).inflate(R.layout.custom_header, null);
            headerBack = (ImageView) view.findViewById(R.id.header_ivBack);
            headerRight = (ImageView) view.findViewById(R.id.header_ivRight);
            headerTitle = (TextView) view.findViewById(R.id.tvHeadertext);
            // A value of 0 under the DISPLAY_SHOW_CUSTOM mask clears just that one flag and leaves
            // the others as they are.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            headerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back arrow acts like the system back button.
                    onBackPressed();
                }
            });
        }
        // Runs last, after the network checker and request queue that loadSponsors needs have been
        // built.
        checkLoginExtra(getIntent().getExtras());
    }

    /** Pending location retries and the tracker's updates end with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Reads only the first result. An empty result array, which comes when the
                // request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant re-enters the request, so either the next missing permission is
                    // asked for or the callback hears the grant.
                    requestLocationPermission(permissionCallback);
                } else {
                    // A denial shows a snackbar whose try-again action repeats the same request,
                    // and it tells the callback.
                    Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), getString(R.string.str_permission_denied),
                            Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.main_default_green));
                    snackbar.setAction(R.string.str_try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestLocationPermission(permissionCallback);
                        }
                    });
                    snackbar.show();
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionDenied();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Results of requestLocationPermission: a grant is reported only once both fine and coarse
     * location are held, or at once on versions before M.
     */
    public interface PermissionCallback {
        public void onPermissionGranted();

        public void onPermissionDenied();
    }

    /**
     * Results of findLocation: a found location has a non-zero latitude and longitude.
     */
    public interface LocationCallback {
        public void onLocationUnavailable();

        public void onLocationFound(Location location);
    }

    /**
     * Posts an empty parameter map to the sponsors endpoint, and only when the network checker
     * reports a connection; otherwise nothing is sent and no popup appears. Start and error events
     * are ignored.
     */
    public void loadSponsors() {
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.sponsorsUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<SponsorItem> sponsorItems = new ArrayList<>();
                // A missing sponsors array gives an empty list, which showSponsorPopup doesn't
                // show. optString gives an empty string for any missing field of an entry.
                if (response.optJSONArray("sponsors") != null) {
                    JSONArray jsonArray = response.optJSONArray("sponsors");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject sponsor = jsonArray.optJSONObject(i);
                        SponsorItem item = new SponsorItem();
                        item.setId(sponsor.optString("id"));
                        item.setImage(sponsor.optString("image"));
                        item.setLink(sponsor.optString("link"));
                        item.setTitle(sponsor.optString("title"));
                        sponsorItems.add(item);
                    }
                }
                showSponsorPopup(sponsorItems);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        if (networkChecker.isConnected()) {
            request.send(requestQueue, params);
        }
    }
}
