/*
 * Holds one error entry of an API reply, a wrong_sign string.
 */
package com.torrinia.mypeople.pojo;

public class MyReqError {
   String wrong_sign;

    public String getWrong_sign() {
        return wrong_sign;
    }

    public void setWrong_sign(String wrong_sign) {
        this.wrong_sign = wrong_sign;
    }
}
