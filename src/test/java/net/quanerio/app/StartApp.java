/*
 * Launches MainActivity under Robolectric against a running server and prints every country its
 * list shows, once the list has at least one entry.
 */
package net.quanerio.app;

import android.widget.ListView;

import net.quanerio.app.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app in its host, Robolectric, against the server of the setting
 * quanerio.server (the stub's http://127.0.0.1:8080 when unset), and prints what MainActivity
 * lists. Its name keeps it out of mvn test; mvn -B test -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // A value given on the command line is kept; only an unset property falls back to the
        // local stub address.
        if (System.getProperty("quanerio.server") == null)
            System.setProperty("quanerio.server", "http://127.0.0.1:8080");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView countries = (ListView) activity.findViewById(R.id.countries_list);
        // Blocks until the country request has filled the list, so the loop below only runs once
        // there are entries to print.
        Backend.await(() -> countries.getCount() > 0);
        for (int i = 0; i < countries.getCount(); i++)
            System.out.println("Country: " + countries.getItemAtPosition(i));
    }
}
