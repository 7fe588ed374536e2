/*
 * Stores the chosen city under the "city" key of a SharedPreferences, either the activity's
 * default preferences or one passed in. When the key is unset, getCity returns "Madrid, ES".
 */
package com.mirodex.weather;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CityPreference {

    SharedPreferences prefs;

    public CityPreference(Activity activity) {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }
    public CityPreference(SharedPreferences pref) {
       prefs =pref;
    }


    String getCity(){
        String city = prefs.getString("city", "Madrid, ES");
        return city;
    }

    void setCity(String city){
        prefs.edit().putString("city", city).commit();
    }

}
