/*
 * Checks how the running main activity handles push messages and push registration events. Each
 * test launches the app with a PUSH_RECEIVE_EVENT extra, as if opened from a push. Results are
 * read from two places: the messages logged under the "AndroidBash" tag and the extras left on the
 * activity's intent. push() stands in for a delivered push message, sent as a broadcast that only
 * receivers holding the app's C2D_MESSAGE permission get.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrinia.mypeople.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push messages and registration events while the camera screen runs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private Activity main;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        Bundle extras = new Bundle();
        extras.putString("PUSH_RECEIVE_EVENT", "{\"title\":\"launch\"}");
        controller = AppStart.launch(server, extras);
        main = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static boolean logged(String message) {
        // Matches the whole message exactly, against every entry logged under the tag so far.
        return ShadowLog.getLogsForTag("AndroidBash").stream().anyMatch(item -> item.msg.equals(message));
    }

    private void push(String message) {
        // The action is built from the package name, and the JSON goes in pw_data_json_string with
        // pw_msg set to "1". idle lets the registered receiver run before the caller checks the
        // log.
        main.sendBroadcast(new Intent(main.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_msg", "1").putExtra("pw_data_json_string", message),
                Manifest.permission.C2D_MESSAGE);
        Device.idle();
    }

    @Test
    public void pushAndRegistrationEventsAreLoggedAndTheirExtrasRemoved() {
        assertTrue(logged("push message is {\"title\":\"launch\"}"));
        assertFalse(main.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

        push("{\"title\":\"hello\"}");
        assertTrue(logged("push message is {\"title\":\"hello\"}"));

        // Both extras arrive in one intent, and only REGISTER_EVENT is expected to be handled and
        // removed; UNREGISTER_EVENT must stay until the broadcast below.
        controller.newIntent(new Intent().putExtra("REGISTER_EVENT", "token").putExtra("UNREGISTER_EVENT", "token"));
        assertTrue(logged("register"));
        assertFalse(main.getIntent().hasExtra("REGISTER_EVENT"));
        assertTrue(main.getIntent().hasExtra("UNREGISTER_EVENT"));

        // This broadcast carries no receiver permission, unlike push().
        main.sendBroadcast(new Intent(main.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION")
                .putExtra("UNREGISTER_EVENT", "token"));
        Device.idle();
        assertTrue(logged("unregister"));
        assertFalse(main.getIntent().hasExtra("UNREGISTER_EVENT"));
    }

    @Test
    public void receiversStopOnPauseAndComeBackOnResume() {
        // While paused, the receivers are expected to be unregistered, so the push below must
        // leave no log entry. After resume, the next push is logged again.
        controller.pause();
        push("paused");
        assertFalse(logged("push message is paused"));
        controller.resume();
        push("resumed");
        assertTrue(logged("push message is resumed"));
    }
}
