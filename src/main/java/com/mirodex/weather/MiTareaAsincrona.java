/*
 * Fetches weather JSON for one city off the main thread, writes it into a RemoteViews supplied by
 * the caller, then pushes that view to a home-screen widget provider. After execute,
 * doInBackground calls RemoteFetch.getJSON with the city and tipo. onPostExecute then hands the
 * result, on the UI thread, to renderWeather. renderWeather fills either five forecast slots (tipo
 * not 0) or the current-conditions fields (tipo 0) with help from setWeatherIcon,
 * setWeatherImageIcon, traduce and redondear, and ends with pushWidgetUpdate whether or not
 * parsing succeeded. The RemoteViews is changed in place, so fields a run does not reach keep
 * whatever they held before.
 */
package com.mirodex.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type arguments are Void params, Integer progress (nothing here calls publishProgress) and a
 * JSONObject result; a null result is logged rather than rendered.
 */
public class MiTareaAsincrona extends AsyncTask <Void,Integer,JSONObject> {
	/**
	 * The city text handed unchanged to RemoteFetch.getJSON; the constructor sets it.
	 */
	String ciudad="";
	private Context context_;

	/**
	 * Appended after each rounded maximum temperature in the forecast slots, so a maximum of 25.6
	 * shows as "26/".
	 */
	private String separador="/";
	/**
	 * The caller's view set: every render step writes into it, and pushWidgetUpdate sends it to
	 * the widget manager.
	 */
	RemoteViews remoteViews ;
	private int tipo; //0 actual, otro valor: previsión
	/**
	 * Selects the provider in pushWidgetUpdate: 1, 2 and 3 pick the three providers, and any other
	 * value falls back to MyWidgetProvider.
	 */
	int tipoWidget;
	/**
	 * Assigned only inside renderWeather, where it is used to read the "metrics" flag.
	 */
	SharedPreferences pref;

	/**
	 * Only stores its arguments for the worker-thread and UI-thread steps; nothing is fetched
	 * until the task is executed.
	 */
	public MiTareaAsincrona(String city,Context context,RemoteViews remoteV,
			int layout,int tipo,int widgetType) {
		this.ciudad=city;
		this.context_=context;	
		remoteViews = remoteV;
		this.tipo=tipo;
		this.tipoWidget=widgetType;
		
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// Runs on a worker thread. tipo is passed along so one task class can ask for either kind
		// of data, and a null return goes through to onPostExecute, where renderWeather logs it.
		JSONObject json = RemoteFetch.getJSON(context_, ciudad, tipo);

		return json;
	}

	

	@Override
	protected void onProgressUpdate(Integer... valores) {
	}

	@Override
	protected void onPreExecute() {
		// Esto se ejecuta en el hilo de la interfaz
		// antes de empezar la tarea asíncrona
	}

	/**
	 * AsyncTask calls this on the UI thread only for a task that was not cancelled.
	 */
	@Override
	protected void onPostExecute(JSONObject json) {

		// Esto se ejecuta en el hilo de la interfaz
		// cuando ya hemos terminado
		//renderizar en pantalla
		
	    renderWeather(json,tipo);

	}



	
	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, so renderWeather and
	 * pushWidgetUpdate are skipped and the widget keeps its previous content.
	 */
	@Override
	protected void onCancelled() {
		// Esto se ejecuta en el hilo de la interfaz
		// cuando se cancela la tarea
	}
	
