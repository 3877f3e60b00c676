/*
 * Shows a dialog holding only the given message and an OK button that just dismisses it, built on
 * the context given at construction.
 */
package com.torrinia.mypeople.workers;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class MyDialog {
    private Context context;

    public MyDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the message in a dialog with an OK button.
     */
    public void showDialogSavePhoto(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
    }
}
