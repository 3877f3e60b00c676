/*
 * Wraps one private SharedPreferences file that holds two values: a first-load marker and the
 * current user's id. A single shared instance keeps the context it was first created with and one
 * editor reused by every save. Each save commits synchronously.
 */
package com.torrinia.mypeople.workers;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Context context;
    private static MyPreference mypreference = null;
    private final String PREFER_FIRST_LOAD = "FirstLoad";
    private final String PREFER_NAME = "Shared_MyPeople";
    private final String PREFER_THIS_USER_ID = "Prefer_this_user";

    /**
     * After the first call, the context argument is ignored.
     */
    public static MyPreference getPreference(Context context){
        if (mypreference == null){
            mypreference = new MyPreference(context);
        }
        return mypreference;
    }

    private MyPreference(Context context) {
        this.context = context;
        this.pref = this.context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();
    }

    public void saveFirstLoad() {
        // The stored value equals its own key; getFirstLoad returns null until this has run once,
        // so a null result means first load.
        this.editor.putString(PREFER_FIRST_LOAD, PREFER_FIRST_LOAD);
        this.editor.commit();
    }

    public String getFirstLoad() {
        return pref.getString(PREFER_FIRST_LOAD, null);
    }

    public void saveThisUserID(String id) {
        this.editor.putString(PREFER_THIS_USER_ID, id);
        this.editor.commit();
    }

    public String getThisUserID(){
        // Returns "0" when no user id has been saved.
        return pref.getString(PREFER_THIS_USER_ID,"0");
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Applies any edits still pending on the shared editor when the instance is finalised.
        editor.apply();
    }

}
