/*
 * Refreshes the small home-screen widget each time the service is started. buildUpdate builds
 * fresh views from the small layout and saves the city from CityPreference under the "city" key.
 * It then calls getWeather, which writes the city as title and the "Updated:HH:mm" time, and hands
 * the same views to MiTareaAsincrona. Finally buildUpdate pushes the views to MyWidgetProvider.
 * The private helpers turn condition names, temperature strings and weather codes into texts and
 * drawables on whatever views remoteViews holds at that moment.
 */
package com.mirodex.weather;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyService extends Service {
	/**
	 * Set to the service itself in onCreate; the helpers use it to look up localized strings.
	 */
	Context context_;
	Handler handler;
	/**
	 * Replaced on every buildUpdate, so any helper that writes into it must run after buildUpdate
	 * has created it.
	 */
	RemoteViews remoteViews;
	SharedPreferences pref;
	/**
	 * Static, so one value is shared by every instance of this class. buildUpdate writes the full
	 * date into it, and getDesc then overwrites it with the HH:mm form.
	 */
	static String lastUpdated;
	private String separador = "/";
	
	@Override  
    public void onCreate() {  
        super.onCreate();
        context_ = this;
        handler = new Handler();  
	}  
	
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        // Every start request runs a full refresh, including repeated starts of a service that is
        // already running; the restart mode comes from the base class.
        buildUpdate();
        return super.onStartCommand(intent, flags, startId);
    }
    
    private String getCity() {
    	// Re-reads the default preferences on each call and also reassigns the pref field;
    	// CityPreference decides what city comes back.
    	pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	CityPreference cityPreference = new CityPreference(pref);
    	return cityPreference.getCity();
    }
	
	private void buildUpdate() {
		// Fresh views for each update, so the actions of earlier updates don't pile up in them.
		remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_pequeno);
		pref = PreferenceManager.getDefaultSharedPreferences
				(getBaseContext());
		// commit() writes synchronously, so the "city" key already holds this value when
		// getWeather and the task run.
		pref.edit().putString("city", getCity()).commit();
		Calendar cal = Calendar.getInstance();
		// Only briefly visible: getWeather calls getDesc, which replaces this with the HH:mm text.
		lastUpdated = cal.getTime().toString();
		// Must come after the views are created and before updateAppWidget, so the pushed views
		// already carry the title and the time.
		getWeather(this);
		ComponentName thisWidget = 
				new ComponentName(this, MyWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// The ComponentName form sends these same views to every widget instance of
		// MyWidgetProvider.
		manager.updateAppWidget(thisWidget, remoteViews);   
	}
	
	/**
	 * Formats the current wall-clock time and stores it in the static lastUpdated as a side
	 * effect; at 9:05 it returns "Updated:09:05".
	 */
	private static CharSequence getDesc() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		lastUpdated = sdf.format(cal.getTime());
		return ( "Updated:"+lastUpdated );
	}
	
	private CharSequence getTitle() {
		return ( getCity() );
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void getWeather(Context context) {
		remoteViews.setTextViewText(R.id.title, getTitle());
		remoteViews.setTextViewText(R.id.desc, getDesc());
		String ciudad = getCity();
		// The task gets the very views object that buildUpdate pushes, along with the small layout
		// id.
		MiTareaAsincrona task = new MiTareaAsincrona(ciudad, context,remoteViews,R.layout.widget_layout_pequeno,1,1);
		task.execute();
	}
	
    /**
     * Case-insensitive match; "RAIN" gives the localized rain text, while any name not listed,
     * such as "Snow", is returned unchanged.
     */
    private CharSequence traduce(String main) {
		CharSequence desc = main;
		if (main.equalsIgnoreCase("clouds")) {
			desc = context_.getString(R.string.weather_clouds_des);
		}
		else if (main.equalsIgnoreCase("rain")) {
			desc = context_.getString(R.string.weather_rain_des);
		}
		else if (main.equalsIgnoreCase("clear")) {
			desc = context_.getString(R.string.weather_clear_des);
		}
		return desc;
	}
	
	private String redondear(String valor) {
		// Parses the text as a double and rounds half up to a whole number; "12.6" gives "13" and
		// "-2.5" gives "-2".
		return String.valueOf(Math.round(new Double(valor)));
	}
	
	private void setWeatherIcon(int actualId, long sunrise, long sunset, int icono){
	    // Groups weather codes by hundreds; 501 gives 5, which selects the rainy text.
	    int id = actualId / 100;  
	    String icon = "";  
	    if(actualId == 800){  
	        long currentTime = new Date().getTime();
	        if(sunset == 0 && sunrise == 0) {
	        	switch(actualId) {  
		            case 2 : icon = context_.getString(R.string.weather_thunder_des);  
		                     break;  
		            case 3 : icon = context_.getString(R.string.weather_drizzle_des);  
		                     break;  
		            case 7 : icon = context_.getString(R.string.weather_foggy_des);  
		                     break;  
		            case 8 : icon = context_.getString(R.string.weather_cloudy_des);  
		                     break;  
		            case 6 : icon = context_.getString(R.string.weather_snowy_des);  
		                     break;  
		            case 5 : icon = context_.getString(R.string.weather_rainy_des);  
		                     break;
		            default: icon = context_.getString(R.string.weather_sunny_des);
		          }
	        }
	        else {
		        // Both bounds are in milliseconds; the current time counts as day from sunrise up
		        // to, but not including, sunset.
		        if(currentTime>=sunrise && currentTime<sunset) {  
		            icon = context_.getString(R.string.weather_sunny_des);  
		        } else {  
		            icon = context_.getString(R.string.weather_clear_night_des);
		        }
	        }
	    } else {
	        switch(id) {  
	            case 2 : icon = context_.getString(R.string.weather_thunder_des);  
	                     break;  
	            case 3 : icon = context_.getString(R.string.weather_drizzle_des);  
	                     break;  
	            case 7 : icon = context_.getString(R.string.weather_foggy_des);  
	                     break;  
	            case 8 : icon = context_.getString(R.string.weather_cloudy_des);  
	                     break;  
	            case 6 : icon = context_.getString(R.string.weather_snowy_des);  
	                     break;  
	            case 5 : icon = context_.getString(R.string.weather_rainy_des);  
	                     break;  
	          }  
	    }
	    // A code whose group is not listed leaves icon empty, so the text view is cleared.
	    remoteViews.setTextViewText(icono, icon);
	}
	
	private void setWeatherImageIcon(int actualId, long sunrise, long sunset, int icono){
	    // Same grouping as setWeatherIcon, but it picks a drawable id; 211 gives 2, which selects
	    // the thunder image.
	    int id = actualId / 100;  
	    int icon = 0;
	    if(actualId == 800) {
	        long currentTime = new Date().getTime();  
	        if(sunset == 0 && sunrise == 0) {
	        	switch(actualId) {
		            case 2 : icon = R.drawable.thunder_lightning_storm_icon;
		                     break;  
		            case 3 : icon = R.drawable.sleet_icon;
		                     break;  
		            case 7 : icon = R.drawable.sleet_icon;
		                     break;  
		            case 8 : icon = R.drawable.cloudy_partly_icon;
		                     break;  
		            case 6 : icon = R.drawable.snow_icon;
		                     break;  
		            case 5 : icon = R.drawable.rain_icon;
		                     break;
		            default: icon = R.drawable.sunny_icon;
		          }
	        }
	        else {
		        if(currentTime>=sunrise && currentTime<sunset) {  
		            icon = R.drawable.weather_sunny_des;
		        } else {  
		            icon = R.drawable.weather_clear_night_des;
		        }  
	        }
	    } else {  
	        switch(id) {  
	            case 2 : icon = R.drawable.thunder_lightning_storm_icon;
	                     break;
	            case 3 : icon = R.drawable.sleet_icon;
	                     break;  
	            case 7 : icon = R.drawable.sleet_icon;
	                     break;  
	            case 8 : icon = R.drawable.cloudy_partly_icon;
	                     break;  
	            case 6 : icon = R.drawable.snow_icon;
	                     break;  
	            case 5 : icon = R.drawable.rain_icon;
	                     break;
	          }  
	    }
	    // When no case matches, icon stays 0 and that value is passed as the resource.
	    remoteViews.setImageViewResource(icono, icon);
	}
 	

}
