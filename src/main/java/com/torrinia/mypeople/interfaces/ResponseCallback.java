/*
 * Receives ControlerApi results: a UrlFoto or failure for uploads, a UserId or failure for user
 * calls.
 */
package com.torrinia.mypeople.interfaces;

import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.pojo.UserId;

public interface ResponseCallback {
    void onResponseUrlPhoto(UrlFoto urlFoto);
    void onFailResponsUrlPhoto();

    void onResponseUserId(UserId userId);
    void onFailResponseUserId();
}
