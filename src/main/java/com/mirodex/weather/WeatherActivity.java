/*
 * Hosts the WeatherFragment in R.id.container and routes the menu choices. Change city opens a
 * text dialog whose OK button saves the city through CityPreference and then tells the fragment to
 * load it. Settings and help each start their own activity.
 */
package com.mirodex.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * The main screen: hosts WeatherFragment and offers change city, settings and help in its menu.
 */
public class WeatherActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);

		// Adds the fragment only on a first start. After recreation the fragment manager restores
		// the existing fragment, and adding another would stack a second one in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new WeatherFragment())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.weather, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.change_city:
			showInputDialog();
			return true;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.help:
			startActivity(new Intent(this, Help.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showInputDialog() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		new AlertDialog.Builder(this)
				.setTitle(R.string.change_city)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeCity(input.getText().toString());
					}
				})
				.show();
	}

	/**
	 * Saves the city first so the stored value already matches when the fragment reloads. The
	 * fragment is found by the same container id that onCreate added it to.
	 */
	public void changeCity(String city) {
		new CityPreference(this).setCity(city);

		WeatherFragment wf = (WeatherFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		wf.changeCity(city);
	}
}
