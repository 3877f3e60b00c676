/*
 * Drives the About screen under Robolectric against a StubServer. Each test launches the app, taps
 * About and builds AboutActivity from the intent that tap started. Login is simulated end to end:
 * set FacebookServer.me, tap the login row, and feed FacebookServer's token back as the Facebook
 * activity's result. The tests then check the user record on the stub server, the stored user id
 * and the shown name. Some tests point RestApiMAnager.baseUrl at an unknown path or at a socket
 * that never answers, and the next launch resets it.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookServer;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.torrinia.mypeople.activities.AboutActivity;
import com.torrinia.mypeople.network.RestApiMAnager;
import com.torrinia.mypeople.stubs.StubServer;
import com.torrinia.mypeople.workers.MyPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen, opened from the camera screen's About link. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private StubServer server;
    private ActivityController<AboutActivity> controller;
    private Activity about;

    @Before
    public void open() throws Exception {
        server = new StubServer();
        Activity main = AppStart.launch(server);
        // The SDK keeps the current token and profile in static state, so both are cleared to
        // start every test logged out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        Device.tap(main.findViewById(R.id.tvAbout));
        // Built from the intent the tap started, and setup takes it through create, start and
        // resume.
        controller = Robolectric.buildActivity(AboutActivity.class, Device.started(main, AboutActivity.class)).setup();
        about = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String userName() {
        return ((TextView) about.findViewById(R.id.tvUserName)).getText().toString();
    }

    /** The user taps the login row and Facebook's login answers for the given user. */
    private void login(String id, String name) throws Exception {
        // The name needs a space, because the first and last names come from splitting it: "Ann
        // Lee" gives Ann and Lee. The email is made from the id.
        FacebookServer.me = new JSONObject().put("id", id).put("name", name).put("first_name", name.split(" ")[0])
                .put("last_name", name.split(" ")[1]).put("email", id + "@example.com");
        Device.tap(about.findViewById(R.id.ll_logout));
        // The login row's tap must have started Facebook's activity, and its intent carries the
        // request that loginAnswer needs.
        Intent login = Device.started(about, FacebookActivity.class);
        shadowOf(about).receiveResult(login, Activity.RESULT_OK, FacebookServer.loginAnswer(login));
        // Login ends either with a stored user id other than "0" or, when the server call fails,
        // with the token cleared again.
        Device.waitFor(() -> !MyPreference.getPreference(about).getThisUserID().equals("0")
                || AccessToken.getCurrentAccessToken() == null);
    }

    private void logout() {
        Device.tap(about.findViewById(R.id.ll_logout));
        // Logout asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void showsTheProfileNameOrConnectAndChecksTheConnection() throws Exception {
        // With no profile, the name field shows the connect text.
        assertEquals(about.getString(R.string.text_connect), userName());
        Profile.setCurrentProfile(new Profile("7", "Bob", null, "Ray", "Bob Ray", null));
        // A new activity is built so it reads the profile that was just set.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Bob Ray", userName());

        ConnectivityManager connectivity = (ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap must show the connection error and start no Facebook
        // login. The loop drains every started activity to check this.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Device.tap(about.findViewById(R.id.ll_logout));
        assertEquals(about.getString(R.string.internet_connection_failed), Device.dialogText());
        for (Intent started; (started = shadowOf(about).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(about, FacebookActivity.class), started.getComponent());
        }
    }

    @Test
    public void loginSendsTheUserToTheServerAndShowsTheName() throws Exception {
        login("101", "Ann Lee");
        // The stub server keeps the user under the Facebook id as first name, last name, email, id
        // and token.
        assertArrayEquals(new String[]{"Ann", "Lee", "101@example.com", "101", "token-101"}, server.users.get("101"));
        // The stored id is the server's answer, "1", not the Facebook id.
        assertEquals("1", MyPreference.getPreference(about).getThisUserID());
        assertEquals("Ann Lee", userName());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void failedLoginShowsTheErrorAndLogsOut() throws Exception {
        // The server is stopped before login, so the user call cannot connect.
        server.stop();
        login("102", "Cid Moe");
        Device.waitFor(() -> Device.dialogText() != null);
        assertEquals(about.getString(R.string.text_server_error), Device.dialogText());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("0", MyPreference.getPreference(about).getThisUserID());
    }

    @Test
    public void anErrorAnswerToTheLoginShowsTheErrorAndLogsOut() throws Exception {
        // A path under the stub server that the test expects to answer with an error, rather than
        // refuse the connection.
        RestApiMAnager.baseUrl = server.url() + "gone/";
        login("105", "Fay Hu");
        Device.waitFor(() -> Device.dialogText() != null);
        assertEquals(about.getString(R.string.text_server_error), Device.dialogText());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aClosedAboutScreenNoLongerAnswersALogout() throws Exception {
        login("106", "Gus Ito");
        // Once the activity is destroyed, a logout from the SDK must leave its views alone, so the
        // name stays.
        controller.pause().stop().destroy();
        LoginManager.getInstance().logOut();
        Device.idle();
        assertEquals("Gus Ito", userName());
    }

    @Test
    public void logoutDeletesTheUserOnTheServer() throws Exception {
        login("103", "Dee Fox");
        logout();
        assertEquals(about.getString(R.string.text_connect), userName());
        // Deletion finishes asynchronously, so both the server's user list and the stored id are
        // polled.
        Device.waitFor(() -> server.users.isEmpty());
        Device.waitFor(() -> MyPreference.getPreference(about).getThisUserID().equals("0"));
    }

    @Test
    public void backIsHeldWhileTheServerHasNotAnsweredAndAFailedLogoutClearsTheId() throws Exception {
        login("104", "Eve Gray");
        // Port 0 picks a free port. The socket is never accepted from, so the app's request
        // connects through the backlog and waits with no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RestApiMAnager.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            logout();
            // While the logout request is pending, back must not finish the screen.
            about.onBackPressed();
            assertFalse(about.isFinishing());
        }
        // Closing the socket makes the request fail, and back is retried until the screen
        // finishes.
        Device.waitFor(() -> {
            about.onBackPressed();
            return about.isFinishing();
        });
        // Even a failed logout leaves the stored id at "0".
        assertEquals("0", MyPreference.getPreference(about).getThisUserID());
    }
}
