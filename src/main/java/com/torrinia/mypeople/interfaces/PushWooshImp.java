/*
 * Exposes a stored push Intent and a way to reset its values.
 */
package com.torrinia.mypeople.interfaces;

import android.content.Intent;

public interface PushWooshImp {
    Intent getPushIntent();
    void resetIntentValues();
}
