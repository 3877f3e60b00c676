/*
 * Connects the Pushwoosh SDK to a host that supplies its launch intent. The constructor creates
 * one receiver for registration results and one for push messages, then registers both. It then
 * starts the push manager, turns on geo-push tracking, requests push registration and inspects the
 * host's pending intent. Every event handled is only logged under one tag. The host calls onPause
 * and onResume to unregister and re-register the receivers in step with its lifecycle.
 */
package com.torrinia.mypeople.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.torrinia.mypeople.interfaces.PushWooshImp;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

public class PushWooshHelper {
    PushWooshImp pushWooshimp;
    BroadcastReceiver mReceiver;
    BroadcastReceiver mBroadcastReceiver;
    Context context;

    public PushWooshHelper(Context context, PushWooshImp pushWooshimp) {
        this.pushWooshimp = pushWooshimp;
        this.context = context;
        //create receiver for registration events
        mBroadcastReceiver = new BaseRegistrationReceiver() {
            @Override
            public void onRegisterActionReceive(Context context, Intent intent) {
                checkMessage(intent);
            }
        };

        //create receiver for push messages
        mReceiver = new BasePushMessageReceiver() {
            @Override
            protected void onMessageReceive(Intent intent) {
                // Logs the JSON payload string that the SDK puts under JSON_DATA_KEY.
                showMessage("push message is " + intent.getExtras().getString(JSON_DATA_KEY));
            }
        };
        //Register receivers for push notifications
        registerReceivers();
        //setup the trackings
        PushManager pushManager = PushManager.getInstance(context);
        // A startup exception is swallowed so that geo tracking and push registration still run.
        try {
            pushManager.onStartup(context);
        } catch (Exception e) {
        }
        pushManager.startTrackingGeoPushes();
        pushManager.registerForPushNotifications();
        //Check message
        checkMessage(this.pushWooshimp.getPushIntent());
    }

    public void registerReceivers() {
        // Both action names are derived from the package name; the message receiver accepts only
        // broadcasts from senders holding the app's C2D_MESSAGE permission, while the registration
        // receiver takes no permission.
        IntentFilter intentFilter = new IntentFilter(context.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        context.registerReceiver(mReceiver, intentFilter, context.getPackageName() + ".permission.C2D_MESSAGE", null);
        context.registerReceiver(mBroadcastReceiver, new IntentFilter(context.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }

    public void unregisterReceivers() {
        //Unregister receivers on pause
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass.
        }

        try {
            context.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            //pass through
        }
    }

    public void checkMessage(Intent intent) {
        // Only the first matching extra, in this order, is logged; the host's intent values are
        // reset for any non-null intent, even when no extra matched.
        if (null != intent) {
            if (intent.hasExtra(PushManager.PUSH_RECEIVE_EVENT)) {
                showMessage("push message is " + intent.getExtras().getString(PushManager.PUSH_RECEIVE_EVENT));
            } else if (intent.hasExtra(PushManager.REGISTER_EVENT)) {
                showMessage("register");
            } else if (intent.hasExtra(PushManager.UNREGISTER_EVENT)) {
                showMessage("unregister");
            } else if (intent.hasExtra(PushManager.REGISTER_ERROR_EVENT)) {
                showMessage("register error");
            } else if (intent.hasExtra(PushManager.UNREGISTER_ERROR_EVENT)) {
                showMessage("unregister error");
            }
            resetIntentValues();
        }
    }

    private void resetIntentValues() {
        pushWooshimp.resetIntentValues();
    }

    private void showMessage(String message) {
        Log.i("AndroidBash", message);
    }

    public void onPause() {
        unregisterReceivers();
    }

    public void onResume() {
        registerReceivers();
    }

}
