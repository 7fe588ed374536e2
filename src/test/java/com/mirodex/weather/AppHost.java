/*
 * Gathers helpers the Robolectric tests share: starting the WeatherApi server, reading the default
 * preferences the app writes, polling the main looper until a condition holds, and reading a
 * TextView's text by id.
 */
package com.mirodex.weather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.WeatherApi;

/** What the tests and the start share: the weather stand-in, the preferences and waiting. */
final class AppHost {

    private AppHost() {
    }

    /** Starts the weather stand-in for this JVM and points the app at it; returns the API base. */
    static String startWeatherApi() {
        // Checked failures become AssertionError, so callers need no throws clause, including
        // field initialisers.
        try {
            return WeatherApi.start();
        } catch (Exception e) {
            throw new AssertionError("weather stand-in did not start", e);
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done holds, as the fetches answer on worker threads. */
    static void await(BooleanSupplier done) {
        // Polls every 20 ms for up to 20 seconds. Each pass runs idle first, which delivers the
        // messages and task results the worker threads posted, then checks the condition, so a
        // result that has already arrived passes on the first pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
