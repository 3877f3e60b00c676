/*
 * Robolectric shadow that replaces GraphRequest's batch execution and builds the login result by
 * reflection. Both read the static me, which a test must set first, and loginAnswer needs it to be
 * non-null and to have an id.
 */
package com.facebook;

import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facebook's servers, which cannot be reached here, in the tests: every graph request of the SDK
 * gets its answer here, "me" the profile a test gives and any other an empty object; and the
 * login activity's answer is a token for that user. In package com.facebook, as the SDK makes
 * its answers package-private.
 */
@Implements(GraphRequest.class)
public class FacebookServer {
    /** The "me" answer of the user who logs in. */
    public static JSONObject me;

    @Implementation
    protected static List<GraphResponse> executeBatchAndWait(GraphRequestBatch requests) {
        // Gives one response per request, in order, so responses line up with requests by index.
        // When me is null, "me" also gets an empty object.
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) {
            JSONObject answer = "me".equals(request.getGraphPath()) && me != null ? me : new JSONObject();
            responses.add(new GraphResponse(request, null, answer.toString(), answer));
        }
        // The requests' callbacks run before the list is returned, so code waiting on them sees
        // the answers at once.
        GraphRequest.runCallbacks(requests, responses);
        return responses;
    }

    /** What Facebook's login activity, started with the given intent, answers: a token for "me". */
    public static Intent loginAnswer(Intent loginIntent) throws Exception {
        // The login activity's request travels in the intent's bundle, and the result has to be
        // built from that same request object.
        Object request = loginIntent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token string comes from the user's id, so id 101 gives "token-101". Only the email
        // permission is granted.
        AccessToken token = new AccessToken("token-" + me.getString("id"), FacebookSdk.getApplicationId(),
                me.getString("id"), Collections.singleton("email"), null, null, null, null, null);
        // LoginClient.Result's factory is looked up by name, with the request's runtime class as
        // its parameter type, and made accessible before the static call.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
    }
}