	/**
	 * tipo selects the forecast branch (non-zero) or the current-conditions branch (0). Missing or
	 * mistyped JSON fields throw, and the exception is caught and logged, so views written before
	 * the failure keep their new text while the rest keep their old text.
	 */
	private void renderWeather(JSONObject json,int tipo) {
		if (json != null) {
			Log.i("log_tag", "json:" + json.toString());

			try {

				
				 pref = PreferenceManager.getDefaultSharedPreferences(context_);
			     Log.i("","metrics:"+pref.getBoolean("metrics", false));

				String metricas;
				 // A true "metrics" flag selects the centigrados suffix; false or unset selects
				 // the farenheit suffix. Only the unit text appended to temperatures changes; the
				 // numbers are shown as received.
				 if(pref.getBoolean("metrics", false)){
					 metricas=context_.getString(R.string.centigrados);
				 }else{
					 metricas=context_.getString(R.string.farenheit);
				 }
	
				if (tipo!=0){
					
				JSONObject json_city = json.getJSONObject("city");
				Log.i("log_tag", json_city.getString("name"));
				int dias;
				// The day count comes from cnt, not from the list length: a cnt larger than the
				// list makes getJSONObject throw, and the outer catch logs it after the earlier
				// days are filled.
				dias = json.getInt("cnt");
				// The list is read back as a string and parsed again into a JSONArray.
				JSONArray jArray = new JSONArray(json.getString("list"));
				// Only days 0 to 4 have widget slots; any later days are only logged.
				for (int dia = 0; dia < dias; dia++) {

					JSONObject json_data = jArray.getJSONObject(dia);
					JSONArray jArrayDetails = json_data.getJSONArray("weather");
					// Every weather entry of a day rewrites the same slot, so when a day has
					// several entries the last one is what the widget shows.
					for (int k = 0; k < jArrayDetails.length(); k++) {
						JSONObject json_data2 = jArrayDetails
								.getJSONObject(k);
						Log.i("log_tag", "weather description:" + json_data2.getString("description").toUpperCase());
						Log.i("log_tag", "weather main:" + json_data2.getString("main").toUpperCase());
						Log.i("log_tag", "weather id:" + json_data2.getInt("id"));
						Log.i("log_tag", "icon:" + json_data2.getString("icon"));
						Log.i("log_tag", "dt:" + json_data.getLong("dt"));
						Log.i("log_tag",
								"------------------------------");
						// Day n fills slot n+1: description text via traduce, weekday, text icon
						// and image icon. Passing 0 for sunrise and sunset makes
						// setWeatherImageIcon use the id table and the 800 text default to sunny.
						if (dia == 0) {
							remoteViews.setTextViewText(
									R.id.description1 ,traduce(json_data2.getString("main")));
							// dt is in seconds and Date expects milliseconds, so 1000 becomes
							// 1000000. "EEE" gives the short weekday name in the default locale
							// and time zone, upper-cased.
							Date date = new Date(json_data.getLong("dt") * 1000); //para sacar el dia
							String dateText = new SimpleDateFormat("EEE").format(date).toUpperCase();
							remoteViews.setTextViewText(R.id.fecha1 ,dateText);
							setWeatherIcon(json_data2.getInt("id"), 0,0,R.id.weather_icon1);
							setWeatherImageIcon(json_data2.getInt("id"), 0,0,R.id.weather_image_icon1);
						}
						if (dia == 1) {
							remoteViews.setTextViewText(
									R.id.description2 ,traduce(json_data2.getString("main")));
							
							Date date = new Date(json_data.getLong("dt") * 1000); //para sacar el dia
							String dateText = new SimpleDateFormat("EEE").format(date).toUpperCase();

							remoteViews.setTextViewText(R.id.fecha2 ,dateText);
							setWeatherIcon(json_data2.getInt("id"), 0,0,R.id.weather_icon2);
							setWeatherImageIcon(json_data2.getInt("id"), 0,0,R.id.weather_image_icon2);							
						}
						if (dia == 2) {
							remoteViews.setTextViewText(
									R.id.description3 ,traduce(json_data2.getString("main")));
							
							Date date = new Date(json_data.getLong("dt") * 1000); //para sacar el dia
							String dateText = new SimpleDateFormat("EEE").format(date).toUpperCase();

							remoteViews.setTextViewText(R.id.fecha3 ,dateText);
							setWeatherIcon(json_data2.getInt("id"), 0,0,R.id.weather_icon3);
							setWeatherImageIcon(json_data2.getInt("id"), 0,0,R.id.weather_image_icon3);
						}
						if (dia == 3) {
							remoteViews.setTextViewText(
									R.id.description4 ,traduce(json_data2.getString("main"))); 
							Date date = new Date(json_data.getLong("dt") * 1000); //para sacar el dia
							String dateText = new SimpleDateFormat("EEE").format(date).toUpperCase();

							remoteViews.setTextViewText(R.id.fecha4 ,dateText);
							setWeatherIcon(json_data2.getInt("id"), 0,0,R.id.weather_icon4);
							setWeatherImageIcon(json_data2.getInt("id"), 0,0,R.id.weather_image_icon4);

						}
						if (dia == 4) {
							remoteViews.setTextViewText(
									R.id.description5 ,traduce(json_data2.getString("main"))); 
							Date date = new Date(json_data.getLong("dt") * 1000); //para sacar el dia
							String dateText = new SimpleDateFormat("EEE").format(date).toUpperCase();

			                remoteViews.setTextViewText(R.id.fecha5 ,dateText);
							setWeatherIcon(json_data2.getInt("id"), 0,0,R.id.weather_icon5);
							setWeatherImageIcon(json_data2.getInt("id"), 0,0,R.id.weather_image_icon5);
						}
					}

					// para humedad y presion
					Log.i("log_tag", context_.getResources().getString(
							R.string.humedad)+ json_data.getString("humidity")
									+ context_.getResources()
											.getString(R.string.presion)
									+ json_data.getString("pressure"));

					// temperaturas
					JSONObject jTemp = json_data.getJSONObject("temp");
					// For day 0, a min of "12.4" and a max of "25.6" give "12" plus the unit
					// suffix and "26/".
					if (dia == 0) {

						Log.i("log_tag",
								"tempmin:" + jTemp.getString("min"));
						Log.i("log_tag",
								"tempmax:" + jTemp.getString("max"));

						remoteViews.setTextViewText(R.id.tempmin1,
								redondear(jTemp.getString("min"))+metricas); 
						remoteViews.setTextViewText(R.id.tempmax1,
								redondear(jTemp.getString("max"))+separador);
					}
					if (dia == 1) {
						Log.i("log_tag",
								"tempmin:" + jTemp.getString("min"));
						Log.i("log_tag",
								"tempmax:" + jTemp.getString("max"));
						remoteViews.setTextViewText(R.id.tempmin2,
								redondear(jTemp.getString("min"))+metricas); 
						remoteViews.setTextViewText(R.id.tempmax2,
								redondear(jTemp.getString("max"))+separador);
					}
					if (dia == 2) {

						Log.i("log_tag",
								"tempmin:" + jTemp.getString("min"));
						Log.i("log_tag",
								"tempmax:" + jTemp.getString("max"));
						remoteViews.setTextViewText(R.id.tempmin3,
								redondear(jTemp.getString("min"))+metricas); 
						remoteViews.setTextViewText(R.id.tempmax3,
								redondear(jTemp.getString("max"))+separador);
					}
					if (dia == 3) {

						Log.i("log_tag",
								"tempmin:" + jTemp.getString("min"));
						Log.i("log_tag",
								"tempmax:" + jTemp.getString("max"));
						remoteViews.setTextViewText(R.id.tempmin4,
								redondear(jTemp.getString("min"))+metricas); 
						remoteViews.setTextViewText(R.id.tempmax4,
								redondear(jTemp.getString("max"))+separador);
					}
					if (dia == 4) {

						Log.i("log_tag",
								"tempmin:" + jTemp.getString("min"));
						Log.i("log_tag",
								"tempmax:" + jTemp.getString("max"));
						remoteViews.setTextViewText(R.id.tempmin5,
								redondear(jTemp.getString("min"))+metricas); 
						remoteViews.setTextViewText(R.id.tempmax5,
								redondear(jTemp.getString("max"))+separador);
					}

				}

			   }else{//tipo hoy

				   // This inner catch swallows and logs any failure in current-conditions parsing,
				   // so the outer catch's error log is not reached for this branch.
				   try {
					   
						// Upper-cases the name and appends sys.country, e.g. "Madrid" and "ES"
						// give "MADRID, ES".
						remoteViews.setTextViewText(R.id.city_field,
								json.getString("name").toUpperCase()
										+ ", "
										+ json.getJSONObject("sys")
												.getString("country"));
	
						// Only the first weather entry supplies the description and icon id.
						JSONObject details = json.getJSONArray("weather")
								.getJSONObject(0);
						JSONObject main = json.getJSONObject("main");
						// Three lines separated by newlines: the upper-cased description, the
						// humidity label with the value and "%", and the pressure label with the
						// value and " hPa".
						remoteViews.setTextViewText(
								R.id.details_field,
								details.getString("description").toUpperCase()
										+ "\n"
										+ context_.getResources()
												.getString(R.string.humedad)
										+ main.getString("humidity")
										+ "%"
										+ "\n"
										+ context_.getResources()
												.getString(R.string.presion)
										+ main.getString("pressure") + " hPa");
	
						// Unlike the forecast slots, this value is not rounded to an integer:
						// "%.2f" uses the default locale, so 21.456 shows as "21.46" or "21,46",
						// followed by the unit suffix.
						remoteViews.setTextViewText(
								R.id.current_temperature_field,
								String.format("%.2f", main.getDouble("temp"))
										+ metricas);
						
		                // dt is converted from seconds to milliseconds and formatted in the
		                // default locale's date-time style after the lastupdate label.
		                java.text.DateFormat df = DateFormat
								.getDateTimeInstance();
						String updatedOn = df.format(new Date(json
								.getLong("dt") * 1000));
						remoteViews.setTextViewText(R.id.updated_field,
								context_.getResources().getString(
										R.string.lastupdate)
										+ updatedOn);
	               
						// sunrise and sunset are multiplied by 1000 so they share the millisecond
						// unit of the current time that setWeatherIcon compares them with. This
						// branch sets only the text icon, not the image icon.
						setWeatherIcon(
							details.getInt("id"),
							json.getJSONObject("sys").getLong("sunrise") * 1000,
							json.getJSONObject("sys").getLong("sunset") * 1000,R.id.weather_icon);
			    	}catch(Exception ex){
			    		Log.d("","No hay widget1:"+ex.toString());
			    	}
			}
			Log.i("log_tag", "--------------------------------");
			} catch (Exception e) {
				Log.i("log_tag", "*********************************");
				Log.e("log_tag",
						"One or more fields not found in the JSON data:"
								+ e.toString());
				Log.i("log_tag", "*********************************");
			}
		} else {
			Log.i("log_tag", "*********************************");
			Log.e("log_tag", "JSON a NULO");
			Log.i("log_tag", "*********************************");
		}
		
		// Runs after success, after a caught parse failure and for null json alike, so the widget
		// is always re-sent with whatever remoteViews holds at this point.
		pushWidgetUpdate(context_ );
	}
	

