/*
 * Shows current weather and a five-day forecast for one city, and pushes a city change out to
 * three sizes of home-screen widget. onCreate picks the city and starts two WeatherDataTask
 * requests, one for today and one for the forecast. With the "localizacion" preference on, the
 * city comes from a geocoded network or GPS fix; otherwise it is the saved city. Each task fetches
 * JSON off the UI thread and hands it to renderWeather back on the UI thread, which fills the
 * TextViews bound in onCreateView. The two requests run independently, so either may render first,
 * and ringProgressDialog is shared state that whichever path finishes first closes.
 */
package com.mirodex.weather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment {

    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so the font already
     * exists when the icon views get their typeface.
     */
    Typeface weatherFont;

    /**
     * The numbered fields form five forecast slots. Slot n shows entry n-1 of the forecast list:
     * weekday in fechaN, condition in descriptionN, icon glyph in weathericonN, and rounded low
     * and high in tempMinN and tempMaxN.
     */
    TextView cityField, detailsField, currentTemperatureField, weatherIcon, updatedField,
            tempMin1, tempMin2, tempMin3, tempMin4, tempMin5,
            tempMax1, tempMax2, tempMax3, tempMax4, tempMax5,
            description1, description2, description3, description4, description5,
            weathericon1, weathericon2, weathericon3, weathericon4, weathericon5,
            fecha1, fecha2, fecha3, fecha4, fecha5;

    /**
     * Used by onCreate, changeCity, renderWeather and GeocoderHandler. Each launchRingDialog call
     * replaces the reference, and later dismiss calls act on the dialog it currently holds.
     */
    ProgressDialog ringProgressDialog = null;

    Handler handler = new Handler();
    JSONObject jsonAux = null;

    ImageButton imageButton;

    ImageView localizado;
    
    AppLocationService appLocationService;

    /**
     * The trailing "?" lets doInBackground append the encoded query string right after the path.
     */
    private static String OPEN_WEATHER_MAP_API = RemoteFetch.API_BASE + "weather?";
    private static String OPEN_WEATHER_MAP_API_DAYS = RemoteFetch.API_BASE + "forecast/daily?";
    
    SharedPreferences pref; 
    
    View rootView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        
        cityField = (TextView)rootView.findViewById(R.id.city_field);
        updatedField = (TextView)rootView.findViewById(R.id.updated_field);
        detailsField = (TextView)rootView.findViewById(R.id.details_field);
        currentTemperatureField = (TextView) rootView.findViewById(R.id.current_temperature_field);
        weatherIcon = (TextView)rootView.findViewById(R.id.weather_icon);
        weatherIcon.setTypeface(weatherFont);
        
        cityField.setTextColor(Color.WHITE);
        updatedField.setTextColor(Color.WHITE);
        detailsField.setTextColor(Color.WHITE);
        currentTemperatureField.setTextColor(Color.WHITE);
        weatherIcon.setTextColor(Color.WHITE);

        tempMin1 = (TextView)rootView.findViewById(R.id.tempmin1);
        tempMax1 = (TextView)rootView.findViewById(R.id.tempmax1);
        description1 = (TextView)rootView.findViewById(R.id.description1);
        weathericon1 = (TextView)rootView.findViewById(R.id.weather_icon1);
        weathericon1.setTypeface(weatherFont);
        weathericon1.setTextColor(Color.WHITE);
        fecha1 = (TextView)rootView.findViewById(R.id.fecha1);

        tempMin2 = (TextView)rootView.findViewById(R.id.tempmin2);
        tempMax2 = (TextView)rootView.findViewById(R.id.tempmax2);
        description2 = (TextView)rootView.findViewById(R.id.description2);
        weathericon2 = (TextView)rootView.findViewById(R.id.weather_icon2);
        weathericon2.setTypeface(weatherFont);
        weathericon2.setTextColor(Color.WHITE);
        fecha2 = (TextView)rootView.findViewById(R.id.fecha2);

        tempMin3 = (TextView)rootView.findViewById(R.id.tempmin3);
        tempMax3 = (TextView)rootView.findViewById(R.id.tempmax3);
        description3 = (TextView)rootView.findViewById(R.id.description3);
        weathericon3 = (TextView)rootView.findViewById(R.id.weather_icon3);
        weathericon3.setTypeface(weatherFont);
        weathericon3.setTextColor(Color.WHITE);
        fecha3 = (TextView)rootView.findViewById(R.id.fecha3);

        tempMin4 = (TextView)rootView.findViewById(R.id.tempmin4);
        tempMax4 = (TextView)rootView.findViewById(R.id.tempmax4);
        description4 = (TextView)rootView.findViewById(R.id.description4);
        weathericon4 = (TextView)rootView.findViewById(R.id.weather_icon4);
        weathericon4.setTypeface(weatherFont);
        weathericon4.setTextColor(Color.WHITE);
        fecha4 = (TextView)rootView.findViewById(R.id.fecha4);
        
        tempMin5 = (TextView)rootView.findViewById(R.id.tempmin5);
        tempMax5 = (TextView)rootView.findViewById(R.id.tempmax5);
        description5 = (TextView)rootView.findViewById(R.id.description5);
        weathericon5 = (TextView)rootView.findViewById(R.id.weather_icon5);
        weathericon5.setTypeface(weatherFont);
        weathericon5.setTextColor(Color.WHITE);
        fecha5 = (TextView)rootView.findViewById(R.id.fecha5);
        
        localizado = (ImageView) rootView.findViewById(R.id.localizado);

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The localizado image signals that the device location chooses the city. It is shown when
        // "localizacion" is true and hidden, taking no space, otherwise.
        if (pref.getBoolean("localizacion",false))
        {

            localizado.setVisibility(View.VISIBLE);
        }
        else
        {
            localizado.setVisibility(View.GONE);
        }




        addListenerOnButton(rootView);
        // Load the banner ad
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        return rootView;
    }

    private void addListenerOnButton(View rootView) {
        imageButton = (ImageButton) rootView.findViewById(R.id.refresh);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Toast.makeText(getActivity(), "Refreshing!!!",
                        Toast.LENGTH_SHORT).show();
                // Refresh reruns onCreate with a fresh empty Bundle. That reloads the font,
                // rechecks connectivity, opens a new progress dialog and repeats the whole
                // location-or-saved-city lookup along with both requests.
                onCreate(new Bundle());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Data reaches the views only later, through the task's onPostExecute on the UI thread,
        // never during this call.
        super.onCreate(savedInstanceState);
        weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "weathericons-regular-webfont.ttf");

        // Without a connection only the alert appears. The method carries on and still starts the
        // requests, which then fail inside doInBackground.
        if(!isNetworkAvailable())
        {
            mostrarDialogo();
        }

        // Opened before any branch so every branch below can close it: either here, or in
        // GeocoderHandler once an address arrives.
        launchRingDialog();


        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Log.i("","localizacion:" + pref.getBoolean("localizacion",false));
        // Lookup order is network fix first, GPS fix second, saved city last. Only the fallback
        // path and the preference-off path dismiss the dialog in this method; when a fix exists,
        // dismissal waits for GeocoderHandler.
        if (pref.getBoolean("localizacion",false)) {
            appLocationService = new AppLocationService(
                    getActivity());



            Location networkLocation = appLocationService
                    .getLocation(LocationManager.NETWORK_PROVIDER);



            if (networkLocation != null) {
                double latitude = networkLocation.getLatitude();
                double longitude = networkLocation
                        .getLongitude();

                LocationAddress locationAddress = new LocationAddress();


                // getAddressFromLocation reports back through GeocoderHandler, which saves the
                // address and starts both requests. This path starts no request itself.
                locationAddress.getAddressFromLocation(latitude, longitude,
                        getActivity(), new GeocoderHandler());


            } else {
                Log.i("Weather","La localizacion esta activada pero networkLocation=null");
                Location gpsLocation = appLocationService
                        .getLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    double latitude = gpsLocation.getLatitude();
                    double longitude = gpsLocation.getLongitude();

                    LocationAddress locationAddress = new LocationAddress();
                    locationAddress.getAddressFromLocation(latitude, longitude,
                            getActivity(), new GeocoderHandler());


                } else {
                    Log.i("Weather","La localizacion esta activada pero gpsLocation=null");
                    // Both requests use the same city: tipo 0 fetches today's conditions and tipo
                    // 1 the five-day forecast.
                    updateWeatherData(new CityPreference(getActivity()).getCity(),0);
                    updateWeatherData(new CityPreference(getActivity()).getCity(),1);
                    // Dismissed as soon as the tasks are started, not when they finish.
                    // renderWeather dismisses again when a response arrives.
                    ringProgressDialog.dismiss();
                }
            }
        } else {
            updateWeatherData(new CityPreference(getActivity()).getCity(),0);
            updateWeatherData(new CityPreference(getActivity()).getCity(),1);
            ringProgressDialog.dismiss();
        }


    }

    /**
     * Informational only: the button listener does nothing, and showing the dialog does not stop
     * onCreate from loading.
     */
    private void mostrarDialogo()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle("No Connection")
                .setMessage("No existe conexion a Internet")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Returns an empty string whatever context is passed.
     */
    private static CharSequence getDesc(Context context) {
        CharSequence desc = "";

        return desc;
    }


    /**
     * Reads "city" from the default shared preferences, giving "" when it is unset; it also
     * reassigns the pref field as a side effect.
     */
    private CharSequence getTitle(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        String ciudad = pref.getString("city", "");


        return ciudad;
    }  

    /**
     * tipo 0 asks the current-weather endpoint for one record; any other value takes the
     * daily-forecast branch below.
     */
    private void updateWeatherData(final String city,int tipo){

    	String cantidad = "1";
    	// The values come in the units that renderWeather labels.
    	String unidades = RemoteFetch.units(getActivity());
    	if (tipo==1)
    	{
    		cantidad = "5";
    		 // The "5" doubles as the routing key. WeatherDataTask.onPostExecute treats a count of
    		 // exactly "5" as the forecast response and anything else as today's data, so changing
    		 // this value also changes which branch renderWeather takes.
    		 new WeatherDataTask(city,cantidad,unidades).execute(OPEN_WEATHER_MAP_API_DAYS);
    	}
    	else
    	{
    		 new WeatherDataTask(city,cantidad,unidades).execute(OPEN_WEATHER_MAP_API);
    	}
    }

    public void launchRingDialog() 
    {



        // The two trailing true arguments make the dialog indeterminate and cancelable, so the
        // user can close it with back.
        ringProgressDialog = ProgressDialog.show(getActivity(),getActivity().getString(R.string.wait), getActivity().getString(R.string.updating), true,true);
    } 

    
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null test must run
        // before isConnected is called.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
	/**
	 * tipo 0 expects current-weather JSON with name, sys, weather, main and dt; tipo 1 expects
	 * forecast JSON with city, cnt and list. A missing field, a bad number or a short list throws,
	 * and the catch logs it and stops. Fields set before the failure keep their new text and later
	 * ones keep their old text.
	 */
	private void renderWeather(JSONObject json, int tipo) {
        String metricas = "";
	    try {

            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            Log.i("","metrics:" + pref.getBoolean("metrics",false));
            // The preference chooses the suffix text, as it chose the request's units in
            // updateWeatherData.
            if (pref.getBoolean("metrics",false)==true)
            {
                metricas = getActivity().getString(R.string.centigrados);
            }
            else
            {
                metricas = getActivity().getString(R.string.farenheit);
            }

            // Closing here on either response means whichever of the two requests lands first
            // hides the dialog.
            ringProgressDialog.dismiss();
 
            if(tipo==0)
            {
            	// DATOS DE HOY
		    	cityField.setText(json.getString("name").toUpperCase() + ", " 
		    			+ json.getJSONObject("sys").getString("country"));

                JSONObject details = json.getJSONArray("weather").getJSONObject(0);
		    	JSONObject main = json.getJSONObject("main");
                String description = details.getString("description");

                // Pressure is parsed as a float and printed back, so "1013" becomes "1013.0 mbar".
                float ipresion = Float.parseFloat(main.getString("pressure"));
                String spresion = ipresion + " mbar";
                String strPresion = getActivity().getResources().getString(R.string.presion);


		    	// Three lines: the translated description in upper case, humidity with a percent
		    	// sign, then pressure.
		    	detailsField.setText((getDescription(description)).toUpperCase()
		    			+ "\n" + getActivity().getResources().getString(R.string.humedad)+ main.getString("humidity") + "%" + "\n" 
                                + strPresion + ":" + spresion);
		    	
		    	// Two decimals in the default locale, so 21.456 shows as "21.46" followed by the
		    	// unit suffix.
		    	currentTemperatureField.setText(String.format("%.2f", main.getDouble("temp"))
		    			+ metricas);
		    			                 
		    	DateFormat df = DateFormat.getDateTimeInstance();
                              // dt is in Unix seconds and Date needs milliseconds, so 1400000000
                              // becomes 1400000000000.
                              String updatedOn = df.format(new Date(json.getLong("dt")*1000));
		    	updatedField.setText(getActivity().getResources().getString(R.string.lastupdate) + updatedOn);
		    	
		    	// Nonzero sunrise and sunset send setWeatherIcon down its day/night path, where
		    	// only the current time matters and the condition id is ignored.
		    	setWeatherIcon(details.getInt("id"),
		    			json.getJSONObject("sys").getLong("sunrise") * 1000,
		    			json.getJSONObject("sys").getLong("sunset") * 1000,weatherIcon);

                FrameLayout layout = (FrameLayout)getView().findViewById(R.id.container);
                // The background image is drawn only when "imagenfondo" is on, and it goes onto
                // rootView. The same nonzero sunrise and sunset put setFondo on its day/night
                // path.
                if (pref.getBoolean("imagenfondo",false)==true)
                {
                    setFondo(details.getInt("id"),
                            json.getJSONObject("sys").getLong("sunrise") * 1000,
                            json.getJSONObject("sys").getLong("sunset") * 1000,
                            rootView);
                }
            }
            else
            {
                // DATOS PARA LOS DIAS SIGUIENTES
                JSONObject json_city = json.getJSONObject("city");
                Log.i("log_tag",json_city.getString("name"));


                // cnt drives the loop, not the list length. Entries past index 4 are read but fill
                // no slot, and a cnt larger than the list throws at getJSONObject, ending
                // rendering in the catch.
                int dias = json.getInt("cnt");

                JSONArray jArray = new JSONArray(json.getString("list"));

                for(int i=0;i<dias;i++){

                    JSONObject json_data = jArray.getJSONObject(i);

                    JSONArray jArrayDetails = json_data.getJSONArray("weather");

                    // Every weather entry of one day writes the same slot, so when a day has
                    // several entries the last one's text and icon remain.
                    for (int j=0;j<jArrayDetails.length();j++)
                    {
                        JSONObject json_data2 = jArrayDetails.getJSONObject(j);
                        Log.i("log_tag","weather description:"+json_data2.getString("description").toUpperCase());		
                        Log.i("log_tag","weather main:"+json_data2.getString("main").toUpperCase());
                        Log.i("log_tag","weather id:"+json_data2.getInt("id"));
                        Log.i("log_tag","icon:"+json_data2.getString("icon"));
                        Log.i("log_tag","dt:"+json_data.getLong("dt"));

                        // Loop index i maps to slot i+1; only indices 0 to 4 have views.
                        if (i==0)
                        {

                            description1.setText(traduce(json_data2.getString("main")));

                                    long val = json_data.getLong("dt");

                                    // Convert to date
                                    Date date = new Date((val)*1000);
                                    // "EEE" gives the short weekday name in the default locale and
                                    // time zone, such as "Mon" for a Monday timestamp.
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                                    String dateText = sdf.format(date);

                            fecha1.setText(dateText);
                            // Zero sunrise and sunset select setWeatherIcon's id-range path, so
                            // forecast icons reflect the condition rather than the current time of
                            // day.
                            setWeatherIcon(json_data2.getInt("id"),
                                    0,
                                    0,weathericon1);

                        }
                        if (i==1)
                        {
                            description2.setText(traduce(json_data2.getString("main")));



                            long val = json_data.getLong("dt");

                            // Convert to date
                            Date date = new Date((val)*1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                            String dateText = sdf.format(date);

                            fecha2.setText(dateText);
                            setWeatherIcon(json_data2.getInt("id"),
                                    0,
                                    0,weathericon2);
                        }
                        if (i==2)
                        {
                            description3.setText(traduce(json_data2.getString("main")));

                            long val = json_data.getLong("dt");

                            // Convert to date
                            Date date = new Date((val)*1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                            String dateText = sdf.format(date);



                            fecha3.setText(dateText);
                            setWeatherIcon(json_data2.getInt("id"),
                                    0,
                                    0,weathericon3);
                        }
                        if (i==3)
                        {
                            description4.setText(traduce(json_data2.getString("main")));

                                    long val = json_data.getLong("dt");

                                    // Convert to date
                                    Date date = new Date((val)*1000);
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                                    String dateText = sdf.format(date);

                            fecha4.setText(dateText);
                            setWeatherIcon(json_data2.getInt("id"),
                                    0,
                                    0,weathericon4);
                        }
                        if (i==4)
                        {
                            description5.setText(traduce(json_data2.getString("main")));

                                    long val = json_data.getLong("dt");

                                    // Convert to date
                                    Date date = new Date((val)*1000);
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE");
                                    String dateText = sdf.format(date);

                            fecha5.setText(dateText);
                            setWeatherIcon(json_data2.getInt("id"),
                                    0,
                                    0,weathericon5);
                        }

                    }
                    						    				
		    		
		    		 // Humidity and pressure for forecast days are only logged, never shown.
		    		 Log.i("log_tag",getActivity().getResources().getString(R.string.humedad) + json_data.getString("humidity")
		    				          + getActivity().getResources().getString(R.string.presion)
		    				          + json_data.getString("pressure")
                                      );


                    JSONObject jTemp = json_data.getJSONObject("temp");
                    						    	
                    if(i==0)
                    {
                         // Min & Max temperatures
                         Log.i("log_tag","tempmin:" + jTemp.getString("min"));
                         Log.i("log_tag","tempmax:" + jTemp.getString("max"));
                         // redondear rounds the text to a whole number before the suffix is added,
                         // so "21.5" shows as "22" plus the unit.
                         tempMin1.setText(redondear(jTemp.getString("min"))+ metricas);
                         tempMax1.setText(redondear(jTemp.getString("max"))+ metricas);
                    }
                    if(i==1)
                    {
                        // Min & Max temperatures
                        Log.i("log_tag","tempmin:" + jTemp.getString("min"));
                        Log.i("log_tag","tempmax:" + jTemp.getString("max"));
                        tempMin2.setText(redondear(jTemp.getString("min"))+ metricas);
                        tempMax2.setText(redondear(jTemp.getString("max"))+ metricas);
                    }
                    if(i==2)
                    {
                        // Min & Max temperatures
                        Log.i("log_tag","tempmin:" + jTemp.getString("min"));
                        Log.i("log_tag","tempmax:" + jTemp.getString("max"));
                        tempMin3.setText(redondear(jTemp.getString("min"))+ metricas);
                        tempMax3.setText(redondear(jTemp.getString("max"))+ metricas);
                    }
                    if(i==3)
                    {
                        // Min & Max temperatures
                        Log.i("log_tag","tempmin:" + jTemp.getString("min"));
                        Log.i("log_tag","tempmax:" + jTemp.getString("max"));
                        tempMin4.setText(redondear(jTemp.getString("min"))+ metricas);
                        tempMax4.setText(redondear(jTemp.getString("max"))+ metricas);
                    }
                    if(i==4)
                    {
                        // Min & Max temperatures
                        Log.i("log_tag","tempmin:" + jTemp.getString("min"));
                        Log.i("log_tag","tempmax:" + jTemp.getString("max"));
                        tempMin5.setText(redondear(jTemp.getString("min"))+ metricas);
                        tempMax5.setText(redondear(jTemp.getString("max"))+ metricas);
                    }
                }
            }


	    }catch(Exception e){

            // Any exception thrown above is caught here, including NumberFormatException from
            // redondear and JSONException from a short list.
            Log.e("SimpleWeather", "One or more fields not found in the JSON data:" + e.toString());

	    }
	}

    /**
     * Compares the trimmed text, ignoring case, against nine fixed phrases and returns the
     * matching localized string. Anything else comes back unchanged, including its surrounding
     * spaces.
     */
    private String getDescription(String description) {
        if(description.trim().equalsIgnoreCase("sky is clear"))
            description = getActivity().getResources().getString(R.string.claro);
        else if(description.trim().equalsIgnoreCase("few clouds"))
            description = getActivity().getResources().getString(R.string.nuboso);
        else if(description.trim().equalsIgnoreCase("scattered clouds"))
            description = getActivity().getResources().getString(R.string.nubes);
        else if(description.trim().equalsIgnoreCase("broken clouds"))
            description = getActivity().getResources().getString(R.string.broken);
        else if(description.trim().equalsIgnoreCase("shower rain"))
            description = getActivity().getResources().getString(R.string.srain);
        else if(description.trim().equalsIgnoreCase("Rain"))
            description = getActivity().getResources().getString(R.string.rain);
        else if(description.trim().equalsIgnoreCase("Thunderstorm"))
            description = getActivity().getResources().getString(R.string.tormenta);
        else if(description.trim().equalsIgnoreCase("snow"))
            description = getActivity().getResources().getString(R.string.nieve);
        else if(description.trim().equalsIgnoreCase("mist"))
            description = getActivity().getResources().getString(R.string.niebla);

        return description;
    }

    /**
     * Maps only "clouds", "rain" and "clear", in any case, to localized text. Other main values
     * such as "Snow" pass through exactly as given.
     */
    private CharSequence traduce(String main) {
        if (main.equalsIgnoreCase("clouds"))
        {
            main = getActivity().getString(R.string.weather_clouds_des);
        }
        else if (main.equalsIgnoreCase("rain"))
        {
            main = getActivity().getString(R.string.weather_rain_des);
        }
        else if (main.equalsIgnoreCase("clear"))
        {
            main = getActivity().getString(R.string.weather_clear_des);
        }

        return main;
    }

    /**
     * Math.round rounds halves upward, so "21.5" gives 22 and "-3.5" gives -3. Non-numeric text
     * throws NumberFormatException, which renderWeather's catch absorbs.
     */
    private String redondear(String valor)
	 {
		  Double d = new Double(valor);
		  long round = Math.round(d.doubleValue());

		  return String.valueOf(round);
	 }

    private void setFondo(int actualId, long sunrise, long sunset,View fl)
    {
        ImageView imagenFondo = new ImageView(getActivity());


        long currentTime = new Date().getTime();
        if(sunset == 0 && sunrise == 0){
            if(actualId > 200 && actualId < 300){
                imagenFondo.setImageResource(R.drawable.weather_thunder);
            }
            if(actualId > 300 && actualId < 400){
                imagenFondo.setImageResource(R.drawable.weather_drizzle);
            }
            if(actualId > 700 && actualId < 800){
                imagenFondo.setImageResource(R.drawable.weather_foggy);
            }
            if(actualId == 800){
                imagenFondo.setImageResource(R.drawable.sunny_icon);
            }
            if(actualId > 800 && actualId < 900){
                imagenFondo.setImageResource(R.drawable.weather_cloudy);
            }
            if(actualId > 600 && actualId < 700){
                imagenFondo.setImageResource(R.drawable.weather_snowy);
            }
            if(actualId > 500 && actualId < 600){
                imagenFondo.setImageResource(R.drawable.weather_rainy);
            }
            else imagenFondo.setImageResource(R.drawable.no_icon);
        }else{
            // With real sunrise and sunset times in milliseconds, the image is weather_sunny from
            // sunrise up to but not including sunset, and weather_clear_night otherwise.
            if(currentTime >= sunrise && currentTime < sunset) {
                imagenFondo.setImageResource(R.drawable.weather_sunny);
            } else {
                imagenFondo.setImageResource(R.drawable.weather_clear_night);
            }
        }

        imagenFondo.setImageAlpha(180);
        fl.setBackgroundColor(Color.WHITE);
        // Sets the chosen drawable as the background of the view passed in, which renderWeather
        // supplies as rootView.
        fl.setBackground(imagenFondo.getDrawable());
    }
    
	 /**
	  * Writes a glyph string from resources into icono, where weatherFont draws it. With sunrise
	  * and sunset both 0, the id picks by range: 200-299 thunder, 300-399 drizzle, 500-599 rain,
	  * 600-699 snow, 700-799 fog, 800 sunny, 801-899 cloudy. For example, 502 gives weather_rainy,
	  * while ids such as 400 or 900 leave the text empty. Otherwise the current time between
	  * sunrise (inclusive) and sunset (exclusive) gives sunny, and any other time gives clear
	  * night.
	  */
	 private void setWeatherIcon(int actualId, long sunrise, long sunset,TextView icono){
         String icon = "";
         long currentTime = new Date().getTime();
         if(sunset == 0 && sunrise == 0){
             if(actualId >= 200 && actualId < 300){
                 icon = getActivity().getString(R.string.weather_thunder);
             }
             if(actualId >= 300 && actualId < 400){
                 icon = getActivity().getString(R.string.weather_drizzle);
             }
             if(actualId >= 700 && actualId < 800){
                 icon = getActivity().getString(R.string.weather_foggy);
             }
             if(actualId == 800){
                 icon = getActivity().getString(R.string.weather_sunny);
             }
             if(actualId > 800 && actualId < 900){
                 icon = getActivity().getString(R.string.weather_cloudy);
             }
             if(actualId >= 600 && actualId < 700){
                 icon = getActivity().getString(R.string.weather_snowy);
             }
             if(actualId >= 500 && actualId < 600){
                 icon = getActivity().getString(R.string.weather_rainy);
             }
         }else{
             if(currentTime >= sunrise && currentTime < sunset) {
                 icon = getActivity().getString(R.string.weather_sunny);
             } else {
                 icon = getActivity().getString(R.string.weather_clear_night);
             }
         }
         icono.setText(icon);
	 }

    /**
     * Opens a new dialog, starts both requests for the given city, then pushes the city to the
     * widgets. The city is not written to CityPreference here.
     */
    public void changeCity(final String city){
		launchRingDialog();
             updateWeatherData(city,0);
             updateWeatherData(city,1);

        //ACTUALIZACION WIDGETS
    	updateWidgets(city);
    	
    }

    /**
     * Handles the three sizes in turn: large, small, medium. Each gets a RemoteViews with its
     * title set to the city, is pushed by provider, and is then handed with those views to a
     * MiTareaAsincrona. An exception is logged and skips every widget step after the failing one.
     */
    private void updateWidgets(String city) {
    	// ACTUALIZACION LARGE WIDGET
    	try
    	{
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
		
		    RemoteViews largeViews = new RemoteViews(getActivity().getPackageName(),
				 R.layout.widget_layout_large);
		    largeViews.setTextViewText(R.id.title, city);
		
		    ComponentName largeWidget = new ComponentName(getActivity(), WidgetProviderLarge.class);
		
		    // Updating by ComponentName applies to every placed instance of that provider. Each
		    // one gets the new city at once, and its task then fills in that city's forecast.
		    appWidgetManager.updateAppWidget(largeWidget, largeViews);
		    new MiTareaAsincrona(city, getActivity(), largeViews, R.layout.widget_layout_large, 1, 3).execute();
		
		    // ACTUALIZACION SMALL WIDGET
		    RemoteViews smallViews = new RemoteViews(getActivity().getPackageName(),
				 R.layout.widget_layout_pequeno);
		    smallViews.setTextViewText(R.id.title, city);
		
		    ComponentName smallWidget = new ComponentName(getActivity(), MyWidgetProvider.class);
		
		    appWidgetManager.updateAppWidget(smallWidget, smallViews);
		    new MiTareaAsincrona(city, getActivity(), smallViews, R.layout.widget_layout_pequeno, 1, 1).execute();
		
		    // ACTUALIZACION MEDIUM WIDGET
		   
		    RemoteViews mediumViews = new RemoteViews(getActivity().getPackageName(),
				 R.layout.widget_layout_medium);
		    mediumViews.setTextViewText(R.id.title, city);
		
		    ComponentName mediumWidget = new ComponentName(getActivity(), WidgetProviderMedium.class);
		
		    appWidgetManager.updateAppWidget(mediumWidget, mediumViews);
		    new MiTareaAsincrona(city, getActivity(), mediumViews, R.layout.widget_layout_medium, 1, 2).execute();
    	}
    	catch(Exception ex)
    	{
    		Log.e("SimpleWeather", "Excepcion al actualizar widgets:" + ex.toString());
    	}
   }

   /**
    * Builds an HTTP/1.1 client with a UTF-8 content charset, plain sockets on port 80 and SSL on
    * 443, all behind a thread-safe connection manager. If any step throws, it returns a default
    * client instead.
    */
   public HttpClient getNewHttpClient() {
       try {
           SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
           sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

           HttpParams params = new BasicHttpParams();
           HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
           HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

           SchemeRegistry registry = new SchemeRegistry();
           registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
           registry.register(new Scheme("https", sf, 443));

           ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

           return new DefaultHttpClient(ccm, params);
       } catch (Exception e) {
           return new DefaultHttpClient();
       }
   }
   
   /**
    * One task per request: doInBackground runs off the UI thread and onPostExecute back on it.
    * cantidad is used both as the cnt query value and to decide which view the response fills.
    */
   class WeatherDataTask extends AsyncTask<String, String, String> {
	   
	   String ciudad = "";
	   String cantidad = "";
	   String unidades = "";
	   // Read when the task is made, on the UI thread: by the time doInBackground runs, the
	   // fragment may have left its activity.
	   String clave = getActivity().getString(R.string.open_weather_maps_app_id);
	   
	   public WeatherDataTask(String city,String cantidad, String unidades){
		   this.ciudad = city;
		   this.cantidad = cantidad;
		   this.unidades = unidades;
		   
	   }
		@Override  
		protected void onPreExecute() {  
			//Este metodo se ejecuta antes de comenzar el hilo secundario  
			//Se puede utilizar por ejemplo para mostrar una imagen de   
			//cargando o progressdialog indicando que la aplicacion   
			//esta realizando un proceso.    
		}  

		@Override  
		protected String doInBackground(String... url) {  
			
			//Este metodo se ejecuta en un hilo secundario,no por obligacion   
			//debe utilizar la variable params  

		HttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("q", ciudad));
		qparams.add(new BasicNameValuePair("cnt", cantidad));
		qparams.add(new BasicNameValuePair("units", unidades));
        qparams.add(new BasicNameValuePair("appid", clave));
        // Form encoding turns spaces into "+": city "San Jose" with cnt "5" gives
        // "q=San+Jose&cnt=5" followed by units and appid, appended after "forecast/daily?".
        String pparams = URLEncodedUtils.format(qparams, "utf-8");  

        // Only the first URL argument is used; each caller passes exactly one.
        HttpGet request = new HttpGet(url[0]+pparams);
        System.out.println("Url:"+url[0]);
           
        String content = "";
        
		try {
			HttpResponse response = httpClient.execute(request);  
			
			StatusLine statusLine = response.getStatusLine();  
			
			   // Any status other than 200 leaves content as "" and returns it.
			   if(statusLine.getStatusCode() == HttpStatus.SC_OK){  
            	
			        HttpEntity entity = response.getEntity();  
			        InputStream contenido = entity.getContent();  
			        content = readInputStreamAsString(contenido);


			
			   }  
			   
			   
				return content;
				
		}catch (HttpHostConnectException hhce) {
			hhce.printStackTrace();
			return "ERROR_CONEXION";
		} catch (IOException e) {  
                e.printStackTrace();  
		} catch (Exception ex) {
                ex.printStackTrace();  
		}
		return "";  
		}  

		protected void onProgressUpdate(Float... valores) {  
			//Este metodo se ejecuta en el hilo de la INTERFAZ  gráFIC  
			//SE puede usar por ejemplo para actualizar una  
			//barra de progreso  
		} 
		
		@Override  
		protected void onPostExecute(String response) {
						
			//Se ejecuta en el hilo de la interfaz gráfica, como doInBackground  
			//finaliza, se puede mostrar el resultado en pantalla y  
			//ocultar un diálogo de progreso  
			
			
			System.out.println("RESPONSE:"+response);
			//SETEAMOS LO RESULTADOS?? ACTUALIZAR PANTALLA
			int tipo;
			if (cantidad.trim().equalsIgnoreCase("5"))
			{
				tipo = 1;
			}
			else
			{
				tipo = 0;
			}
            try {
	            // Neither "" nor "ERROR_CONEXION" parses as JSON, so a failed request ends in this
	            // catch. The screen keeps its previous values, and renderWeather never runs to
	            // dismiss the dialog.
	            renderWeather(new JSONObject(response),tipo);
            } catch (JSONException e) {
	            e.printStackTrace();
            }
		}
	}
   


   
   /**
    * Reads one byte at a time through the buffer until read returns -1.
    * ByteArrayOutputStream.toString() then decodes the bytes with the platform default charset.
    * The stream is not closed here.
    */
   public String readInputStreamAsString(InputStream in) throws IOException {  

	    BufferedInputStream bis = new BufferedInputStream(in);  
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();  
	    int result = bis.read();  
	    while(result != -1) {  
	      byte b = (byte)result;  
	      buf.write(b);  
	      result = bis.read();  
	    }        
	    return buf.toString();  
}

       /**
        * Created in onCreate on the UI thread, so the default Handler constructor binds it to that
        * thread's looper. handleMessage therefore runs where view updates and dialogs are allowed.
        */
       private class GeocoderHandler extends Handler {
           @Override
           public void handleMessage(Message message) {


               // Only what 1 is acted on, reading the address from the "address" key. Any other
               // value changes nothing, and the dialog stays open.
               switch (message.what) {
                   case 1:
                       String locationAddress = message.getData().getString("address");

                       new CityPreference(getActivity()).setCity(locationAddress);


                              // The geocoded address is used directly as the city query for both
                              // requests, just as a saved city name would be.
                              updateWeatherData(locationAddress, 0);
                              updateWeatherData(locationAddress, 1);
                              ringProgressDialog.dismiss();

                       break;
                   default:
               }
           }
       }

}
