/*
 * Holds one call's method name and string arguments. It has only setters, because Gson reads the
 * private fields directly when it writes the JSON.
 */
package com.torrinia.mypeople.pojo;

/**
 * Request envelope that Gson writes as {"method": ..., "params": [...]}; the field names are the
 * JSON keys.
 */
public class RequestModel {
    private String method;
    private String[] params;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(String[] params) {
        this.params = params;
    }
}
