/*
 * Drives the small widget. When the first widget appears or widgets are updated, it saves the
 * current city, schedules a repeating alarm that starts MyService, and fills a static RemoteViews
 * with the city title. It also starts MiTareaAsincrona, attaches a click that opens
 * WeatherActivity and pushes the views. The static remoteViews is shared with pushWidgetUpdate,
 * which MyWidgetIntentReceiver also calls, so whichever object was built last is what gets pushed.
 * onDisabled cancels the alarm when the last widget is removed.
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

public class MyWidgetProvider extends AppWidgetProvider {

	/**
	 * Replaced in onEnabled and onUpdate; pushWidgetUpdate reads it, so one of those must have run
	 * in this process before a push.
	 */
	static RemoteViews remoteViews;
	static int[] appWidgetIds;
	SharedPreferences pref;
	private PendingIntent service = null;


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_pequeno);

		ComponentName thisWidget = new ComponentName(context,
				MyWidgetProvider.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		manager.updateAppWidget(thisWidget, remoteViews);
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
 		
 		pref.edit().putString("city", getCity(context)).commit();
 		
 		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

 		Calendar TIME = Calendar.getInstance();

 		// Zeroing minute, second and millisecond moves the start to the top of the current hour,
 		// e.g. 14:37:12 becomes 14:00:00.000; as that time is already past, the first alarm fires
 		// at once and later ones follow the interval.
 		TIME.set(Calendar.MINUTE, 0);

 	    TIME.set(Calendar.SECOND, 0);

 	    TIME.set(Calendar.MILLISECOND, 0);

 	    Intent i = new Intent(context, MyService.class);
 	    
        if (service == null)

        {
        	// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same service intent and
        	// request code 0 before creating a new one.
        	service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        } 

        // The refresh setting is a numeric string, default "1", turned into milliseconds by
        // WidgetUtils.dimeMilisegundos; a non-numeric value throws NumberFormatException here.
        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        // Trigger time is wall-clock, so the alarm type must be RTC
        m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(),
        		WidgetUtils.dimeMilisegundos(tiempoRefresco), service);
 	    

		getWeather(context);

		pushWidgetUpdate(context);

		Intent configIntent = new Intent(context, WeatherActivity.class);

		PendingIntent configPendingIntent = PendingIntent.getActivity(context,
				0, configIntent, 0);

		remoteViews.setOnClickPendingIntent(R.id.contenidowidget,
				configPendingIntent);
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
 		
 		pref.edit().putString("city", getCity(context)).commit();
 		
 		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

 		Calendar TIME = Calendar.getInstance();

 		TIME.set(Calendar.MINUTE, 0);

 	    TIME.set(Calendar.SECOND, 0);

 	    TIME.set(Calendar.MILLISECOND, 0);

 	    Intent i = new Intent(context, MyService.class);
 	    
        if (service == null)

        {
        	service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        } 

        int tiempoRefresco = Integer.parseInt(pref.getString("tiemporefresco", "1"));
        m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(),
        		WidgetUtils.dimeMilisegundos(tiempoRefresco), service);


		MyWidgetProvider.appWidgetIds = appWidgetIds;

		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_pequeno);

		getWeather(context);

		pushWidgetUpdate(context);

		Intent configIntent = new Intent(context, WeatherActivity.class);

		PendingIntent configPendingIntent = PendingIntent.getActivity(context,
				0, configIntent, 0);

		remoteViews.setOnClickPendingIntent(R.id.contenidowidget,
				configPendingIntent);
		
		// This final push to the given ids carries the title, the empty description and the click
		// handler set above.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		

	}

	
	@Override
	public void onDisabled(Context context) {
    	AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
    	// A new provider object takes each broadcast, so the scheduled PendingIntent is looked up again.
    	service = PendingIntent.getService(context, 0, new Intent(context, MyService.class), 0);
    	m.cancel(service);
	}

	/**
	 * Advances the headline counter when the intent is built, not when the widget is tapped; the
	 * broadcast targets WIDGET_UPDATE_ACTION, and FLAG_UPDATE_CURRENT reuses one PendingIntent
	 * with request code 0.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context) {

		++MyWidgetIntentReceiver.clickCount;

		// initiate widget update request
		Intent intent = new Intent();
		intent.setAction(WidgetUtils.WIDGET_UPDATE_ACTION);		
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Always empty, so the small widget's description line is cleared on each refresh.
	 */
	private static CharSequence getDesc(Context context) {
		
		String desc = "";
		return desc;
	}

	private CharSequence getTitle(Context context) {
	 	pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        String ciudad = pref.getString("city", "");
        
    	return ciudad;
	}
	

	
	public static void pushWidgetUpdate(Context context) {
		ComponentName myWidget = new ComponentName(context,
				MyWidgetProvider.class);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		manager.updateAppWidget(myWidget, remoteViews);
	}

	
	private void getWeather(Context context) {
		remoteViews.setTextViewText(R.id.title, getTitle(context));
		remoteViews.setTextViewText(R.id.desc, getDesc(context));

    	// The city for MiTareaAsincrona is read from preferences again, so it matches the title
    	// just set.
    	new MiTareaAsincrona(getTitle(context).toString(), context, remoteViews, R.layout.widget_layout_pequeno, 1,1).execute();
      
    }
	
	/**
	 * Value from CityPreference, which onEnabled and onUpdate store under "city".
	 */
	private String getCity(Context context) {
    	pref = PreferenceManager.getDefaultSharedPreferences(context);
    	CityPreference ciudad = new CityPreference(pref);
		return ciudad.getCity();
	}
	
}
