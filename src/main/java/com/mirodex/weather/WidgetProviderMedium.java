/*
 * Keeps the medium home-screen widget current, with the same flow as the large provider but using
 * MyServiceMedium and the medium layout. On enable or update, it stores the CityPreference city
 * under "city" and schedules a repeating alarm for the service from the start of the current hour.
 * It then shows the city and a placeholder and starts MiTareaAsincrona on the same views.
 * onDisabled cancels the alarm by rebuilding an equal PendingIntent. It also builds a broadcast
 * PendingIntent carrying WidgetUtils.WIDGET_UPDATE_ACTION.
 */
package com.mirodex.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WidgetProviderMedium extends AppWidgetProvider{
	
	SharedPreferences pref;
	/**
	 * Static, so the ids from the last onUpdate survive across provider instances.
	 */
	static int[] appWidgetIds;
	private PendingIntent service = null;

    /**
     * Empty because the system needs a public no-argument constructor to create the provider.
     */
    public WidgetProviderMedium() {
	
    }
    
    @Override
    public void onEnabled(Context context) {
       
    	super.onEnabled(context);

    	// Setup Widget
    	
    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_medium);
        ComponentName thisWidget = new ComponentName(context, WidgetProviderMedium.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
        
        //Guardo preferencias, e inicio el tiempo de refresco
        
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    	pref.edit().putString("city", getCity(context)).commit();
    	
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// Zeroing minutes, seconds and milliseconds moves the start back to the hour mark, for
    	// example 09:48:30 becomes 09:00:00.000. That past time makes the alarm fire at once, then
    	// every interval after it.
    	Calendar TIME = Calendar.getInstance();
    	TIME.set(Calendar.MINUTE, 0);
    	TIME.set(Calendar.SECOND, 0);
    	TIME.set(Calendar.MILLISECOND, 0);
        Intent serviceIntent= new Intent(context, MyServiceMedium.class);
        if (service == null) {
               service = PendingIntent.getService(context, 0, serviceIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // parseInt throws on a non-numeric setting. The default "1" gives an interval of 3,600,000
        // ms.
        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        alarmManager.setRepeating(AlarmManager.RTC,TIME.getTime().getTime(), WidgetUtils.dimeMilisegundos(tiempoRefresco), service);
        
        //Actualizo el tiempo
        
        getWeather(updateViews,context);
        pushWidgetUpdate(context, updateViews);

        //Defino la accion de abrir actividad de configuracion al pulsar
        
        Intent configIntent = new Intent(context, WeatherActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.contenidowidget, configPendingIntent);
    }
    
    @Override
    public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetId) {
    	
    	//Refresco ciudad de preferencias, e inicio el tiempo de refresco
    	
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	pref.edit().putString("city", getCity(context)).commit();
    	
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Calendar TIME = Calendar.getInstance();
    	TIME.set(Calendar.MINUTE, 0);
    	TIME.set(Calendar.SECOND, 0);
    	TIME.set(Calendar.MILLISECOND, 0);
        Intent serviceIntent= new Intent(context, MyServiceMedium.class);
        if (service == null) {
               service = PendingIntent.getService(context, 0, serviceIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }
        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        // Each update broadcast reschedules the alarm from the current hour mark, so a changed
        // refresh setting takes effect on the next update.
        alarmManager.setRepeating(AlarmManager.RTC,TIME.getTime().getTime(), WidgetUtils.dimeMilisegundos(tiempoRefresco), service);
    	
        //Refresco el tiempo del layout
        
    	appWidgetIds= appWidgetId;       
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_medium);
        
        getWeather(updateViews,context);
		pushWidgetUpdate(context, updateViews);
        	
		//Defino la accion de abrir actividad de configuracion al pulsar
		
        Intent configIntent = new Intent(context, WeatherActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,0);
        updateViews.setOnClickPendingIntent(R.id.contenidowidget, configPendingIntent);
              
        // Only the ids in this broadcast receive these views, including the click action set just
        // above.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        
    }

    @Override
    public void onDisabled(Context context) {
           AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
           // A new provider object takes each broadcast, so the scheduled PendingIntent is looked up again.
           service = PendingIntent.getService(context, 0, new Intent(context, MyServiceMedium.class), 0);
           // The alarm is found again only because this intent matches the scheduled one in
           // service class and request code 0.
           alarmManager.cancel(service); 
    }
   
    public static  PendingIntent buildButtonPendingIntent(Context context) {
         // The counter rises each time this intent is built, not when it is sent.
         ++MyWidgetIntentReceiver.clickCount;
         // The intent names only an action and no component, so any receiver registered for that
         // action can get the broadcast.
         Intent intent = new Intent();
         intent.setAction(WidgetUtils.WIDGET_UPDATE_ACTION);
         // FLAG_UPDATE_CURRENT keeps an existing pending intent with request code 0.
         return PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }
 
    private static CharSequence getDesc(Context context) {
    	return "Consultando datos.......";
    }
    
    /**
     * Unlike the large provider, this takes the city straight from CityPreference instead of the
     * saved "city" key.
     */
    private CharSequence getTitle(Context context) {
    	String ciudad = getCity(context);
    	return ciudad;
    }
    
    /**
     * Keyed by the provider class, so all medium instances are refreshed without needing their
     * ids.
     */
    public static void pushWidgetUpdate(Context context,RemoteViews remoteViews) {
         ComponentName myWidget = new ComponentName(context,WidgetProviderMedium.class);
         AppWidgetManager manager = AppWidgetManager.getInstance(context);
         manager.updateAppWidget(myWidget, remoteViews);
    }
   
    /**
     * Sets title and placeholder, then starts MiTareaAsincrona with the medium layout id and 2
     * where the large provider passes 3. getTitle runs twice, building two CityPreference objects.
     */
    private void getWeather(RemoteViews updateViews,Context context) {
         updateViews.setTextViewText(R.id.title, getTitle(context));
         updateViews.setTextViewText(R.id.desc, getDesc(context));
         
     	 new MiTareaAsincrona(getTitle(context).toString(),context,updateViews,R.layout.widget_layout_medium,1,2).execute();
    }
    
    /**
     * Builds a CityPreference over the default preferences on each call and also replaces the pref
     * field.
     */
    private String getCity(Context context) {
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
		CityPreference cityPref = new CityPreference(pref);
		String city = cityPref.getCity();
		return city;
    }
}
