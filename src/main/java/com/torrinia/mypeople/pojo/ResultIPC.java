/*
 * Keeps one arbitrary object in a process-wide singleton so code can hand it over by reference;
 * get() lazily creates the instance under the class lock, and clearData drops the reference.
 */
package com.torrinia.mypeople.pojo;

public class ResultIPC {
    private Object largeData;
    private static ResultIPC instance;

    public static synchronized ResultIPC get(){
        if(instance == null){
            instance = new ResultIPC();
        }
        return instance;
    }

    public void setLargeData(Object largeData) {
        this.largeData = largeData;
    }

    public Object getLargeData() {
        return largeData;
    }

    public void clearData(){
        this.largeData = null;
    }

}
