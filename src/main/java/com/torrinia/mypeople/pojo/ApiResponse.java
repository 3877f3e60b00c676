/*
 * Envelope of the upload reply returned by MyPeopleApi.upload: a checksum, debug text, error
 * entries, an integer result and a UrlFoto payload. ControlerApi reads only the payload and treats
 * a null one as a failed upload, so the other fields are kept as received without being checked.
 * Every field has a plain getter and setter, and the constructor takes them all in declaration
 * order.
 */
package com.torrinia.mypeople.pojo;

public class ApiResponse {
    private String checksum;
    private String  debug;
    private MyReqError[] errors;
    /**
     * The payload is a UrlFoto with the post and filtered image URLs; null makes ControlerApi
     * report failure.
     */
    private UrlFoto response;
    private int result;

    public ApiResponse(String checksum, String debug, MyReqError[] errors, UrlFoto response, int result) {
        this.checksum = checksum;
        this.debug = debug;
        this.errors = errors;
        this.response = response;
        this.result = result;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public MyReqError[] getErrors() {
        return errors;
    }

    public void setErrors(MyReqError[] errors) {
        this.errors = errors;
    }

    public UrlFoto getResponse() {
        return response;
    }

    public void setResponse(UrlFoto response) {
        this.response = response;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
