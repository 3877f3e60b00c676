/*
 * Listener told, without arguments, that a filter has changed.
 */
package com.torrinia.mypeople.interfaces;

public interface CallBackFilter {
    void onChangeFilter();
}
