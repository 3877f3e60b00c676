/*
 * Shows the Facebook login state and a scrollable text, and runs login and logout through a
 * Facebook LoginButton. After a successful login it asks the Graph API for the user's id and name
 * and hands the response to FbHelper. When the access token becomes null it asks FbHelper to
 * delete the user. The flags requestToServerLogin, requestToServerLogout and onResponse mark a
 * pending server request: they are set before each FbHelper call and cleared in the
 * ResponseCallback methods, which also store a user id through MyPreference. onBackPressed reads
 * the flags to decide whether the screen may close.
 */
package com.torrinia.mypeople.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.torrinia.mypeople.R;
import com.torrinia.mypeople.interfaces.ResponseCallback;
import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.pojo.UserId;
import com.torrinia.mypeople.workers.FbHelper;
import com.torrinia.mypeople.workers.MyDialog;
import com.torrinia.mypeople.workers.MyPreference;
import com.torrinia.mypeople.workers.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity implements ResponseCallback {
    private AccessTokenTracker accessTokenTracker;
    CallbackManager callbackManager;
    FbHelper fbHelper;
    /**
     * Facebook id of the current user, taken from the cached profile at start or from the Graph
     * response, and passed to deleteUser on logout.
     */
    String idFb;
    LinearLayout llLogout;
    LoginButton loginLogoutBtn;
    /**
     * True once the latest login or logout request has an answer, success or failure;
     * onBackPressed then lets the screen close.
     */
    boolean onResponse;
    boolean requestToServerLogin;
    boolean requestToServerLogout;
    TextView tvLoremIpsum;
    TextView tvUeserName;
    /**
     * Name from the Graph response; it is shown only after the server answers with a user id.
     */
    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.fbHelper = new FbHelper(getApplicationContext(), this);
        // Login results reach the callback registered below only because onActivityResult forwards
        // them to this manager.
        this.callbackManager = CallbackManager.Factory.create();
        this.loginLogoutBtn = findViewById(R.id.login_logout_button);
        this.tvUeserName = findViewById(R.id.tvUserName);
        this.tvLoremIpsum = findViewById(R.id.tv_lorem_ipsum);
        this.tvLoremIpsum.setMovementMethod(new ScrollingMovementMethod());
        this.llLogout = findViewById(R.id.ll_logout);
        this.llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the user only sees a dialog; otherwise the LoginButton's
                // own click runs, which logs in or offers logout according to the current token.
                if (!NetworkHelper.hasConnection(AboutActivity.this)) {
                    new MyDialog(AboutActivity.this).showDialogSavePhoto(AboutActivity.this.getResources().getString(R.string.internet_connection_failed));
                } else {
                    AboutActivity.this.loginLogoutBtn.callOnClick();
                }
            }
        });
        // The email permission is needed for the email field in the Graph query below to be
        // returned.
        this.loginLogoutBtn.setReadPermissions("email");
        this.loginLogoutBtn.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,first_name,last_name,name");
                GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            JSONObject data = response.getJSONObject();
                            // A response without a name is dropped: no request flag is set and
                            // nothing reaches FbHelper.
                            if (data != null && data.has("name")) {
                                try {
                                    // Flags are set before handing off, so back presses are held
                                    // until the server answers.
                                    AboutActivity.this.onResponse = false;
                                    AboutActivity.this.requestToServerLogin = true;
                                    AboutActivity.this.idFb = data.getString("id");
                                    AboutActivity.this.userName = data.getString("name");
                                    AboutActivity.this.fbHelper.prepareToSendID(response, loginResult);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                request.executeAsync();
            }

            // Cancel and error leave the screen unchanged and start no server request.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // The tracker listens from the moment it is built; only a change to a null token, that is
        // a logout, is acted on.
        this.accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                if (newAccessToken == null) {
                    AboutActivity.this.onResponse = false;
                    AboutActivity.this.requestToServerLogout = true;
                    AboutActivity.this.tvUeserName.setText(R.string.text_connect);
                    AboutActivity.this.fbHelper.deleteUser(AboutActivity.this.idFb);
                }
            }
        };
        loadUserName();
    }

    private void loadUserName() {
        // getCurrentProfile is null when nobody is logged in, and then the connect prompt is shown
        // instead of a name.
        Profile pr = Profile.getCurrentProfile();
        if (pr == null) {
            this.tvUeserName.setText(R.string.text_connect);
        } else {
            this.tvUeserName.setText(pr.getName());
            this.idFb = pr.getId();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResponseUrlPhoto(UrlFoto urlFoto) {
    }

    @Override
    public void onResponseUserId(UserId userId) {
        // The answer counts as a user id unless it is the literal "true" or "false", in which case
        // "0" is stored and the name label is left alone. Example: "57" is saved as the id and the
        // Graph name is shown; "false" saves "0".
        if (userId.getResponse().equals("true") || userId.getResponse().equals("false")) {
            MyPreference.getPreference(getApplicationContext()).saveThisUserID("0");
        } else {
            MyPreference.getPreference(getApplicationContext()).saveThisUserID(userId.getResponse());
            this.tvUeserName.setText(this.userName);
        }
        // Any answer ends the pending request, so back presses close the screen again.
        this.onResponse = true;
        this.requestToServerLogout = false;
        this.requestToServerLogin = false;
    }

    @Override
    public void onFailResponsUrlPhoto() {
    }

    @Override
    public void onFailResponseUserId() {
        Log.d("RESPONSE", "onFailResponseUserId");
        // A failed logout call still stores "0" locally; a failed login shows a server error and
        // logs out of Facebook, so the app is not left logged in without a server id.
        if (this.requestToServerLogout) {
            MyPreference.getPreference(getApplicationContext()).saveThisUserID("0");
        } else if (this.requestToServerLogin) {
            new MyDialog(this).showDialogSavePhoto(getResources().getString(R.string.text_server_error));
            LoginManager.getInstance().logOut();
        }
        this.requestToServerLogout = false;
        this.requestToServerLogin = false;
        this.onResponse = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen stops listening, so only open ones answer a logout.
        this.accessTokenTracker.stopTracking();
    }

    // Leaving is blocked while a login/logout request awaits the server's answer.
    @Override
    public void onBackPressed() {
        if (!this.requestToServerLogin && !this.requestToServerLogout) {
            finish();
        } else if (this.onResponse) {
            finish();
        }
    }
}