	/**
	 * updateAppWidget with a ComponentName replaces the views of every instance of that provider,
	 * not of one widget id.
	 */
	public void pushWidgetUpdate( Context context) { 
		ComponentName myWidget ;
		switch (tipoWidget){
		case 1: myWidget = new ComponentName(context, MyWidgetProvider.class);
		        break;
		case 2: myWidget = new ComponentName(context, WidgetProviderMedium.class);
		break;
		case 3: myWidget = new ComponentName(context, WidgetProviderLarge.class);
		break;
		
		default: myWidget = new ComponentName(context, MyWidgetProvider.class);
		}
	   
	    AppWidgetManager manager = AppWidgetManager.getInstance(context); // The AppWidgetManager is how you'll update your remote view
	    manager.updateAppWidget(myWidget, remoteViews);
	}

	
	/**
	 * Compares main with three values, ignoring case; any other value, such as "Snow", is returned
	 * unchanged and is not translated.
	 */
	private CharSequence traduce(String main) {
		if (main.equalsIgnoreCase("clouds")){
			main= context_.getString(R.string.weather_clouds_des);
		}else if (main.equalsIgnoreCase("rain")){
			main= context_.getString(R.string.weather_rain_des);
		}else if (main.equalsIgnoreCase("clear")){
			main=context_.getString(R.string.weather_clear_des);
		}
		return main;
	}

