/*
 * Answers the widget-update broadcast and the widget-enabled broadcast by building small-layout
 * views with the stored city as title and one headline from a string array as description. It then
 * starts MiTareaAsincrona with those views and pushes MyWidgetProvider's shared views. The
 * headline index is the static clickCount, which MyWidgetProvider.buildButtonPendingIntent
 * increments.
 */
package com.mirodex.weather;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class MyWidgetIntentReceiver extends BroadcastReceiver {

	public static int clickCount = 0;
	SharedPreferences pref;
	private String[] msg = null;

	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(WidgetUtils.WIDGET_UPDATE_ACTION)) {
			updateWidgetPictureAndButtonListener(context);
		}
		
		if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
			updateWidgetPictureAndButtonListener(context);
		}
	}

	private void updateWidgetPictureAndButtonListener(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_pequeno);
		
		remoteViews.setTextViewText(R.id.title, getTitle(context));
		remoteViews.setTextViewText(R.id.desc, getDesc(context));
				
		getWeather(remoteViews, context);

		// Pushes the provider's static views, not the local ones built above.
		MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext());
	}

	private String getDesc(Context context) {

		msg = context.getResources().getStringArray(R.array.news_headlines);

		// Wraps the counter back to the first headline: with 3 headlines, a count of 3 shows index
		// 0.
		if (clickCount >= msg.length) {
			clickCount = 0;
		}
		String desc = msg[clickCount];
		return desc;
	}

	
	private String getTitle(Context context) {
	 	pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        String ciudad = pref.getString("city", "");
        
    	return ciudad;
	}
	
	
	private void getWeather(RemoteViews remoteViews, final Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        String ciudad = pref.getString("city", "");
        
    	new MiTareaAsincrona(ciudad, context, remoteViews, R.layout.widget_layout_pequeno, 1,1).execute();
    }
	
	
}
