/*
 * A screen that only shows the activity_weather_help layout and has no logic of its own.
 */
package com.mirodex.weather;

import android.app.Activity;
import android.os.Bundle;

public class Help extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_weather_help);

	}

}