	/**
	 * Parses the text as a double and rounds half up with Math.round: "21.5" gives "22" and "-2.5"
	 * gives "-2". Text that is not a number throws NumberFormatException, which renderWeather's
	 * outer catch logs.
	 */
	private String redondear(String valor){
		return String.valueOf(Math.round(new Double(valor)));
		
	}
	
	/**
	 * Sets a text description on view icono from the id's hundreds digit: 502/100 = 5 gives the
	 * rainy text and 803/100 = 8 gives the cloudy text, while 800 takes the branch below. A digit
	 * with no case, such as 9 from 905, leaves icon at its initial value, so the view shows no
	 * description.
	 */
	private void setWeatherIcon(int actualId, long sunrise, long sunset,int icono) {
		
		String icon="";
		int id = actualId / 100;
		// For 800 with real sunrise and sunset, the text depends on whether now falls in [sunrise,
		// sunset), sunrise inclusive and sunset exclusive; with both 0 (the forecast rows) it is
		// the sunny text.
		if(actualId == 800)
		{
			// Milliseconds since the epoch, the same unit as the sunrise and sunset values the
			// callers pass.
			long currentTime = new Date().getTime();
			if(sunset==0 && sunrise==0){

				switch (actualId) {
				case 2:
					icon=context_.getString(R.string.weather_thunder_des);
					break;

				case 3:
					icon=context_.getString(R.string.weather_drizzle_des);
					break;

				case 7:
					icon=context_.getString(R.string.weather_foggy_des);
					break;
				case 5:
					icon=context_.getString(R.string.weather_rainy_des);
					break;

				case 6:
					icon=context_.getString(R.string.weather_snowy_des);
					break;
				case 8:
					icon=context_.getString(R.string.weather_cloudy_des);
					break;
				default:
					icon=context_.getString(R.string.weather_sunny_des);

				}

			}else{

				if(currentTime>=sunrise && currentTime<sunset){
					icon=context_.getString(R.string.weather_sunny_des);
				}else{
					icon=context_.getString(R.string.weather_clear_night_des);
				}

				
			}
		}
		else
		{
			switch (id) {
			case 2:
				icon=context_.getString(R.string.weather_thunder_des);
				break;

			case 3:
				icon=context_.getString(R.string.weather_drizzle_des);
				break;

			case 7:
				icon=context_.getString(R.string.weather_foggy_des);
				break;
			case 5:
				icon=context_.getString(R.string.weather_rainy_des);
				break;

			case 6:
				icon=context_.getString(R.string.weather_snowy_des);
				break;
			case 8:
				icon=context_.getString(R.string.weather_cloudy_des);
				break;

			}
		}
		
		remoteViews.setTextViewText(icono, icon);
	}
	
