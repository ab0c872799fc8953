/*
 * Sends ApiRequest objects through the app's Volley queue to the test server and records which
 * callback fired. One test covers a failure reply whose message reaches onError unchanged, and the
 * other covers a body that is not a JSON object, which yields VolleyManager's default message.
 */
package com.dr102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.network.VolleyManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiRequest's error path: what reaches onError. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest extends ServerTest {

    /**
     * A send is expected to set exactly one of these two fields, and send waits until either of
     * them is non-null.
     */
    private String error;
    private JSONObject success;

    /**
     * keysAndValues are read in pairs (key, value, key, value), so an odd count ends in
     * ArrayIndexOutOfBoundsException.
     */
    private void send(String url, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        ApiRequest request = new ApiRequest(1, url);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject response) {
                success = response;
            }

            @Override
            public void onError(String message) {
                error = message;
            }
        });
        request.send(VolleyManager.getRequestQueue(), params);
        idleUntil(() -> error != null || success != null);
    }

    @Test
    public void serverFailureReachesOnErrorWithItsMessage() {
        // The wrong password makes the server reject the login, and its own message text is what
        // onError receives.
        send(ApiEndpoints.loginUrl, "mobile", "9000000001", "password", "wrong");
        assertEquals("Invalid mobile or password", error);
        assertNull(success);
    }

    @Test
    public void bodyThatIsNoJsonObjectReachesOnErrorWithTheDefaultMessage() throws Exception {
        // answer makes the login reply an empty JSON array, so the response cannot be read as an
        // object and the default message is used instead.
        answer("login", "[]");
        send(ApiEndpoints.loginUrl);
        assertEquals(VolleyManager.defaultErrorMessage, error);
        assertNull(success);
    }
}
