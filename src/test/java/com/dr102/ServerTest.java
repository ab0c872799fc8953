package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dr102.common.LoadingDialog;
import com.dr102.common.PreferenceStore;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.VolleyManager;
import com.dr102.server.ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs each test against a fresh replacement of the API server (stubs/server), with every
 * ApiEndpoints field pointed at it, and drives the app's screens as a user would.
 */
public abstract class ServerTest {

    /**
     * A fresh replacement is started before each test and stopped after it.
     */
    protected ApiServer server;
    private HttpServer replyServer;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Every public static field of ApiEndpoints must be a String URL. Only its last path
        // segment is kept and put after the base URL, so ".../login" becomes baseUrl() + "login".
        for (Field field : ApiEndpoints.class.getFields()) {
            String url = (String) field.get(null);
            // Keeping only the last segment also undoes any answer redirect left by an earlier
            // test.
            field.set(null, server.baseUrl() + url.substring(url.lastIndexOf('/') + 1));
        }
    }

    @After
    public void stopServer() {
        // The request queue is stopped before the servers so this test's queued requests stop
        // going out.
        VolleyManager.getRequestQueue().stop();
        server.stop();
        if (replyServer != null) {
            replyServer.stop(0);
        }
    }

    /** Points this endpoint's ApiEndpoints URL at a server of the test's own that answers with this body. */
    protected void answer(String endpoint, String body) throws Exception {
        // Only one reply server runs at a time. A second answer call closes the first, leaving any
        // endpoint it answered pointed at a closed port.
        if (replyServer != null) {
            replyServer.stop(0);
        }
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        replyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replyServer.createContext("/", exchange -> {
            // Every request on any path gets this body with status 200, whatever it sent.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        replyServer.start();
        for (Field field : ApiEndpoints.class.getFields()) {
            // Matched by the URL's ending, so the endpoint must be exactly the last path segment.
            if (((String) field.get(null)).endsWith("/" + endpoint)) {
                field.set(null, "http://127.0.0.1:" + replyServer.getAddress().getPort() + "/" + endpoint);
            }
        }
    }

    /** Runs the main looper until the condition holds; replies arrive from Volley's threads. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Allows 15 s of real time. The condition is checked before the deadline, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs only what is already queued, and the sleep lets the network threads post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the screen's first requests are already sent
        // when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the activity starts, once it has started one. */
    protected static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        // peek leaves the intent in place, while getNextStartedActivity takes it, so it is taken
        // only once it exists.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The app's message or prompt dialog once it shows (the loading dialog is not one). */
    protected static AlertDialog shownDialog() {
        // The loading dialog is an AlertDialog too and is the latest one while a request runs, so
        // it must be skipped.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the shown dialog's OK and lets the screen take it. */
    protected static void ok() {
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String shownMessage() {
        return shadowOf(shownDialog()).getMessage().toString();
    }

    protected static PreferenceStore session() {
        return new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the login screen and returns the home screen's intent. */
    protected static Intent logIn(String mobile, String password, Class<? extends Activity> home) {
        Activity login = open(com.dr102.ui.LoginActivity.class, null);
        type(login, R.id.login_activity_etmobileNumber, mobile);
        type(login, R.id.login_activity_etpassword, password);
        login.findViewById(R.id.login_activity_tvLogin).performClick();
        return nextStarted(login, home);
    }

    /** Calls the replacement directly, as another device would. */
    protected JSONObject call(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments alternate key and value, and an odd count throws. Only values are URL-encoded:
        // ("otp", "12 34") gives otp=12+34.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        // setDoOutput makes this a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The endpoint name is the failure message, so a failed call shows which one.
        assertEquals(endpoint, 200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs up a patient and verifies the mobile with the code the replacement sent; returns the id. */
    protected String verifiedPatient(String mobile, String password) throws Exception {
        String id = call("signup", "mobile", mobile, "password", password).getJSONObject("User").getString("user_id");
        // The code comes from the replacement's record of what it sent to that mobile.
        call("verify_mobile", "user_id", id, "otp", server.lastOtp(mobile));
        return id;
    }
}
