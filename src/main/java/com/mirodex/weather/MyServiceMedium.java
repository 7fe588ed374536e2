/*
 * Keeps the medium home-screen widget current whenever the service is started. Each start reads
 * the saved city, writes it back under the "city" key, and fills the title and an "Updated:HH:mm"
 * line. It then hands the city and views to MiTareaAsincrona and pushes the views to every
 * WidgetProviderMedium instance. A second path, updateWeatherData, fetches JSON on a worker thread
 * through RemoteFetch and posts it to the main handler, where renderWeather turns a
 * current-weather or daily-forecast response into texts and icons on the same shared views. The
 * handler and context_ are set in onCreate, so both paths rely on it having run first.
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
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes the medium widget (WidgetProviderMedium) with the stored city and the refresh time,
 * then starts MiTareaAsincrona with the medium layout. Every refresh works on a RemoteViews
 * object of its own.
 */
public class MyServiceMedium extends Service {

	/**
	 * Views being filled for the current refresh; buildUpdate replaces them, and getWeather,
	 * renderWeather and both icon helpers write into whichever object is current at that moment.
	 */
	RemoteViews remoteViews;
	/**
	 * Created in onCreate on the thread that runs the service callbacks, so runnables posted from
	 * the fetch thread in updateWeatherData run there and can touch views and show toasts.
	 */
	Handler handler;
	/**
	 * Reassigned by most methods right before use; it carries nothing between calls beyond the
	 * latest lookup.
	 */
	SharedPreferences pref;
	Context context_;
	/**
	 * Appended after each rounded maximum so the forecast reads as "26/" next to "14" plus the
	 * unit text.
	 */
	private String separador = "/";
	/**
	 * Static, so one value is shared by every instance; buildUpdate stores the full date text and
	 * getDesc then overwrites it with the HH:mm form.
	 */
	static String lastUpdated = null;
	
