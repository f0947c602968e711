/*
 * Fetches the countries with one Volley GET and shows their names in a plain list. A tap writes
 * the chosen country's id to a private file and opens TabMainActivity with that id as the "id"
 * extra. countryIds and countryNames are filled side by side in the response handler, so a name's
 * row index is also the index of its id. The adapter wraps countryNames directly and is refreshed
 * once parsing ends.
 */
package net.quanerio.app.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.FileOutputStream;
import java.util.ArrayList;

import net.quanerio.app.R;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: lists the countries; a tap remembers the country and opens its tabs.
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private String COUNTRIES_URL = "https://api.example/api/v1/countries?access_token=YOUR_ACCESS_TOKEN";

    /**
     * These are parallel lists: entry i of countryIds belongs to entry i of countryNames, which
     * the adapter shows as row i.
     */
    private ArrayList<String> countryIds = new ArrayList<String>();
    private ArrayList<String> countryNames = new ArrayList<String>();
    private ArrayAdapter<String> countriesListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView countriesListView = (ListView) findViewById(R.id.countries_list);
        // The adapter keeps the countryNames list itself, so names added later appear after
        // notifyDataSetChanged without a new adapter.
        countriesListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countryNames);
        countriesListView.setAdapter(countriesListAdapter);

        // The list starts empty and fills in when the request answers, so any row that can be
        // tapped already has its id in countryIds.
        LoadCountries();

        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String country_id = countryIds.get(position);
                // SignIn.getCountryId() reads the country back from this private file.
                try {
                    // MODE_PRIVATE replaces the file's contents, so only the last chosen id is
                    // kept. A failed write is only printed, and the tab screen still opens.
                    FileOutputStream fos = openFileOutput("countryid", Context.MODE_PRIVATE);
                    fos.write(country_id.getBytes());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent tabMainIntent = new Intent(MainActivity.this, TabMainActivity.class);
                // TabMainActivity passes its extras on to every tab fragment, so this id reaches
                // them as their "id" argument.
                tabMainIntent.putExtra("id", country_id);
                startActivity(tabMainIntent);
            }
        });
    }

    /**
     * Queues the request and returns at once. onResponse runs later on the main thread, where
     * changing the adapter's list is allowed.
     */
    public void LoadCountries() {
        StringRequest countriesStringRequest = new StringRequest(Request.Method.GET, COUNTRIES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The response must be a JSON array of objects, each with "id" and "name". For
                    // example, [{"id":"3","name":"X"}] adds id "3" and the row "X".
                    JSONArray countriesArray = new JSONArray(response);
                    for (int i = 0; i < countriesArray.length(); i++) {
                        JSONObject countryObject = (JSONObject) countriesArray.get(i);
                        // The name is read first, and the id is read inside its add call before
                        // the name is added. A missing key therefore throws before either list
                        // grows, so both lists keep the same length. Entries parsed before the bad
                        // one stay.
                        String name = countryObject.getString("name");
                        countryIds.add(countryObject.getString("id"));
                        countryNames.add(name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs even after a parse failure, so whatever was parsed before the failure
                // is still shown.
                countriesListAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is only logged. The list stays empty and nothing
                // retries.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        // The request goes through the shared queue, so it follows the quanerio.server rewrite in
        // AppController.
        AppController.getInstance().addToRequestQueue(countriesStringRequest);
    }
}