	/**
	 * When sunrise and sunset are both 0, the drawable comes from the full id via dimeIcono.
	 * Otherwise the id is ignored and only day or night is chosen, with sunrise inclusive and
	 * sunset exclusive against the current time.
	 */
	private void setWeatherImageIcon(int actualId, long sunrise, long sunset,int icono) {
		int icon=0;
		long currentTime = new Date().getTime();
		if(sunset==0 && sunrise==0){
		icon=dimeIcono(actualId);
		}else{
		if(currentTime>=sunrise && currentTime<sunset){
			icon=R.drawable.weather_sunny_des;
		}else{
			icon=R.drawable.weather_clear_night_des;
		}
		}
	
		remoteViews.setImageViewResource(icono, icon);
	}

	/**
	 * Maps exact ids to drawables in groups: the listed 2xx ids to thunder, 3xx to sleet, 500 to
	 * 504 to light rain, 511 to freezing rain, 520 to 531 to rain, 6xx to snow, 7xx to hazy, 800
	 * to sunny, 801 to partly cloudy, 802 to cloudy, 803 and 804 to broken clouds, 900 to 906 to
	 * tornado, and 951 to 962 to sunny. Any id not listed, such as 250, gives no_icon.
	 */
	private int dimeIcono(int actualId){
		int icon=0;
		switch(actualId) {
        case 200:  
        	icon=R.drawable.thunder_lightning_storm_icon;    
            break;  
        case 201:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 202:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 210:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 211:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 212:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 221:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 230:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 231:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 232:  
        	 icon=R.drawable.thunder_lightning_storm_icon;
            break;  
        case 300:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 301:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 302:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 310:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 311:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 312:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 313:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 314:  
        	 icon=R.drawable.sleet_icon;
            break;  
        case 321:  
        	 icon=R.drawable.sleet_icon;
            break; 
        case 500:  
        	 icon=R.drawable.light_rain_icon;
            break;  
        case 501:  
        	 icon=R.drawable.light_rain_icon;
            break;  
        case 502:  
        	 icon=R.drawable.light_rain_icon;
            break;  
        case 503:  
        	 icon=R.drawable.light_rain_icon;
            break;  
        case 504:  
        	 icon=R.drawable.light_rain_icon;
            break;  
        case 511:  
        	 icon=R.drawable.freezing_rain_icon;
            break;  
        case 520:  
        	 icon=R.drawable.rain_icon;
            break;  
        case 521:  
        	 icon=R.drawable.rain_icon;
            break;  
        case 522:  
        	 icon=R.drawable.rain_icon;
            break;  
        case 531:  
        	 icon=R.drawable.rain_icon;
            break;          
        case 600:  
        	 icon=R.drawable.snow_icon;      //icon snow
            break;  
        case 601:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 602:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 611:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 612:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 615:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 616:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 620:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 621:  
        	 icon=R.drawable.snow_icon;
            break;  
        case 622:  
        	 icon=R.drawable.snow_icon;
            break;
        case 701:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 711:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 721:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 731:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 741:
        	icon=R.drawable.hazy_icon;
        	break;
        case 751:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 761:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 762:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 771:  
        	icon=R.drawable.hazy_icon;
        	break;
        case 781:  
			icon=R.drawable.hazy_icon;
			break;
        case 800:  
			icon=R.drawable.sunny_icon;
			break;
        case 801:  
			icon=R.drawable.cloudy_partly_icon;
			break;
        case 802:  
						icon=R.drawable.cloudy_icon;
						break;
        case 803:  
			            icon=R.drawable.broken_clouds_icon;
			break;
        case 804:  
			            icon=R.drawable.broken_clouds_icon;
			break;
        case 900:  
            icon=R.drawable.tornado_icon;
            break;
        case 901:  
	        icon=R.drawable.tornado_icon;
			break;
        case 902:  
            icon=R.drawable.tornado_icon;
            break;
        case 903:  
            icon=R.drawable.tornado_icon;
            break;
        case 904:  
            icon=R.drawable.tornado_icon;
            break;
        case 905:  
            icon=R.drawable.tornado_icon;
            break;
        case 906:  
            icon=R.drawable.tornado_icon;
            break;   
        case 951:
        	icon=R.drawable.sunny_icon;
        	break;
        case 952:
        	icon=R.drawable.sunny_icon;
        	break;
        case 953:
        	icon=R.drawable.sunny_icon;
        	break;
        case 954:
        	icon=R.drawable.sunny_icon;
        	break;
        case 955:
        	icon=R.drawable.sunny_icon;
        	break;
        case 956:
        	icon=R.drawable.sunny_icon;
        	break;
        case 957:
        	icon=R.drawable.sunny_icon;
        	break;
        case 958:
        	icon=R.drawable.sunny_icon;
        	break;
        case 959:
        	icon=R.drawable.sunny_icon;
        	break;
        case 960:
        	icon=R.drawable.sunny_icon;
        	break;
        case 961:
        	icon=R.drawable.sunny_icon;
        	break;
        case 962:
        	icon=R.drawable.sunny_icon;
        	break;
        default:  
        	icon=R.drawable.no_icon;
		    break;
		    
}
	return icon;
	}
}
