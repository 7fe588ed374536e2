/*
 * Refreshes the large home-screen widget with the same start-driven flow as the small one, using
 * the large layout and WidgetProviderLarge. The city is saved under the "city" preference key and
 * read back from there for MiTareaAsincrona. The file also holds a rendering path: ForecastTask
 * and updateWeatherData call RemoteFetch.getJSON off the main thread and hand the JSON to
 * renderWeather on the main thread. With a non-zero tipo, renderWeather fills five numbered
 * forecast slots; with zero, it fills the current-conditions fields. Icons and texts for weather
 * codes come from setWeatherIcon and setWeatherImageIcon.
 */
package com.mirodex.weather;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class MyServiceLarge extends Service {
	Context context_;
	/**
	 * Created in onCreate, which runs on the main thread, so Runnables posted to it run there too,
	 * where Toasts and renderWeather's view updates belong.
	 */
	Handler handler;
	RemoteViews remoteViews;
	SharedPreferences pref;
	/**
	 * Static and shared by every instance of this class; buildUpdate sets the full date and
	 * getDesc then overwrites it with HH:mm.
	 */
	static String lastUpdated;
	/**
	 * Appended after each rounded maximum temperature in the forecast slots.
	 */
	private String separador = "/";
	
	@Override  
    public void onCreate() {  
        super.onCreate();
        context_ = this;
        handler = new Handler();  
	}  
	
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        // Each start request, including repeats on a running service, runs a full refresh; the
        // restart mode comes from the base class.
        buildUpdate();
        return super.onStartCommand(intent, flags, startId);
    }
    
    private String getCity() {
    	pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	CityPreference cityPreference = new CityPreference(pref);
    	return cityPreference.getCity();
    }
	
	private void buildUpdate() {
		// Fresh views for each update, so the actions of earlier updates don't pile up in them.
		remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_large);
		pref = PreferenceManager.getDefaultSharedPreferences
				(getBaseContext());
		// commit() is synchronous, so getWeather reads this value back from the "city" key
		// immediately afterwards.
		pref.edit().putString("city", getCity()).commit();
		Calendar cal = Calendar.getInstance();
		lastUpdated = cal.getTime().toString();
		// Must come after the views are created and before updateAppWidget, so the pushed views
		// already carry the title and the time.
		getWeather(this);
		ComponentName thisWidget = 
				new ComponentName(this, WidgetProviderLarge.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Sends these views to every widget instance of WidgetProviderLarge.
		manager.updateAppWidget(thisWidget, remoteViews);   
	}
	
	/**
	 * Stores the HH:mm time in lastUpdated as a side effect; at 18:30 it returns "Updated:18:30".
	 */
	private static CharSequence getDesc() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		lastUpdated = sdf.format(cal.getTime());
		return ( "Updated:"+lastUpdated );
	}
	
	private CharSequence getTitle() {
		// Reads the same CityPreference as getCity and also reassigns the pref field.
		pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		CityPreference cityPreference = new CityPreference(pref);
		return ( cityPreference.getCity() );
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// No binding; the service is only started.
		return null;
	}
	
	private void getWeather(Context context) {
		remoteViews.setTextViewText(R.id.title, getTitle());
		remoteViews.setTextViewText(R.id.desc, getDesc());
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// buildUpdate has just committed getCity() under "city", so this returns that stored
		// value; the getCity() fallback is used only when the key is absent.
		String ciudad = pref.getString("city", getCity());
		MiTareaAsincrona task = new MiTareaAsincrona(
				ciudad, context, remoteViews, R.layout.widget_layout_large, 1, 3);
		task.execute();
	}
	
	/**
	 * Runs the fetch in doInBackground, off the main thread, with type 1, and renders the result
	 * in onPostExecute on the main thread. A null result makes renderWeather's first lookup throw,
	 * and renderWeather's own catch logs that exception.
	 */
	private class ForecastTask extends AsyncTask<Void,Integer,JSONObject> { 
		String ciudad = "";
		public  ForecastTask(String ciudad_) {
			ciudad = ciudad_;
		}
	    @Override
	    protected JSONObject doInBackground(Void... params) {
	        //ponemos nuestra tarea en background
	        return RemoteFetch.getJSON(context_, ciudad, 1);
	    }
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }
	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onPostExecute(JSONObject result) {
	    	renderWeather(result,1);
	    }
	 
	    @Override
	    protected void onCancelled() {
	        // Runs on the main thread once the task is cancelled.
	        Toast.makeText(MyServiceLarge.this, "Tarea cancelada!", Toast.LENGTH_SHORT).show();
	    }  
	}
	
	/**
	 * Fetches on a plain background thread, then posts every UI step through handler, so Toasts
	 * and view updates run on the main thread; city and tipo are final because the anonymous
	 * classes capture them.
	 */
	private void updateWeatherData(final String city, final int tipo){  
		new Thread(){  
		    public void run(){  
		        final JSONObject json = RemoteFetch.getJSON(context_, city, tipo);  
		        // A null result shows a "place not found" Toast instead of rendering.
		        if(json == null){  
		            handler.post(new Runnable(){  
		                public void run(){  
		                    Toast.makeText(context_, context_.getString(R.string.place_not_found),  
		                    		Toast.LENGTH_LONG).show();  
		                }  
		            });  
		        } else {  
		            handler.post(new Runnable(){  
		                public void run() {
		                    renderWeather(json, tipo);  
		                }  
		            });  
		        }  
		    }  
		}.start();  
	}
	
	/**
	 * Writes into the current remoteViews only; it does not itself call AppWidgetManager. Any
	 * exception thrown inside, whether a missing key, a bad number or a short list, jumps to the
	 * catch, so fields written before that point stay set and later ones keep their old text.
	 */
	private void renderWeather(JSONObject json, int tipo){  
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context_);
			Log.i("","metrics:"+pref.getBoolean("metrics", false));
			String metricas = "";
			// The "metrics" flag picks the unit text appended to temperatures; it defaults to
			// false, which gives the Fahrenheit text.
			if( pref.getBoolean("metrics", false)) {
				metricas = context_.getString(R.string.centigrados);
			} else {
				metricas = context_.getString(R.string.farenheit);
			}
			// A non-zero tipo expects the forecast shape (city, cnt, list); zero expects the
			// current-weather shape (name, sys, weather, main).
			if ( 0 != tipo ) {
				JSONObject json_city = json.getJSONObject("city");
			    Log.i("log_tag", json_city.getString("name") );
			    int dias = json.getInt("cnt");
			    JSONArray jArray = new JSONArray(json.getString("list"));
			    // Runs cnt times, so list must hold at least cnt entries. Days after the fifth are
			    // parsed and logged but have no slot to fill.
			    for(int i=0;i<dias;i++) {
			    	JSONObject json_data = jArray.getJSONObject(i);
			    	JSONArray jArrayDetails = json_data.getJSONArray("weather");
			    	// Every entry of the day's weather array rewrites the same slot, so when a day
			    	// has several entries, the last one is what shows.
			    	for(int j=0;j<jArrayDetails.length();j++){
					    	JSONObject json_data2 = jArrayDetails.getJSONObject(j);
					    	Log.i("log_tag", "weather description:" + json_data2.getString("description").toUpperCase());
					    	Log.i("log_tag", "weather main:" + json_data2.getString("main").toUpperCase());
					    	Log.i("log_tag", "weather id:" + json_data2.getInt("id"));
					    	Log.i("log_tag", "icon:" + json_data2.getString("icon"));
					    	Log.i("log_tag", "dt:" + json_data.getLong("dt"));
					    	if ( 0==i ) {
					    		remoteViews.setTextViewText(R.id.description1,
					    				traduce(json_data2.getString("main")));
					    		// dt is in seconds and Date wants milliseconds, hence the 1000L
					    		// factor. "EEE" gives the short weekday name in the default
					    		// locale.
					    		Date date = new Date(json_data.getLong("dt")*1000L);
					    		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					    		String dateText = sdf.format(date);
					    		remoteViews.setTextViewText(R.id.fecha1,dateText);
					    		// Sun times are passed as 0, so for a code 800 forecast day the
					    		// day/night test is skipped and the sunny text and image are used.
					    		setWeatherIcon(json_data2.getInt("id"),0,0,R.id.weather_icon1);
					    		setWeatherImageIcon(json_data2.getInt("id"),0,0,R.id.weather_image_icon1);
					    	}
					    	if ( 1==i ) {
					    		remoteViews.setTextViewText(R.id.description2,
					    				traduce(json_data2.getString("main")));
					    		Date date = new Date(json_data.getLong("dt")*1000L);
					    		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					    		String dateText = sdf.format(date);
					    		remoteViews.setTextViewText(R.id.fecha2,dateText);
					    		setWeatherIcon(json_data2.getInt("id"),0,0,R.id.weather_icon2);
					    		setWeatherImageIcon(json_data2.getInt("id"),0,0,R.id.weather_image_icon2);
					    	}
					    	if ( 2==i ) {
					    		remoteViews.setTextViewText(R.id.description3,
					    				traduce(json_data2.getString("main")));
					    		Date date = new Date(json_data.getLong("dt")*1000L);
					    		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					    		String dateText = sdf.format(date);
					    		remoteViews.setTextViewText(R.id.fecha3,dateText);
					    		setWeatherIcon(json_data2.getInt("id"),0,0,R.id.weather_icon3);
					    		setWeatherImageIcon(json_data2.getInt("id"),0,0,R.id.weather_image_icon3);
					    	}
					    	if ( 3==i ) {
					    		remoteViews.setTextViewText(R.id.description4,
					    				traduce(json_data2.getString("main")));
					    		Date date = new Date(json_data.getLong("dt")*1000L);
					    		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					    		String dateText = sdf.format(date);
					    		remoteViews.setTextViewText(R.id.fecha4,dateText);
					    		setWeatherIcon(json_data2.getInt("id"),0,0,R.id.weather_icon4);
					    		setWeatherImageIcon(json_data2.getInt("id"),0,0,R.id.weather_image_icon4);
					    	}
					    	if ( 4==i ) {
					    		remoteViews.setTextViewText(R.id.description5,
					    				traduce(json_data2.getString("main")));
					    		Date date = new Date(json_data.getLong("dt")*1000L);
					    		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
					    		String dateText = sdf.format(date);
					    		remoteViews.setTextViewText(R.id.fecha5,dateText);
					    		setWeatherIcon(json_data2.getInt("id"),0,0,R.id.weather_icon5);
					    		setWeatherImageIcon(json_data2.getInt("id"),0,0,R.id.weather_image_icon5);
					    	}
					    }

				    // Humidity and pressure are read from the day object, not from the weather
				    // array, so this runs once per day.
				    Log.i("log_tag",context_.getResources().getString(R.string.humedad)+
				    		json_data.getString("humidity")+
				            context_.getResources().getString(R.string.presion)+
				            json_data.getString("pressure"));
				    
				 	JSONObject jTemp = json_data.getJSONObject("temp");  
			    	if ( 0==i ) {
					 	Log.i("log_tag", "tempmin:" + jTemp.getString("min"));
					 	Log.i("log_tag", "tempmax:" + jTemp.getString("max"));
					 	// The minimum carries the unit and the maximum carries the separator;
					 	// "12.6" and "20.4" become "13" plus the unit text and "20/".
					 	remoteViews.setTextViewText(R.id.tempmin1,
						 		redondear(jTemp.getString("min"))+metricas);
						remoteViews.setTextViewText(R.id.tempmax1,
						 		redondear(jTemp.getString("max"))+separador);

					}
				 	
				 	if ( 1==i ) {
					 	Log.i("log_tag", "tempmin:" + jTemp.getString("min"));
					 	Log.i("log_tag", "tempmax:" + jTemp.getString("max"));
					 	remoteViews.setTextViewText(R.id.tempmin2,
						 		redondear(jTemp.getString("min"))+metricas);
						remoteViews.setTextViewText(R.id.tempmax2,
						 		redondear(jTemp.getString("max"))+separador);

					}
				 	if ( 2==i ) {
					 	Log.i("log_tag", "tempmin:" + jTemp.getString("min"));
					 	Log.i("log_tag", "tempmax:" + jTemp.getString("max"));
					 	remoteViews.setTextViewText(R.id.tempmin3,
						 		redondear(jTemp.getString("min"))+metricas);
						remoteViews.setTextViewText(R.id.tempmax3,
						 		redondear(jTemp.getString("max"))+separador);

					}
				 	if ( 3==i ) {
					 	Log.i("log_tag", "tempmin:" + jTemp.getString("min"));
					 	Log.i("log_tag", "tempmax:" + jTemp.getString("max"));
					 	remoteViews.setTextViewText(R.id.tempmin4,
						 		redondear(jTemp.getString("min"))+metricas);
						remoteViews.setTextViewText(R.id.tempmax4,
						 		redondear(jTemp.getString("max"))+separador);

					}
				 	if ( 4==i ) {
					 	Log.i("log_tag", "tempmin:" + jTemp.getString("min"));
					 	Log.i("log_tag", "tempmax:" + jTemp.getString("max"));
					 	remoteViews.setTextViewText(R.id.tempmin5,
						 		redondear(jTemp.getString("min"))+metricas);
						remoteViews.setTextViewText(R.id.tempmax5,
						 		redondear(jTemp.getString("max"))+separador);

					}
			    }
			} else {
				// Shows the city name in upper case followed by the country code, for example
				// "MADRID, ES".
				remoteViews.setTextViewText(R.id.city_field,
						json.getString("name").toUpperCase() + 
						", " + json.getJSONObject("sys").getString("country"));
				
				JSONObject details = json.getJSONArray("weather").getJSONObject(0);
				JSONObject main = json.getJSONObject("main");
				
				remoteViews.setTextViewText(R.id.details_field,
						details.getString("description").toUpperCase() + "\n" +
				        context_.getResources().getString(R.string.humedad) + main.getString("humidity") +"%" + "\n" +
				        context_.getResources().getString(R.string.presion) + main.getString("pressure") + " hPa" );
				
				// Uses the default locale, so 21.456 shows as "21.46" or "21,46" depending on that
				// locale, followed by the unit text.
				remoteViews.setTextViewText(R.id.current_temperature_field,
						String.format("%.2f", main.getDouble("temp"))+metricas);
				
				DateFormat df = DateFormat.getDateTimeInstance();
				// dt is in seconds; getLong returns a long, so the multiplication by 1000 happens
				// in long arithmetic.
				String updatedOn = df.format(new Date(json.getLong("dt")*1000));
				remoteViews.setTextViewText(R.id.updated_field,
						context_.getResources().getString(R.string.lastupdate)+  updatedOn);
				
				// sunrise and sunset are converted from seconds to milliseconds so setWeatherIcon
				// can compare them with the current time.
				setWeatherIcon(details.getInt("id"),
				        json.getJSONObject("sys").getLong("sunrise") * 1000,  
				        json.getJSONObject("sys").getLong("sunset") * 1000,R.id.weather_icon);  
			}
		    
		    Log.i("log_tag", "--------------------------------");
		} catch(Exception e) {
		    Log.i("log_tag", "*********************************");
		    Log.e("log_tag", "One or more fields not found in the JSON data:" + e.toString());
		    Log.i("log_tag", "*********************************");
		}
	}  
	
    /**
     * Case-insensitive; "Clouds", "Rain" and "Clear" map to localized texts, and any other name,
     * such as "Snow", is shown as received.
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
		// Parses as a double and rounds half up; "-2.5" gives "-2" and "7.5" gives "8". Text that
		// is not a number throws NumberFormatException.
		return String.valueOf(Math.round(new Double(valor)));
	}
	
	private void setWeatherIcon(int actualId, long sunrise, long sunset, int icono){
	    // Codes are grouped by hundreds; 721 gives 7, which selects the foggy text.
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
	    // A group not listed, such as 9 from code 900, leaves icon empty, so the text view is
	    // cleared.
	    remoteViews.setTextViewText(icono, icon);
	}
	
	private void setWeatherImageIcon(int actualId, long sunrise, long sunset, int icono){
	    // Same grouping as setWeatherIcon but yields a drawable id; 601 gives 6, which selects the
	    // snow image.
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
