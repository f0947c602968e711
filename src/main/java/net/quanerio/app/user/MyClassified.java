/*
 * Shows the signed-in member's own classifieds as a paged list, or their favourites when the
 * launching intent carries a "favourite" extra. onCreate reads the country id and opens the
 * "member" preferences, and LoadClassified then builds the list, footer and adapter and sends the
 * GET for page 1. Each response goes through parseClassifiedFeed, which appends items to the list
 * the adapter shows. The scroll listener asks for the next page at the end of the list. The
 * loadingMore flag, shared by the listener and the parser, allows one page request at a time and
 * stops paging after an empty page.
 */
package net.quanerio.app.user;

import android.support.v7.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import net.quanerio.app.R;
import net.quanerio.app.adapter.MyClassifiedListAdapter;
import net.quanerio.app.classified.ClassifiedItem;
import net.quanerio.app.classified.ShowClassified;
import net.quanerio.app.main.MainActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show all classifieds of current user
 */
public class MyClassified extends ActionBarActivity {

    /**
     * The tag comes from MainActivity, so this activity's Volley debug lines carry MainActivity's
     * simple name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Rebuilt before each request from the favourite extra, the stored member id and token, and
     * current_page, so it holds the address of the last page asked for.
     */
    private String CLASSIFIED_URL = "";

    /**
     * Handed to the adapter in LoadClassified; parseClassifiedFeed appends to it and then calls
     * notifyDataSetChanged on that adapter.
     */
    private List<ClassifiedItem> classifiedItems;
    private ListView classifiedListView;
    private MyClassifiedListAdapter classifiedListAdapter;

    // Footer view
    View footerview;

    // Shared preferences
    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;

    // country id
    private String country_id;

    // Current page number
    private int current_page = 1;

    // Loading more entries
    private boolean loadingMore = false;

    // Intent
    Intent intent;

