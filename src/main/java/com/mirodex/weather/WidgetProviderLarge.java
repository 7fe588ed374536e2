/*
 * Keeps the large home-screen widget current. When the widget is enabled or updated, it saves the
 * city from CityPreference into the "city" preference and schedules a repeating alarm that starts
 * MyServiceLarge. It then fills the large layout with the city and a placeholder text before
 * passing the same views to MiTareaAsincrona. onEnabled and onUpdate repeat the scheduling, so
 * each run reschedules the alarm with the latest refresh setting. onDisabled cancels the alarm by
 * rebuilding an equal intent.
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

public class WidgetProviderLarge extends AppWidgetProvider{
	
	SharedPreferences pref;
	/**
	 * Static, so it keeps the ids from the last onUpdate across provider instances.
	 */
	static int[] appWidgetIds;
	private PendingIntent service = null;
    
    /**
     * Left empty because the system creates the provider itself through a public no-argument
     * constructor.
     */
    public WidgetProviderLarge() {
	
    }
    
    @Override
    public void onEnabled(Context context) {
       
    	super.onEnabled(context);

    	// Setup Widget
    	
    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);
        // This first push puts a bare large layout on every instance of this provider before any
        // data is set.
        ComponentName thisWidget = new ComponentName(context, WidgetProviderLarge.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
        
        //Guardo preferencias, y defino tiempo de refresco
        
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    	pref.edit().putString("city", getCity(context)).commit();
    	
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// The first trigger is the start of the current hour, for example 14:37:12 becomes
    	// 14:00:00.000. That time has already passed, so the alarm fires at once and then repeats
    	// every interval. RTC uses wall-clock time and does not wake a sleeping device.
    	Calendar TIME = Calendar.getInstance();
    	TIME.set(Calendar.MINUTE, 0);
    	TIME.set(Calendar.SECOND, 0);
    	TIME.set(Calendar.MILLISECOND, 0);
        Intent serviceIntent= new Intent(context, MyServiceLarge.class);
        if (service == null) {
               service = PendingIntent.getService(context, 0, serviceIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The setting must be a numeric string, because parseInt throws on anything else. A
        // missing value falls back to "1", which dimeMilisegundos turns into 3,600,000 ms.
        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        alarmManager.setRepeating(AlarmManager.RTC,TIME.getTime().getTime(), WidgetUtils.dimeMilisegundos(tiempoRefresco), service);
        
        //Actualizo el tiempo
        
        getWeather(updateViews,context);
        pushWidgetUpdate(context, updateViews);

        //Defino accion para abrir actividad de configuracion
        
        Intent configIntent = new Intent(context, WeatherActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.contenidowidget, configPendingIntent);
    }
    
    @Override
    public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetId) {
    	
    	//Refresco preferencias, y defino el tiempo de refresco
    	
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	pref.edit().putString("city", getCity(context)).commit();
    	
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Calendar TIME = Calendar.getInstance();
    	TIME.set(Calendar.MINUTE, 0);				//EJECUTA CADA HORA RESTABLECIDA
    	TIME.set(Calendar.SECOND, 0);
    	TIME.set(Calendar.MILLISECOND, 0);
        Intent serviceIntent= new Intent(context, MyServiceLarge.class);
        if (service == null) {
               service = PendingIntent.getService(context, 0, serviceIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }
        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        alarmManager.setRepeating(AlarmManager.RTC,TIME.getTime().getTime(), WidgetUtils.dimeMilisegundos(tiempoRefresco), service);
    	
        //Actualizo el widget y defino la accion del botón
        
    	appWidgetIds= appWidgetId;       
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);
        
        getWeather(updateViews,context);
		pushWidgetUpdate(context, updateViews);
        	
        Intent configIntent = new Intent(context, WeatherActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,0);
        updateViews.setOnClickPendingIntent(R.id.contenidowidget, configPendingIntent);
              
        // Unlike pushWidgetUpdate, this updates only the ids in this broadcast, and it is the push
        // that carries the click action set just above.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    @Override
    public void onDisabled(Context context) {
           AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
           // A new provider object takes each broadcast, so the scheduled PendingIntent is looked up again.
           service = PendingIntent.getService(context, 0, new Intent(context, MyServiceLarge.class), 0);
           // cancel matches by intent equality, so the service class and request code 0 must stay
           // the same as those used when scheduling.
           alarmManager.cancel(service);
    }
   
    private static CharSequence getDesc(Context context) {
    	return "Consultando datos.......";
    }
    
    /**
     * Reads the "city" key saved by onEnabled or onUpdate, but getCity still runs each time as the
     * default argument.
     */
    private CharSequence getTitle(Context context) {
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	String ciudad = pref.getString("city", getCity(context));
    	return ciudad;
    }
    
    public static void pushWidgetUpdate(Context context,RemoteViews remoteViews) {
         ComponentName myWidget = new ComponentName(context,WidgetProviderLarge.class);
         AppWidgetManager manager = AppWidgetManager.getInstance(context);
         manager.updateAppWidget(myWidget, remoteViews);
    }
   
    /**
     * Sets the city as title and a fixed placeholder as description. It then starts
     * MiTareaAsincrona with the city, these same views and the large layout id.
     */
    private void getWeather(RemoteViews updateViews,Context context) {
         updateViews.setTextViewText(R.id.title, getTitle(context));
         updateViews.setTextViewText(R.id.desc, getDesc(context));
         
         //Actualizo el LayoutWidgetLarge al actualizar el widget
         
     	 new MiTareaAsincrona(getTitle(context).toString(),context,updateViews,R.layout.widget_layout_large,1,3).execute();
    }
    
    private String getCity(Context context) {
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
		CityPreference cityPref = new CityPreference(pref);
		String city = cityPref.getCity();
		return city;
    }
}