	public void onCreate() {
		super.onCreate();
		// Kept for the fetch thread and the posted runnables, which need a Context for strings,
		// resources and toasts.
		context_ = this;
		handler = new Handler();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request triggers a full refresh; the return value is whatever the base
		// Service gives.
		buildUpdate();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private String getCity() {
		pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// CityPreference wraps the default preferences; its value becomes both the stored "city"
		// entry and the widget title.
		CityPreference ciudad = new CityPreference(pref);
		return ciudad.getCity();
	}
	
	private void buildUpdate() {
		
		// Fresh views for each update, so the actions of earlier updates don't pile up in them.
		remoteViews = new RemoteViews(this.getPackageName(),R.layout.widget_layout_medium);
		pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Stores the city under "city" before getWeather runs, because getWeather reads that key
		// to choose the city for MiTareaAsincrona; in the reverse order the task would get the
		// previously stored value.
		pref.edit().putString("city", getCity()).commit();
		
		Calendar cal = Calendar.getInstance();
		// Full date text; getDesc replaces it with the HH:mm form during getWeather below.
		lastUpdated = cal.getTime().toString();
		
		
		getWeather(MyServiceMedium.this);
		
		ComponentName thisWidget = new ComponentName(this, WidgetProviderMedium.class);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		
		// Pushes the views as filled so far to all widgets of the WidgetProviderMedium component
		// rather than to chosen ids.
		manager.updateAppWidget(thisWidget, remoteViews);
	}
	

    /**
     * Formats the current time as hours and minutes, stores it in the shared lastUpdated and
     * returns it with a prefix, so at 09:05 the text is "Updated:09:05".
     */
    private static CharSequence getDesc() {
        Calendar cal = Calendar.getInstance();
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        lastUpdated = sdf.format(cal.getTime());
    	
    	return "Updated:" + lastUpdated;
    }
    
	
	/**
	 * Reads the same CityPreference value as getCity, so the title matches the city stored by
	 * buildUpdate.
	 */
	private CharSequence getTitle() {
       	pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	CityPreference cityPreference = new CityPreference(pref);
		
    	return cityPreference.getCity();
	}
	
	
	/**
	 * Binding is not offered; the service is driven only by start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Sets the title and time texts first, then reads the city back from preferences with the
	 * given context and starts MiTareaAsincrona with the medium layout and the current views; the
	 * two trailing numbers are passed through as they stand.
	 */
	private void getWeather(final Context context) {
		remoteViews.setTextViewText(R.id.title, getTitle());
		remoteViews.setTextViewText(R.id.desc, getDesc());
		
		
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Empty string if no city was ever stored; buildUpdate writes the key just before this
        // call, so it normally equals getCity.
        String ciudad = pref.getString("city", "");
        
    	new MiTareaAsincrona(ciudad, context, remoteViews, R.layout.widget_layout_medium, 1,2).execute();
        
		
    }

	
	
	
	
	/**
	 * RemoteFetch.getJSON is called on a new thread and its result is used right away; both
	 * outcomes are posted to the handler so toast and view work run on the handler's thread. tipo
	 * goes unchanged to the fetch and to renderWeather, so one value selects both the request and
	 * the parsing branch.
	 */
	private void updateWeatherData(final String city, final int tipo){
        new Thread() {
            public void run() {

                final JSONObject json = RemoteFetch.getJSON(context_, city, tipo);

                // A null result is reported as a place-not-found toast and the views are left as
                // they were.
                if (json == null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context_, context_.getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            renderWeather(json, tipo);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Fills remoteViews from a parsed response; any missing key, wrong type or unparsable number
     * throws inside the try and ends in the catch below, so fields set before the failure keep
     * their new values and later fields keep their old ones.
     */
    private void renderWeather(JSONObject json, int tipo) {
    	
    	try {
    		
    		pref = PreferenceManager.getDefaultSharedPreferences(context_);
  		    
    		Log.i("", "metrics:" + pref.getBoolean("metrics",false));
    		
    		String metricas = "";
      		// The "metrics" switch only picks the unit suffix; the numbers are shown as received.
      		if (pref.getBoolean("metrics",false)) {
      			metricas = context_.getString(R.string.centigrados);
      		}
      		else {
      			metricas = context_.getString(R.string.farenheit);
      		}
    		
    		// tipo 0: current weather; any other value: daily forecast
    		if (tipo == 0) {
           		
    			// Upper-cased city name plus country code, e.g. name "Madrid" and country "ES"
    			// give "MADRID, ES".
    			remoteViews.setTextViewText(R.id.city_field,
    	                json.getString("name").toUpperCase() + ", " 
    	                        + json.getJSONObject("sys").getString("country"));
    			
    	            // Only the first weather entry feeds the current-weather description and icon.
    	            JSONObject details = json.getJSONArray("weather").getJSONObject(0);
    	            JSONObject main = json.getJSONObject("main");
    	            remoteViews.setTextViewText(R.id.details_field,
    	                    details.getString("description").toUpperCase() + "\n"
    	                    + context_.getResources().getString(R.string.humedad) + main.getString("humidity") + "%" + "\n" 
    	    	            + context_.getResources().getString(R.string.presion) + main.getString("pressure") + " hPa");

    	            // Two decimals from the raw temperature in the default locale, so 21.456
    	            // becomes "21.46" followed by the unit text.
    	            remoteViews.setTextViewText(R.id.current_temperature_field,
    	                    String.format("%.2f", main.getDouble("temp")) + metricas);
    	            
    	            DateFormat df = DateFormat.getDateTimeInstance();
    	            // dt is in seconds and Date takes milliseconds, so e.g. 60 becomes 60000.
    	            String updatedOn = df.format(new Date(json.getLong("dt")*1000));
    	            remoteViews.setTextViewText(R.id.updated_field, 
    	            		context_.getResources().getString(R.string.lastupdate) + updatedOn);
    	            
    	            // Sunrise and sunset are converted to milliseconds too, so setWeatherIcon can
    	            // compare them with the current time for code 800.
    	            setWeatherIcon(details.getInt("id"),
    	                    json.getJSONObject("sys").getLong("sunrise") * 1000,
    	                    json.getJSONObject("sys").getLong("sunset") * 1000, R.id.weather_icon);
    	            
    	    		
    		}
    		
    		else {
    			
    			
    			JSONObject json_city = json.getJSONObject("city");
    			
    			Log.i("log_tag",json_city.getString("name"));
    			
    			int dias = json.getInt("cnt");
    			// The list is parsed again from its string form; cnt, not the list length, bounds
    			// the loop, so a cnt larger than the list throws and lands in the catch.
    			JSONArray jArray = new JSONArray(json.getString("list"));
    			// Only days 0 to 4 have widget slots (suffixes 1 to 5); later days are still read
    			// and logged but not shown.
    			for (int d = 0; d < dias; d++) {
    				JSONObject json_data = jArray.getJSONObject(d);
        			JSONArray jArrayDetails = json_data.getJSONArray("weather");
    	        	// Every weather entry of a day writes into the same slot, so with several
    	        	// entries the last one wins.
    	        	for(int j=0;j<jArrayDetails.length();j++){
    	        		JSONObject json_data2 = jArrayDetails.getJSONObject(j);
    	        		Log.i("log_tag" , "weather description:" + json_data2.getString("description").toUpperCase());
    	        		Log.i("log_tag" , "weather main:" + json_data2.getString("main").toUpperCase());
    	        		Log.i("log_tag" , "weather id:" + json_data2.getInt("id"));
    	        		Log.i("log_tag" , "icon:" + json_data2.getString("icon"));
    	        		
    	        		Log.i("log_tag" , "dt:" + json_data.getLong("dt"));

    	        		if (d == 0) {
    	        			// Each slot gets the localized main group, the short day name from dt
    	        			// (e.g. "Mon"), a text icon and an image icon; the zeros for sunrise
    	        			// and sunset keep a clear-sky code out of the day/night check.
    	        			remoteViews.setTextViewText(R.id.description1, traduce(json_data2.getString("main")));
    	        			Date date = new Date(json_data.getLong("dt")*1000);
    	        			String myDate = new SimpleDateFormat("EEE").format(date);
    	        			remoteViews.setTextViewText(R.id.fecha1, myDate);
        	        		
    	        			setWeatherIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_icon1);
    	        			
    	        			setWeatherImageIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_image_icon1);
    	        			
    	        		}
    	        		if (d == 1) {
    	        			remoteViews.setTextViewText(R.id.description2, traduce(json_data2.getString("main")));
    	        			Date date = new Date(json_data.getLong("dt")*1000);
    	        			String myDate = new SimpleDateFormat("EEE").format(date);
    	        			remoteViews.setTextViewText(R.id.fecha2, myDate);
    	        			setWeatherIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_icon2);
    	        			
    	        			setWeatherImageIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_image_icon2);
    	        			
    	        		}
    	        		if (d == 2) {
    	        			remoteViews.setTextViewText(R.id.description3, traduce(json_data2.getString("main")));
    	        			Date date = new Date(json_data.getLong("dt")*1000);
    	        			String myDate = new SimpleDateFormat("EEE").format(date);
    	        			remoteViews.setTextViewText(R.id.fecha3, myDate);
    	        			setWeatherIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_icon3);
    	        			
    	        			setWeatherImageIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_image_icon3);
    	        			
    	        		}
    	        		if (d == 3) {
    	        			remoteViews.setTextViewText(R.id.description4, traduce(json_data2.getString("main")));
    	        			Date date = new Date(json_data.getLong("dt")*1000);
    	        			String myDate = new SimpleDateFormat("EEE").format(date);
    	        			remoteViews.setTextViewText(R.id.fecha4, myDate);
    	        			setWeatherIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_icon4);
    	        			
    	        			setWeatherImageIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_image_icon4);
    	        			
    	        		}
    	        		if (d == 4) {
    	        			remoteViews.setTextViewText(R.id.description5, traduce(json_data2.getString("main")));
    	        			Date date = new Date(json_data.getLong("dt")*1000);
    	        			String myDate = new SimpleDateFormat("EEE").format(date);
    	        			remoteViews.setTextViewText(R.id.fecha5, myDate);
    	        			setWeatherIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_icon5);
    	        			
    	        			setWeatherImageIcon(json_data2.getInt("id"),0,0,
        	                R.id.weather_image_icon5);
    	        			
    	        		}
    	        		
    	        	}
    	        	Log.i("log_tag",context_.getResources().getString(R.string.humedad) + json_data.getString("humidity") + context_.getResources().getString(R.string.presion) + json_data.getString("pressure"));
    	        	// Forecast entries carry a temp object with min and max, and both are rounded
    	        	// to whole numbers below.
    	        	JSONObject jTemp = json_data.getJSONObject("temp");
    	        	if (d == 0) {
    	        		Log.i("log_tag","tempmin:" + jTemp.getString("min"));
        	        	Log.i("log_tag","tempmax:" + jTemp.getString("max"));
        	        	// The minimum gets the unit suffix and the maximum the separator: max
        	        	// "25.6" and min "14.2" become "26/" and "14" plus the unit.
        	        	remoteViews.setTextViewText(R.id.tempmin1,redondear(jTemp.getString("min")) + metricas);
        	        	remoteViews.setTextViewText(R.id.tempmax1,redondear(jTemp.getString("max")) + separador);
    	        	}
    	        	if (d == 1) {
    	        		Log.i("log_tag","tempmin:" + jTemp.getString("min"));
        	        	Log.i("log_tag","tempmax:" + jTemp.getString("max"));
        	        	remoteViews.setTextViewText(R.id.tempmin2,redondear(jTemp.getString("min")) + metricas);
        	        	remoteViews.setTextViewText(R.id.tempmax2,redondear(jTemp.getString("max")) + separador);
    	        	}
    	        	if (d == 2) {
    	        		Log.i("log_tag","tempmin:" + jTemp.getString("min"));
        	        	Log.i("log_tag","tempmax:" + jTemp.getString("max"));
        	        	remoteViews.setTextViewText(R.id.tempmin3,redondear(jTemp.getString("min")) + metricas);
        	        	remoteViews.setTextViewText(R.id.tempmax3,redondear(jTemp.getString("max")) + separador);
    	        	}
    	        	if (d == 3) {
    	        		Log.i("log_tag","tempmin:" + jTemp.getString("min"));
        	        	Log.i("log_tag","tempmax:" + jTemp.getString("max"));
        	        	remoteViews.setTextViewText(R.id.tempmin4,redondear(jTemp.getString("min")) + metricas);
        	        	remoteViews.setTextViewText(R.id.tempmax4,redondear(jTemp.getString("max")) + separador);
    	        	}
    	        	if (d == 4) {
    	        		Log.i("log_tag","tempmin:" + jTemp.getString("min"));
        	        	Log.i("log_tag","tempmax:" + jTemp.getString("max"));
        	        	remoteViews.setTextViewText(R.id.tempmin5,redondear(jTemp.getString("min")) + metricas);
        	        	remoteViews.setTextViewText(R.id.tempmax5,redondear(jTemp.getString("max")) + separador);
    	        	}
    	        	
    			}
    			
    			
    		}
          
            Log.i("log_tag","--------------------------------");
    	
        }
        catch(Exception e){
        	// Failures are only logged; no toast is shown and the method returns normally.
        	Log.i("log_tag","*********************************");
          Log.e("log_tag", "One or more fields not found in the JSON data:"+e.toString());
          Log.i("log_tag","*********************************");
        }
        
    }

    /**
     * Maps the groups Clouds, Rain and Clear, in any letter case, to localized strings; any other
     * value is returned as given, e.g. "Snow" stays "Snow".
     */
    private CharSequence traduce(String main) {
		if (main.equalsIgnoreCase("clouds")) {
			main= context_.getString(R.string.weather_clouds_des);
		}
		else if (main.equalsIgnoreCase("rain")) {
			main= context_.getString(R.string.weather_rain_des);
		}
		else if (main.equalsIgnoreCase("clear")) {
			main= context_.getString(R.string.weather_clear_des);
		}
		return main;
	}
    
    /**
     * Parses the text as a double and rounds half up with Math.round: "14.5" gives "15" and "-2.5"
     * gives "-2"; non-numeric text throws NumberFormatException, which renderWeather's catch
     * absorbs.
     */
    private String redondear(String valor) {
		return String.valueOf(Math.round(new Double(valor)));
	}
    
    /**
     * Picks a descriptive string from the weather code and writes it as text into the view with id
     * icono. The hundreds digit selects the group: 501 / 100 = 5 gives the rainy text and 804 the
     * cloudy text, while a group outside 2, 3, 5, 6, 7 and 8 leaves the text empty. Code 800 is
     * handled apart: with real sunrise and sunset in milliseconds it shows the sunny text when now
     * lies in [sunrise, sunset) and the clear-night text otherwise, and the zeros passed by the
     * forecast code lead to the sunny default.
     */
    private void setWeatherIcon(int actualId, long sunrise, long sunset,int icono){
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
            	case 5 : icon = context_.getString(R.string.weather_rainy_des);
            	break;
            	case 6 : icon = context_.getString(R.string.weather_snowy_des);
            	break;
            	case 7 : icon = context_.getString(R.string.weather_foggy_des);
            	break;
            	case 8 : icon = context_.getString(R.string.weather_cloudy_des);
            	break;
            	default : icon = context_.getString(R.string.weather_sunny_des);
            	break;
            	
            	}
            }
        	else {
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
                case 5 : icon = context_.getString(R.string.weather_rainy_des);
                         break;
                case 6 : icon = context_.getString(R.string.weather_snowy_des);
                         break;
                case 7 : icon = context_.getString(R.string.weather_foggy_des);
                         break;
                case 8 : icon = context_.getString(R.string.weather_cloudy_des);
                         break;
            }
        }
        remoteViews.setTextViewText(icono, icon);
    }
    
    /**
     * Follows the same code rules as setWeatherIcon but chooses a drawable and sets it as the
     * image of view icono; groups 3 and 7 share the sleet drawable, and a group with no case
     * leaves the resource id at 0.
     */
    private void setWeatherImageIcon(int actualId, long sunrise, long sunset,int icono){
        int id = actualId / 100;
        int icon = 0;
        if(actualId == 800){
            long currentTime = new Date().getTime();
            if(sunset == 0 && sunrise == 0) {
            	switch(actualId) {
            	case 2 : icon = R.drawable.thunder_lightning_storm_icon;
            	break;
            	case 3 : icon = R.drawable.sleet_icon;
            	break;
            	case 5 : icon = R.drawable.rain_icon;
            	break;
            	case 6 : icon = R.drawable.snow_icon;
            	break;
            	case 7 : icon = R.drawable.sleet_icon;
            	break;
            	case 8 : icon = R.drawable.cloudy_partly_icon;
            	break;
            	default : icon = R.drawable.sunny_icon;
            	break;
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
                case 5 : icon = R.drawable.rain_icon;
                         break;
                case 6 : icon = R.drawable.snow_icon;
                         break;
                case 7 : icon = R.drawable.sleet_icon;
                         break;
                case 8 : icon = R.drawable.cloudy_partly_icon;
                         break;
            }
        }
        remoteViews.setImageViewResource(icono, icon);
    }


}
