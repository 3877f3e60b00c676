/*
 * Read-only holder for the server's single response string, which Gson fills through the private
 * field.
 */
package com.torrinia.mypeople.pojo;

/**
 * The server's answer to the user calls, filled by Gson by field name: response holds a user id,
 * or "true"/"false".
 */
public class UserId {
    private String response;

    public String getResponse() {
        return response;
    }
}