    /**
     * Only whether the "favourite" extra is null matters: any value selects favourites mode for
     * the title, the menu, the URL and the parsing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_classified);

        // Get country id
        intent = getIntent();
        // The id extra is not used for the listing itself; it is passed on only to
        // AddAdvertisement from the menu.
        country_id = intent.getStringExtra("id");

        // Determine if it is favourite or own classified
        if (intent.getStringExtra("favourite") == null)
            getSupportActionBar().setTitle("My Classified");
        else
            getSupportActionBar().setTitle("My Favourite Classified");

        // Getting shared preferences
        userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);
        // The preferences must be opened before LoadClassified, which reads the member id and
        // token from userInfo to build the first URL.
        userInfoEditor = userInfo.edit();

        // Load Classifieds
        LoadClassified();

    }

    /**
     * Reads the intent field set in onCreate; in favourites mode the add item is hidden, so that
     * screen offers no add action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_classified, menu);

        final ActionBar actionBar = getSupportActionBar();
        // The Up arrow shown here is handled in onOptionsItemSelected, which calls finish().
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Do not show add advertisement menu for favourites
        if (intent.getStringExtra("favourite") != null) {
            MenuItem item = menu.findItem(R.id.action_add_advertisement);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Records whether one of the two known items was consumed; any other id falls through to
        // the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_add_advertisement:
                // This local intent shadows the field; country_id goes on under the "id" key.
                Intent intent = new Intent(this, AddAdvertisement.class);
                intent.putExtra("id", country_id);
                startActivity(intent);
                handled = true;
                break;
        }
        // Handle item selection
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Parsing json reponse and passing the data to feed view list adapter
     */
    private void parseClassifiedFeed(String classifiedFeedString) {
        // Expects a JSON array; a body that is not one throws into the catch before loadingMore
        // changes, and since every request here sets it true first, no further page is requested.
        try {
            JSONArray classifiedFeedArray = new JSONArray(classifiedFeedString);

            // With 4 per page, 6 ads give page 1 with 4, page 2 with 2 (paging stays on), then an
            // empty page 3, which keeps loadingMore true and removes the footer so onScroll sends
            // nothing more.
            if (classifiedFeedArray.length() == 0) {
                loadingMore = true;
                classifiedListView.removeFooterView(footerview);
                VolleyLog.d(TAG, "Loading More Parse: " + loadingMore);
            }else {
                loadingMore = false;
            }

            // A missing key or a non-numeric id throws here. The catch below then drops the rest
            // of the page and shows what was added before it; loadingMore was already set above.
            for (int i = 0; i < classifiedFeedArray.length(); i++) {
                // An element that is not an object makes this cast throw, which also ends the loop
                // in the catch.
                JSONObject classifiedFeedObject = (JSONObject) classifiedFeedArray.get(i);

                ClassifiedItem item = new ClassifiedItem();
                // The id arrives as a string and is stored as an int; the click handler turns it
                // back into a string for ShowClassified.
                item.setId(Integer.parseInt(classifiedFeedObject.getString("id")));
                item.setTitle(classifiedFeedObject.getString("title"));
                item.setDetail(classifiedFeedObject.getString("detail"));
                item.setTimeStamp(classifiedFeedObject.getString("date"));
                item.setImage(classifiedFeedObject.getString("image"));
                item.setReadCount(classifiedFeedObject.getString("read_count"));
                item.setCityName(classifiedFeedObject.getString("city_name"));
                item.setPhone(classifiedFeedObject.getString("phone"));
                // Only own ads are read for a "Done" field, so favourites need not carry it;
                // myFavourite is stored as the string "true" or "false".
                if (intent.getStringExtra("favourite") == null) {
                    item.setMyFavourite("false");
                    item.setDone(classifiedFeedObject.getString("Done"));
                }
                else
                    item.setMyFavourite("true");

                // Adding item to classifieds array
                classifiedItems.add(item);
            }

            // Notify Data Set Changed
            classifiedListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            classifiedListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the first page of classifieds and sets up paging on scroll
     */
    public void LoadClassified () {

        // Marking loading more as true
        loadingMore = true;

        // Determine if it should to show own classified or favorite classified
        if (intent.getStringExtra("favourite") == null)
            CLASSIFIED_URL = "https://api.example/api/v1/memberads/" + userInfo.getString("member_id", "") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token", "");
        else
            CLASSIFIED_URL = "https://api.example/api/v1/memberfavads/" + userInfo.getString("member_id", "") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token", "");
        // Each call makes a fresh item list and adapter and adds another footer while current_page
        // keeps its value; onCreate calls it once, when current_page is 1.
        classifiedListView = (ListView) findViewById(R.id.classified_list);
        classifiedItems = new ArrayList<ClassifiedItem>();
        classifiedListAdapter = new MyClassifiedListAdapter(this, classifiedItems);

        // Footer view
        LayoutInflater inflater = (LayoutInflater)   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added as a non-selectable footer before setAdapter; it
        // counts in the totalItemCount onScroll sees, and it is removed when an empty page
        // arrives.
        footerview = inflater.inflate(R.layout.list_footer, null, false);
        classifiedListView.addFooterView(footerview, null, false);
        classifiedListView.setAdapter(classifiedListAdapter);

        // Volley request
        StringRequest classifiedStringRequest = new StringRequest(Request.Method.GET,
                CLASSIFIED_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String classifiedFeedString) {
                // A null body is skipped and loadingMore stays true, so paging does not start.
                if (classifiedFeedString != null) {
                    parseClassifiedFeed(classifiedFeedString);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a log line is written; loadingMore stays true from the start of
                // LoadClassified, so the scroll listener sends no request after this.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(classifiedStringRequest);

        // Handling scroll event. Loading more classifieds
        classifiedListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: firstVisibleItem 2 and visibleItemCount 3 give 5; with 4 ads plus the
                // footer totalItemCount is also 5, so the end of the list is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Before page 1 arrives the footer alone gives 0 + 1 = 1 = total, but loadingMore
                // is still true, so nothing is sent twice.
                if((lastInScreen == totalItemCount) && (!loadingMore)){
                    // Set before queuing so repeated onScroll calls while the request is in flight
                    // do not send it again; current_page is advanced first so the URL below names
                    // the new page.
                    loadingMore = true;
                    current_page = current_page + 1;
                    if (intent.getStringExtra("favourite") == null)
                        CLASSIFIED_URL = "https://api.example/api/v1/memberads/" + userInfo.getString("member_id", "") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token", "");
                    else
                        CLASSIFIED_URL = "https://api.example/api/v1/memberfavads/" + userInfo.getString("member_id", "") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token", "");

                    // Volley request
                    StringRequest classifiedStringRequest = new StringRequest(Request.Method.GET,
                            CLASSIFIED_URL, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String classifiedFeedString) {
                            if (classifiedFeedString != null) {
                                // Logs the field as it is when the response arrives.
                                VolleyLog.d(TAG, "Page: " + current_page);
                                parseClassifiedFeed(classifiedFeedString);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            // A failed later page leaves loadingMore true and current_page
                            // advanced, so no further page is requested after it.
                            loadingMore = true;
                            VolleyLog.d(TAG, "Loading More Error: " + loadingMore);
                        }
                    });

                    // Adding request to volley request queue
                    AppController.getInstance().addToRequestQueue(classifiedStringRequest);
                }
            }
        });

        /**
         * On item click lister. Open new activity for selected ListView item
         * */
        classifiedListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Sending id, title, detail, image, phone to Show Classified Activity
                Intent classifiedShowIntent = new Intent(getApplicationContext(), ShowClassified.class);
                // Detect the clicked item
                ClassifiedItem item = (ClassifiedItem) parent.getItemAtPosition(position);
                // Set intent
                classifiedShowIntent.putExtra("id", Integer.toString(item.getId()));
                classifiedShowIntent.putExtra("title", item.getTitle());
                classifiedShowIntent.putExtra("detail", item.getDetail());
                classifiedShowIntent.putExtra("image", item.getImage());
                classifiedShowIntent.putExtra("timeStamp", item.getTimeStamp());
                classifiedShowIntent.putExtra("city_name", item.getCityName());
                classifiedShowIntent.putExtra("read_count", item.getReadCount());
                classifiedShowIntent.putExtra("phone", item.getPhone());
                // Start new activity
                startActivity(classifiedShowIntent);
            }
        });
    }
}
