/*
 * Turns a Facebook Graph response into a create-user request and relays the server's answer to a
 * caller-supplied callback. prepareToSendID reads up to four optional fields and sends them, with
 * the login's access token, through a new ControlerApi built with the caller's callback. Answers
 * for that request therefore go straight to the caller rather than through this object. Of the
 * callback methods here, only onResponseUserId passes anything on.
 */
package com.torrinia.mypeople.workers;

import android.content.Context;

import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.torrinia.mypeople.interfaces.ResponseCallback;
import com.torrinia.mypeople.network.ControlerApi;
import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.pojo.UserId;

import org.json.JSONObject;

public class FbHelper implements ResponseCallback {
    private ResponseCallback responseCallback;
    private Context context;

    public FbHelper(Context context, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        this.context = context;
    }

    public void prepareToSendID(GraphResponse response, LoginResult loginResult) {
        String firstName = "", lastName = "", email = "", id = "";
        JSONObject data;
        // Any exception, such as a null JSON body or access token, is printed and reported as a
        // failed request, so the caller does not wait for an answer that never comes.
        try {
            data = response.getJSONObject();
            // A missing key leaves its value as an empty string instead of failing the request.
            if (data.has("first_name")) firstName = data.getString("first_name");
            if (data.has("last_name")) lastName = data.getString("last_name");
            if (data.has("email")) email = data.getString("email");
            if (data.has("id")) id = data.getString("id");
            // A fresh ControlerApi is made per call and is given the outer callback, not this
            // helper.
            ControlerApi controlerApi = new ControlerApi(responseCallback, context);
            controlerApi.createNewUser(firstName, lastName, email, id, loginResult.getAccessToken().getToken());
        } catch (Exception e) {
            e.printStackTrace();
            responseCallback.onFailResponseUserId();
        }
    }

    /**
     * Sends the delete request the same way, so its result reaches the outer callback directly.
     */
    public void deleteUser(String idFb) {
        ControlerApi controlerApi = new ControlerApi(responseCallback, context);
        controlerApi.deleteUser(idFb);
    }

    @Override
    public void onResponseUrlPhoto(UrlFoto urlFoto) {
        //nothing
    }

    /**
     * Only a successful user-id answer is relayed; photo-URL results and both failure calls are
     * dropped by this class.
     */
    @Override
    public void onResponseUserId(UserId userId) {
        responseCallback.onResponseUserId(userId);
    }


    @Override
    public void onFailResponsUrlPhoto() {
        //nothing
    }

    @Override
    public void onFailResponseUserId() {
        //nothing
    }
}
